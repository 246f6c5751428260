/*
 * Builds the server-side circuit workbench screen: a fixed-size root column with a top menu bar, a
 * flexible canvas area and two full-size absolute overlay layers. Only the inventory menu button
 * is active. Clicking it flips a shared flag and reruns a refresh closure that empties the window
 * layer and, while the flag is set, adds a fresh floating window. That window holds the block's 27
 * slots above the player inventory, and its close button clears the same flag and reruns the same
 * closure. The resulting ModularUI scales with the screen but keeps minimum sizes.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.math.Size;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.items.ItemStackHandler;

final class CircuitWorkbenchServerShell {
    private static final float ROOT_WIDTH = 560f;
    private static final float ROOT_HEIGHT = 320f;
    private static final float GAP = 4f;
    private static final float TOP_BAR_HEIGHT = 18f;
    private static final float ROW_HEIGHT = 14f;
    private static final float BUTTON_WIDTH = 78f;
    private static final float SMALL_BUTTON_WIDTH = 22f;
    private static final float SLOT_SIZE = 18f;
    /**
     * The inventory window's fixed size fits its contents. Width: 9 slots × 18 = 162 plus 2 × 5
     * padding = 172. Height: 10 padding + 14 header + 4 gap + body (14 + 54 + 14 + 77 + 3 × 4 gaps
     * = 171) = 199, which leaves 5 spare within 204.
     */
    private static final float INVENTORY_WINDOW_WIDTH = 172f;
    private static final float INVENTORY_WINDOW_HEIGHT = 204f;
    /**
     * Opaque white in ARGB, applied to every label built by bareLabel.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private CircuitWorkbenchServerShell() {
    }

    /**
     * Wires the menu buttons to shared state before adding them to the tree. Then it runs the
     * refresh once so the first frame already matches the closed state.
     */
    static ModularUI render(CircuitBlockEntity blockEntity, Player player) {
        var root = new UIElement()
                .setId("circuit_ldgraph_workbench_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(6f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                })
                .style(style -> style.overflowVisible(true));
        // Adds the root class and the local stylesheet, so the class-based rules reach the bar,
        // windows and selected buttons created below.
        CircuitWorkbenchStyles.attach(root);

        var windowLayer = windowLayer();
        // setId is called after windowLayer(), so this layer carries its own id rather than the
        // window-layer id both would otherwise share.
        var dialogLayer = windowLayer().setId("circuit_ldgraph_dialog_layer");
        var fileButton = topButton(SynaxisUiText.text("circuit.menu.file"));
        var inventoryButton = topButton(SynaxisUiText.text("circuit.menu.inventory"));
        var commandButton = topButton(SynaxisUiText.text("circuit.menu.command"));
        var portsButton = topButton(SynaxisUiText.text("circuit.menu.ports"));
        // Single-element arrays give the click lambdas and the refresh closure one mutable flag
        // and one self-reference, since captured locals must be effectively final.
        var inventoryOpen = new boolean[]{false};

        // Holder so the refresh callback can re-run itself from nested callbacks.
        var refreshWindow = new Runnable[1];
        fileButton.setActive(false);
        commandButton.setActive(false);
        portsButton.setActive(false);
        // refreshWindow[0] is only assigned further down, but a click can only arrive after render
        // has returned, so the holder is filled by then.
        inventoryButton.setOnClick(event -> {
            inventoryOpen[0] = !inventoryOpen[0];
            refreshWindow[0].run();
        });

        // Rebuilds rather than hides: each open creates a new window element, and each close
        // removes it. Any element-level state in the old window is dropped.
        refreshWindow[0] = () -> {
            windowLayer.clearAllChildren();
            // Keeps the button's green selected style in step with the flag on every open and
            // close.
            setTopButtonSelected(inventoryButton, inventoryOpen[0]);
            if (inventoryOpen[0]) {
                windowLayer.addChild(inventoryWindow(blockEntity, () -> {
                    inventoryOpen[0] = false;
                    refreshWindow[0].run();
                }));
            }
        };

        // The two layers are absolutely positioned, so they take no space in the column and cover
        // the root's area above the bar and canvas flow.
        root.addChildren(
                topBar(fileButton, inventoryButton, commandButton, portsButton),
                canvasPlaceholder(),
                windowLayer,
                dialogLayer
        );

        // The first run leaves the window layer empty and the inventory button unselected, because
        // the flag starts false.
        refreshWindow[0].run();
        // The screen-size callback sets the UI to 92% × 88% of the screen, with a floor of 420 ×
        // 260. A 1000 × 600 screen gives 920 × 528. A 400 × 250 screen gives 368 × 220, which is
        // raised to 420 × 260.
        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED)), screen ->
                        Size.of(
                                Math.max(420, Math.round(screen.getWidth() * 0.92f)),
                                Math.max(260, Math.round(screen.getHeight() * 0.88f))
                        )
                ),
                player
        );
    }

    /**
     * The spacer comes last with flex 1 and absorbs the leftover row width, which packs the four
     * fixed-width buttons to the left.
     */
    private static UIElement topBar(Button file, Button inventory, Button command, Button ports) {
        var bar = new UIElement()
                .setId("circuit_ldgraph_top_bar")
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(TOP_BAR_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2f);
                    layout.paddingHorizontal(2f);
                })
                .addClass(CircuitWorkbenchStyles.BAR);
        var spacer = new UIElement().layout(layout -> layout.flex(1f));
        bar.addChildren(file, inventory, command, ports, spacer);
        return bar;
    }

    /**
     * flex 1 lets this area take the column height left over after the top bar.
     */
    private static UIElement canvasPlaceholder() {
        return new UIElement()
                .setId("circuit_ldgraph_canvas_surface")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.RELATIVE);
                    layout.widthPercent(100f);
                    layout.flex(1f);
                })
                .style(style -> style.overflowVisible(true));
    }

    /**
     * Spans the parent fully from its top-left corner, so windows placed inside use coordinates
     * relative to that area.
     */
    private static UIElement windowLayer() {
        return new UIElement()
                .setId("circuit_ldgraph_window_layer")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(0f);
                    layout.top(0f);
                    layout.widthPercent(100f);
                    layout.heightPercent(100f);
                })
                .style(style -> style.overflowVisible(true));
    }

    /**
     * Places the window at left 8, top 30 within the window layer. The body is added after the
     * header that floatingWindow already inserted.
     */
    private static UIElement inventoryWindow(CircuitBlockEntity blockEntity, Runnable close) {
        var window = floatingWindow(
                "circuit_ldgraph_inventory_window",
                SynaxisUiText.text("circuit.menu.inventory"),
                8f,
                30f,
                INVENTORY_WINDOW_WIDTH,
                INVENTORY_WINDOW_HEIGHT,
                close
        );
        var body = windowBody();
        body.addChildren(
                sectionLabel(SynaxisUiText.text("circuit.panel.circuit_inventory")),
                circuitInventory(blockEntity),
                sectionLabel(SynaxisUiText.text("circuit.panel.player_inventory")),
                playerInventory()
        );
        window.addChild(body);
        return window;
    }

    /**
     * The window is absolutely positioned with the given box. It stops interaction events from
     * propagating past itself. Callers append content after the header.
     */
    private static UIElement floatingWindow(
            String id,
            Component title,
            float left,
            float top,
            float width,
            float height,
            Runnable close
    ) {
        var window = new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(left);
                    layout.top(top);
                    layout.width(width);
                    layout.height(height);
                    layout.paddingAll(5f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(4f);
                })
                .style(style -> style.overflowVisible(true))
                .addClass(CircuitWorkbenchStyles.WINDOW)
                .stopInteractionEventsPropagation();
        var header = windowHeader(title, close);
        window.addChild(header);
        return window;
    }

    /**
     * The title label takes the remaining width, and the close button keeps a fixed 22 × 14 box at
     * the right.
     */
    private static UIElement windowHeader(Component title, Runnable close) {
        var header = new UIElement().layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2f);
        });
        var label = bareLabel(Horizontal.LEFT);
        label.setText(title);
        label.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        var closeButton = iconButton(Icons.CLOSE, SynaxisUiText.text("common.action.close"));
        closeButton.layout(layout -> {
            layout.width(SMALL_BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        closeButton.setOnClick(event -> close.run());
        header.addChildren(label, closeButton);
        return header;
    }

    private static UIElement windowBody() {
        return new UIElement().layout(layout -> {
            layout.widthPercent(100f);
            layout.flex(1f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(4f);
        }).style(style -> style.overflowVisible(true));
    }

    /**
     * Lays out 3 rows of 9, indexing slots row-major as row * 9 + col. For example, row 2, column
     * 4 is slot 22. The handler must therefore have at least 27 slots.
     */
    private static UIElement circuitInventory(CircuitBlockEntity blockEntity) {
        var grid = new UIElement().setId("circuit_ldgraph_inventory_grid").layout(layout -> {
            layout.width(SLOT_SIZE * 9f);
            layout.height(SLOT_SIZE * 3f);
            layout.flexDirection(FlexDirection.COLUMN);
        });
        for (int row = 0; row < 3; row++) {
            var rowElement = new UIElement().layout(layout -> {
                layout.width(SLOT_SIZE * 9f);
                layout.height(SLOT_SIZE);
                layout.flexDirection(FlexDirection.ROW);
            });
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                rowElement.addChild(circuitSlot(blockEntity.inventory(), slot, blockEntity));
            }
            grid.addChild(rowElement);
        }
        return grid;
    }

    /**
     * Placement is filtered through the block entity's acceptsInventoryStack. The quick-move
     * priority of 100 against the player slots' 0 ranks these slots higher for quick moves.
     */
    private static ItemSlot circuitSlot(ItemStackHandler inventory, int slot, CircuitBlockEntity blockEntity) {
        var handlerSlot = new ItemHandlerSlot(inventory, slot)
                .setCanPlace(blockEntity::acceptsInventoryStack);
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.slotStyle(style -> style.quickMovePriority(100).acceptQuickMove(true).isPlayerSlot(false));
        return itemSlot;
    }

    /**
     * The height is 3 × 18 + 23 = 77, which the inventory window height accounts for.
     */
    private static UIElement playerInventory() {
        var inventory = new InventorySlots();
        inventory.apply(slot -> slot.slotStyle(style -> style.quickMovePriority(0).acceptQuickMove(true).isPlayerSlot(true)));
        inventory.layout(layout -> {
            layout.width(SLOT_SIZE * 9f);
            layout.height(SLOT_SIZE * 3f + 23f);
        });
        return inventory;
    }

    private static UIElement sectionLabel(Component text) {
        var label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    private static Button topButton(Component text) {
        var button = textButton(text);
        button.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    /**
     * Shows only the icon, so the tooltip carries the button's meaning.
     */
    private static Button iconButton(IGuiTexture icon, Component tooltip) {
        var button = new Button();
        button.noText();
        button.addClass(CircuitWorkbenchStyles.ORE_ICON);
        button.addPreIcon(icon);
        button.style(style -> style.tooltips(tooltip));
        return button;
    }

    private static Button textButton(Component text) {
        var button = new Button();
        button.setText(text);
        return button;
    }

    /**
     * Adaptive sizing is off and overflow is hidden, so callers must give each label an explicit
     * size. Text longer than that box is handled by the HOVER_ROLL wrap mode.
     */
    private static Label bareLabel(Horizontal align) {
        var label = new Label();
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER)
        );
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    private static void setTopButtonSelected(Button button, boolean selected) {
        CircuitWorkbenchStyles.setMenuSelected(button, selected);
    }
}
