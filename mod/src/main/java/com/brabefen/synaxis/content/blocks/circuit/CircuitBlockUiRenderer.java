/*
 * Builds the circuit workbench screen as a root column holding a top bar of five module buttons
 * above a horizontal split. The split's left side is a drawer that shows at most one of five
 * panels, and its right side holds the editor canvas and its config overlay. A one-element array
 * holds the open module, or null when the drawer is closed. A Runnable stored in a second array,
 * assigned after the button handlers and close callbacks that call it, shows the matching panel,
 * resizes the split, restyles the buttons and refreshes the shared CircuitEditorState. Panels
 * register refresh callbacks on that state, send server commands through LdLibCommandBridge, and
 * read block-entity state through LdLibStateBindings. Local blueprint file access is enabled only
 * on the client side.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.content.blocks.cimulink.ui.CimulinkPortInspectorPanel;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitCostManifest;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.synaxis.foundation.ui.session.UiCommandResult;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only builder with a private constructor. All per-screen mutable state lives in locals of
 * render and its helpers, captured by lambdas, so each call builds an independent screen.
 */
public final class CircuitBlockUiRenderer {
    /**
     * Base spacing unit. Root padding uses GAP + 2 = 6, scroller gaps use GAP / 2 = 2, row gaps
     * use GAP - 1 = 3, and palette entries are indented GAP * 2.5 = 10.
     */
    private static final float GAP = 4;
    /**
     * The root is fixed at 480 by 240. After 6 padding on each side, 468 wide is left for the top
     * bar and the split.
     */
    private static final float ROOT_WIDTH = 480;
    private static final float ROOT_HEIGHT = 240;
    private static final float TOP_BAR_HEIGHT = 18;
    private static final float ROW_HEIGHT = 14;
    /**
     * Size handed to both the canvas and the overlay constructors in canvasSurface.
     */
    private static final float FALLBACK_CANVAS_WIDTH = 420;
    private static final float FALLBACK_CANVAS_HEIGHT = 330;
    private static final float LABEL_WIDTH = 38;
    /**
     * Split percentage used only while the ports drawer is open. Every other module uses 28, and
     * both stay under the split's 45 maximum.
     */
    private static final float PORTS_DRAWER_PERCENT = 38;
    /**
     * Width passed to the port inspector panel.
     */
    private static final float PORTS_PANEL_WIDTH = 160;
    private static final float SMALL_BUTTON_WIDTH = 24;
    /**
     * One item slot. Nine slots make the 162-wide inventory grids, and three rows make the 54-high
     * circuit grid.
     */
    private static final float SLOT_SIZE = 18;
    private static final int EDITOR_TEXT_COLOR = ColorPattern.WHITE.color;
    private static final int EDITOR_ROOT_COLOR = ColorPattern.BLACK.color;
    private static final int EDITOR_PANEL_COLOR = ColorPattern.SEAL_BLACK.color;
    private static final int EDITOR_FIELD_COLOR = ColorPattern.DARK_GRAY.color;
    private static final int EDITOR_BORDER_COLOR = ColorPattern.GRAY.color;
    private static final int EDITOR_BUTTON_COLOR = ColorPattern.DARK_GRAY.color;
    private static final int EDITOR_BUTTON_HOVER_COLOR = ColorPattern.T_BLUE.color;
    private static final int EDITOR_BUTTON_PRESSED_COLOR = ColorPattern.T_DARK_GRAY.color;
    /**
     * Selected buttons use this fill with the hover color as their border, so the open module and
     * the chosen palette entry stand out from the default border.
     */
    private static final int EDITOR_BUTTON_SELECTED_COLOR = ColorPattern.SLATE_PLUM.color;
    private static final int EDITOR_BUTTON_SELECTED_HOVER_COLOR = ColorPattern.T_BLUE.color;
    private static final int EDITOR_BUTTON_SELECTED_PRESSED_COLOR = ColorPattern.SEAL_BLACK.color;

    /**
     * Values held in render's leftModule holder. A null there means no drawer is open.
     */
    private enum Module {
        FILE,
        EDIT,
        INVENTORY,
        COMMAND,
        PORTS
    }

    private CircuitBlockUiRenderer() {}

    /**
     * Creates one workbench UI for a player and block entity. It wires the editor session and
     * apply-result listeners into a subscription bag attached to the root, then builds every
     * drawer panel up front and switches between them only by visibility. The returned ModularUI
     * uses the MC stylesheet.
     */
    public static ModularUI render(CircuitBlockEntity blockEntity, Player player) {
        var root = new UIElement()
                .setId("circuit_workbench_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(GAP + 2);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                })
                .style(style -> {
                    style.backgroundTexture(panelBackground());
                    style.overflowVisible(true);
                });
        // Every listener registered below, including the manifest observers and the port panel's
        // subscriptions, is added to this bag tied to root.
        var subscriptions = UiSubscriptionBag.attachTo(root);
        // The editor starts from the block entity's draft blueprint. On the client the session
        // snapshot requested next may replace it.
        var editorState = new CircuitEditorState(blockEntity.draftBlueprint());
        syncEditorSession(subscriptions, blockEntity, player, editorState);
        listenApplyResult(subscriptions, blockEntity, editorState);
        // A one-element array so the click lambdas can reassign the open module. Starting at EDIT
        // opens the component palette first.
        Module[] leftModule = {Module.EDIT};
        // A holder for the shell refresh, because the close callbacks and button handlers below
        // are created before it is assigned at 172. They only run on later clicks, so by then the
        // holder is filled.
        Runnable[] refreshShell = new Runnable[1];
        var fileButton = topModuleButton(SynaxisUiText.text("circuit.menu.file"));
        var editButton = topModuleButton(SynaxisUiText.text("circuit.menu.edit"));
        var inventoryButton = topModuleButton(SynaxisUiText.text("circuit.menu.inventory"));
        var commandButton = topModuleButton(SynaxisUiText.text("circuit.menu.command"));
        var portsButton = topModuleButton(SynaxisUiText.text("circuit.menu.ports"));
        var topBar = topBar(fileButton, editButton, inventoryButton, commandButton, portsButton);

        // The split may be dragged between 0 and 45 percent and starts at 28, matching the
        // non-ports drawer width.
        var topSplit = new SplitView.Horizontal();
        topSplit.setMinPercentage(0F);
        topSplit.setMaxPercentage(45F);
        topSplit.setPercentage(28F);
        topSplit.layout(layout -> {
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flex(1);
        });
        var leftDrawer = drawerStack();
        // Each close callback clears the module, which makes the refresh hide the drawer and
        // collapse the split to 0 percent.
        var fileView = blueprintView(player, editorState, () -> {
            leftModule[0] = null;
            refreshShell[0].run();
        });
        var editView = paletteView(editorState, () -> {
            leftModule[0] = null;
            refreshShell[0].run();
        });
        var commandView = commandView(blockEntity, player, subscriptions, editorState, () -> {
            leftModule[0] = null;
            refreshShell[0].run();
        });
        var portsView = portsView(blockEntity, player, subscriptions, () -> {
            leftModule[0] = null;
            refreshShell[0].run();
        });
        var inventoryView = inventoryView(blockEntity, () -> {
            leftModule[0] = null;
            refreshShell[0].run();
        });
        // All five panels live in the drawer at once. Only the one matching leftModule is
        // displayed.
        leftDrawer.addChildren(fileView, editView, inventoryView, commandView, portsView);
        topSplit.left(leftDrawer);
        topSplit.right(canvasSurface(editorState));
        // The module buttons only choose which panel is open. Clicking the button of the open
        // module keeps it open rather than toggling it.
        fileButton.setOnClick(event -> {
            leftModule[0] = Module.FILE;
            refreshShell[0].run();
        });
        editButton.setOnClick(event -> {
            leftModule[0] = Module.EDIT;
            refreshShell[0].run();
        });
        commandButton.setOnClick(event -> {
            leftModule[0] = Module.COMMAND;
            refreshShell[0].run();
        });
        inventoryButton.setOnClick(event -> {
            leftModule[0] = Module.INVENTORY;
            refreshShell[0].run();
        });
        portsButton.setOnClick(event -> {
            leftModule[0] = Module.PORTS;
            refreshShell[0].run();
        });
        // Shows the drawer when a module is open. For example, PORTS gives a 38 percent split,
        // FILE gives 28, and null hides the drawer and sets 0. Each panel and button is then
        // matched against the same value. Both setVisible and setDisplay are changed so that
        // hidden panels also drop out of layout. The refresh ends by running the state's refresh
        // so that panel callbacks re-evaluate.
        refreshShell[0] = () -> {
            boolean showLeft = leftModule[0] != null;
            leftDrawer.setVisible(showLeft);
            leftDrawer.setDisplay(showLeft);
            topSplit.setPercentage(showLeft
                    ? leftModule[0] == Module.PORTS ? PORTS_DRAWER_PERCENT : 28F
                    : 0F);
            fileView.setVisible(leftModule[0] == Module.FILE);
            fileView.setDisplay(leftModule[0] == Module.FILE);
            editView.setVisible(leftModule[0] == Module.EDIT);
            editView.setDisplay(leftModule[0] == Module.EDIT);
            inventoryView.setVisible(leftModule[0] == Module.INVENTORY);
            inventoryView.setDisplay(leftModule[0] == Module.INVENTORY);
            commandView.setVisible(leftModule[0] == Module.COMMAND);
            commandView.setDisplay(leftModule[0] == Module.COMMAND);
            portsView.setVisible(leftModule[0] == Module.PORTS);
            portsView.setDisplay(leftModule[0] == Module.PORTS);
            setTopButtonSelected(fileButton, leftModule[0] == Module.FILE);
            setTopButtonSelected(editButton, leftModule[0] == Module.EDIT);
            setTopButtonSelected(commandButton, leftModule[0] == Module.COMMAND);
            setTopButtonSelected(inventoryButton, leftModule[0] == Module.INVENTORY);
            setTopButtonSelected(portsButton, leftModule[0] == Module.PORTS);
            editorState.refresh();
        };
        root.addChildren(topBar, topSplit);
        // Applies the initial EDIT module. This must come after the children are added so that the
        // drawer and split it adjusts are already in the tree.
        refreshShell[0].run();
        editorState.refresh();

        // Wraps the root with the vanilla-style stylesheet and binds the UI to the opening player.
        return ModularUI.of(
                UI.of(root, java.util.List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))),
                player
        );
    }

    /**
     * Lays the buttons out in a 14-high row. A flex-1 spacer at the end takes the leftover width,
     * so the buttons stay packed at the left: 5 × 78 + 4 × 2 gap + 2 × 2 padding = 402 of 468.
     */
    private static UIElement topBar(Button file, Button edit, Button inventory, Button command, Button ports) {
        var bar = new UIElement()
                .setId("circuit_editor_top_bar")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(TOP_BAR_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2);
                    layout.paddingHorizontal(2);
                })
                .style(style -> style.backgroundTexture(displayBackground()));
        var spacer = new UIElement()
                .layout(layout -> layout.flex(1));
        bar.addChildren(file, edit, inventory, command, ports, spacer);
        return bar;
    }

    /**
     * The container for the five drawer panels. It fills the split's left side with a 96 minimum
     * width.
     */
    private static UIElement drawerStack() {
        return new UIElement()
                .setId("circuit_left_drawer")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                    layout.flex(1);
                    layout.minWidth(96);
                });
    }

    /**
     * Lists local blueprint files in a tree and lets the player load one for editing, import one
     * as a nested part, save the current blueprint or rescan. All of this requires the client
     * side. On the server the tree is an empty root and every header action is inactive. The
     * selected entry is held in a one-element array shared by the tree callbacks and the buttons.
     */
    private static UIElement blueprintView(Player player, CircuitEditorState state, Runnable close) {
        boolean enabled = player.level().isClientSide();
        CircuitBlueprintFiles files = CircuitBlueprintFiles.local();
        // Holds the current tree selection or null. It is cleared on every tree rebuild.
        CircuitBlueprintFiles.Entry[] selected = {null};
        var panel = drawerPanel("circuit_blueprint_view");
        var body = drawerBody();
        TextField fileName = textField("circuit_blueprint_file_name", 118);
        fileName.setText(state.name());
        Label localStatus = valueLabel(Horizontal.LEFT);
        localStatus.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        TreeList<CircuitBlueprintFiles.Node> tree = new TreeList<>();
        tree.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        // Only blueprint nodes can be selected. Folders expand on click and render through
        // blueprintNodeUi.
        tree.setFlattenRoot(true);
        tree.setClickToExpand(true);
        tree.setStaticTree(true);
        tree.setSelectableNodeFilter(CircuitBlueprintFiles.Node::isBlueprint);
        tree.setNodeUISupplier(CircuitBlockUiRenderer::blueprintNodeUi);
        // The first selected node, if any, becomes the selection and copies its label into the
        // name field. An empty selection sets null and leaves the field untouched.
        tree.setOnSelectedChanged(nodes -> {
            CircuitBlueprintFiles.Node node = nodes.stream().findFirst().orElse(null);
            selected[0] = node == null ? null : node.entry();
            if (selected[0] != null)
                fileName.setText(selected[0].label(), false);
        });
        // A double-click on a folder does nothing. A double-click on a blueprint loads it into the
        // editor.
        tree.setOnDoubleClickNode(node -> {
            if(!node.isBlueprint()) return;
            else loadBlueprintForEdit(enabled, files, selected, state, fileName, node.entry());
        });
        var scroller = scroller("circuit_blueprint_scroller");
        scroller.viewContainer.addChild(tree);
        // Rebuilds the tree from disk on the client, or from an empty root elsewhere, and drops
        // the selection because old entries may no longer exist.
        Runnable refreshTree = () -> {
            selected[0] = null;
            tree.setRoot(enabled ? files.tree() : CircuitBlueprintFiles.Node.emptyRoot());
        };
        var importBlueprint = iconButton(Icons.ADD, SynaxisUiText.text("common.action.import"));
        importBlueprint.setOnClick(event -> importSelectedBlueprint(enabled, files, selected[0], state));
        var save = iconButton(Icons.SAVE, SynaxisUiText.text("common.action.save"));
        // Saves the current blueprint under the typed name. The field and selection then take the
        // returned entry's label, and the tree is rescanned. An IOException is reported through
        // the state's file status instead of propagating.
        save.setOnClick(event -> {
            if (!enabled)
                return;
            try {
                CircuitBlueprintFiles.Entry saved = files.save(fileName.getText(), state.blueprint());
                fileName.setText(saved.label(), false);
                selected[0] = saved;
                refreshTree.run();
                state.markFileSaved(saved.fileName());
            } catch (IOException exception) {
                state.markFileError(SynaxisUiText.text("common.action.save"), exception.getMessage());
            }
        });
        var refresh = iconButton(Icons.REPLAY, SynaxisUiText.text("common.action.refresh"));
        refresh.setOnClick(event -> {
            if (enabled) {
                refreshTree.run();
                state.refresh();
            }
        });
        // Re-evaluated on each state refresh. On the client the status shows the state's message,
        // and import is active only while a blueprint is selected. Elsewhere it shows an
        // unavailable message.
        state.addRefresh(() -> {
            localStatus.setText(enabled ? state.statusComponent() : SynaxisUiText.text("circuit.status.client_blueprints_unavailable"));
            boolean hasSelection = selected[0] != null;
            importBlueprint.setActive(enabled && hasSelection);
            save.setActive(enabled);
            refresh.setActive(enabled);
        });
        body.addChildren(
                textInputRow(SynaxisUiText.text("common.field.name"), fileName),
                scroller,
                localStatus
        );
        panel.addChildren(drawerHeader(SynaxisUiText.text("circuit.view.blueprints"), close, importBlueprint, save, refresh), body);
        // Fills the tree once at build time. Later rescans happen only on save or refresh.
        refreshTree.run();
        return panel;
    }

    /**
     * Shows component families as collapsible rows with their entries beneath. It adds the chosen
     * entry to the blueprint or removes the current selection. All families start collapsed, and
     * the chosen entry starts as PaletteEntry.fallback(), so add works before any click.
     */
    private static UIElement paletteView(CircuitEditorState state, Runnable close) {
        var panel = drawerPanel("circuit_palette_view");
        var body = drawerBody();
        PaletteEntry[] selected = {PaletteEntry.fallback()};
        Set<PaletteFamily> expanded = EnumSet.noneOf(PaletteFamily.class);
        var scroller = scroller("circuit_palette_scroller");
        Runnable[] rebuild = new Runnable[1];
        // Clears the list and recreates every family row, plus the entry rows of expanded
        // families. Rows read the expanded set and selection only when created, so each toggle or
        // pick must rerun this to update arrows and highlights.
        rebuild[0] = () -> {
            scroller.viewContainer.clearAllChildren();
            for (PaletteFamily family : PaletteFamily.values()) {
                scroller.viewContainer.addChild(familyRow(family, expanded, rebuild[0]));
                if (expanded.contains(family)) {
                    for (PaletteEntry entry : PaletteEntry.entriesFor(family)) {
                        scroller.viewContainer.addChild(paletteEntryRow(entry, selected, rebuild[0]));
                    }
                }
            }
        };
        var add = iconButton(Icons.ADD, SynaxisUiText.text("common.action.add"));
        add.setOnClick(event -> state.addComponent(selected[0]));
        var remove = iconButton(Icons.DELETE, SynaxisUiText.text("common.action.remove"));
        // A selected link takes priority. If both a link and a component are selected, only the
        // link is deleted on this click.
        remove.setOnClick(event -> {
            if (state.selectedLinkKey() != null)
                state.deleteSelectedLink();
            else
                state.removeSelectedComponent();
        });
        // Remove is active whenever a component or a link is selected.
        state.addRefresh(() -> remove.setActive(state.selectedComponentId() != null || state.selectedLinkKey() != null));
        body.addChild(scroller);
        panel.addChildren(drawerHeader(SynaxisUiText.text("circuit.view.components"), close, add, remove), body);
        rebuild[0].run();
        return panel;
    }

    /**
     * Shows the draft's missing-item and live-item manifests, the draft status and four command
     * buttons. Apply sends the draft blueprint to the block entity and marks the state pending
     * until handleApplyResult sees a result. Deploy and return send payload-free commands, and
     * revert acts only on the local state.
     */
    private static UIElement commandView(
            CircuitBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions,
            CircuitEditorState state,
            Runnable close
    ) {
        var panel = drawerPanel("circuit_command_view");
        var body = drawerBody();
        Label draftStatus = valueLabel(Horizontal.LEFT);
        draftStatus.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        var apply = textButton(SynaxisUiText.text("circuit.action.apply_draft"));
        apply.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        // Ignores clicks while an apply is pending. The state is marked pending before the command
        // is sent, so a second click cannot send a duplicate payload.
        apply.setOnClick(event -> {
            if (state.applyPending())
                return;
            state.beginApply();
            LdLibCommandBridge.invoke(blockEntity, player, CircuitBlockEntity.APPLY_DRAFT_BLUEPRINT, CircuitBlockEntity.editorPayload(state.blueprint()));
        });
        var deploy = textButton(SynaxisUiText.text("circuit.action.deploy"));
        deploy.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        // Deploy and return are never disabled here. Only apply and revert depend on the draft's
        // dirty and pending flags.
        deploy.setOnClick(event -> LdLibCommandBridge.invokeUnit(blockEntity, player, CircuitBlockEntity.DEPLOY_DRAFT));
        var returned = textButton(SynaxisUiText.text("circuit.action.return"));
        returned.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        returned.setOnClick(event -> LdLibCommandBridge.invokeUnit(blockEntity, player, CircuitBlockEntity.RETURN_LIVE));
        var revert = textButton(SynaxisUiText.text("circuit.action.revert"));
        revert.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        revert.setOnClick(event -> state.revert());
        // Apply and revert are active only for a dirty draft with no apply in flight. The status
        // label reports whether the draft differs from what was applied.
        state.addRefresh(() -> {
            apply.setActive(state.dirty() && !state.applyPending());
            revert.setActive(state.dirty() && !state.applyPending());
            draftStatus.setText(state.dirty()
                    ? SynaxisUiText.text("circuit.status.draft_not_applied")
                    : SynaxisUiText.text("circuit.status.draft_current"));
        });
        // 76 high is enough for the four 14-high buttons and their three 2-wide gaps, which total
        // 62.
        var commandScroller = scroller("circuit_command_button_scroller");
        commandScroller.layout(layout -> {
            layout.widthPercent(100);
            layout.height(76);
        });
        commandScroller.viewContainer.addChildren(apply, revert, deploy, returned);
        body.addChildren(
                manifestFold(SynaxisUiText.text("circuit.command.missing_items"), subscriptions, blockEntity, CircuitBlockEntity.DRAFT_MISSING_COST),
                manifestFold(SynaxisUiText.text("circuit.command.live_items"), subscriptions, blockEntity, CircuitBlockEntity.LIVE_COST_TAG),
                draftStatus,
                sectionLabel(SynaxisUiText.text("circuit.command.commands")),
                commandScroller
        );
        panel.addChildren(drawerHeader(SynaxisUiText.text("circuit.view.command"), close), body);
        return panel;
    }

    /**
     * Stacks the editor canvas and the config overlay in one relatively positioned surface. Both
     * receive the shared state and the fallback size.
     */
    private static UIElement canvasSurface(CircuitEditorState state) {
        var surface = new UIElement()
                .setId("circuit_editor_surface")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.RELATIVE);
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                    layout.flex(1);
                })
                .style(style -> style.overflowVisible(true));
        surface.addChildren(
                new CircuitEditorCanvas(state, FALLBACK_CANVAS_WIDTH, FALLBACK_CANVAS_HEIGHT),
                new CircuitConfigOverlayPanel(state, FALLBACK_CANVAS_WIDTH, FALLBACK_CANVAS_HEIGHT)
        );
        return surface;
    }

    /**
     * Shows the 27 circuit slots above the player's inventory, each under a section label.
     */
    private static UIElement inventoryView(CircuitBlockEntity blockEntity, Runnable close) {
        var panel = drawerPanel("circuit_inventory_view");
        var body = drawerBody();
        body.addChildren(
                sectionLabel(SynaxisUiText.text("circuit.panel.circuit_inventory")),
                circuitInventory(blockEntity),
                sectionLabel(SynaxisUiText.text("circuit.panel.player_inventory")),
                playerInventory()
        );
        panel.addChildren(drawerHeader(SynaxisUiText.text("circuit.menu.inventory"), close), body);
        return panel;
    }

    /**
     * Hosts the shared port inspector with the circuit theme. It hands over the block entity's id,
     * the subscription bag for its listeners and the command used to set circuit input defaults.
     */
    private static UIElement portsView(
            CircuitBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions,
            Runnable close
    ) {
        var panel = drawerPanel("circuit_ports_view");
        var body = drawerBody();
        body.addChild(new CimulinkPortInspectorPanel(
                blockEntity,
                blockEntity.id(),
                player,
                subscriptions,
                CircuitBlockEntity.SET_CIRCUIT_INPUT_DEFAULT,
                CimulinkPortInspectorPanel.Theme.CIRCUIT,
                PORTS_PANEL_WIDTH
        ));
        panel.addChildren(drawerHeader(SynaxisUiText.text("circuit.view.ports"), close), body);
        return panel;
    }

    /**
     * Full-size column with the panel background. Every drawer view starts from this.
     */
    private static UIElement drawerPanel(String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(GAP);
                    layout.paddingAll(GAP);
                })
                .style(style -> style.backgroundTexture(displayBackground()));
    }

    /**
     * Takes the space left under the header through flex 1 and stacks its children with GAP
     * spacing.
     */
    private static UIElement drawerBody() {
        return new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        });
    }

    /**
     * Builds a 14-high header row: action buttons at the left, each forced to 24 by 14, then the
     * title taking the rest, then a close button that runs the given callback. With no actions,
     * the title starts the row.
     */
    private static UIElement drawerHeader(Component title, Runnable close, Button... actions) {
        var header = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2);
                });
        for (Button action : actions) {
            action.layout(layout -> {
                layout.width(SMALL_BUTTON_WIDTH);
                layout.height(ROW_HEIGHT);
            });
            header.addChild(action);
        }
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(title);
        label.layout(layout -> {
            layout.flex(1);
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

    /**
     * Rows for the blueprint tree use a 10 by 10 file icon for blueprint nodes and a folder icon
     * for every other node.
     */
    private static UIElement blueprintNodeUi(CircuitBlueprintFiles.Node node) {
        var row = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
        var icon = new UIElement()
                .layout(layout -> {
                    layout.width(10);
                    layout.height(10);
                })
                .style(style -> style.backgroundTexture(node.isBlueprint() ? Icons.FILE : Icons.FOLDER));
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(Component.literal(node.label()));
        label.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(icon, label);
        return row;
    }

    /**
     * The arrow reflects the expanded set at build time. A click toggles the family in the shared
     * set and rebuilds the whole list, which redraws the arrow and shows or hides the entries.
     */
    private static UIElement familyRow(PaletteFamily family, Set<PaletteFamily> expanded, Runnable rebuild) {
        var row = textButton(family.label());
        row.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        row.addPreIcon(expanded.contains(family) ? Icons.DOWN_ARROW_NO_BAR_S : Icons.RIGHT_ARROW_NO_BAR_S);
        row.setOnClick(event -> {
            if (expanded.contains(family))
                expanded.remove(family);
            else
                expanded.add(family);
            rebuild.run();
        });
        return row;
    }

    /**
     * Entry rows are indented 10 under their family. Selection is compared with Objects.equals.
     * Only the selected row gets the highlight style, and the others keep textButton's default
     * because every rebuild creates new buttons.
     */
    private static UIElement paletteEntryRow(PaletteEntry entry, PaletteEntry[] selected, Runnable rebuild) {
        var row = textButton(entry.label());
        row.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.marginLeft(GAP * 2.5F);
        });
        setButtonPaletteSelected(row, Objects.equals(selected[0], entry));
        row.setOnClick(event -> {
            selected[0] = entry;
            rebuild.run();
        });
        return row;
    }

    /**
     * A collapsible list of item counts bound to one block-entity state key. It starts collapsed,
     * and the header click flips it.
     */
    private static UIElement manifestFold(
            Component title,
            UiSubscriptionBag subscriptions,
            CircuitBlockEntity blockEntity,
            StateKey<CompoundTag> key
    ) {
        var fold = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2);
        });
        boolean[] expanded = {false};
        var header = textButton(title);
        header.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        // The scroller id comes from the key's path with slashes replaced. For example, a path
        // "cost/live" gives "manifest_cost_live".
        var body = scroller("manifest_" + key.id().getPath().replace('/', '_'));
        body.layout(layout -> {
            layout.widthPercent(100);
            layout.height(68);
        });
        body.setVisible(false);
        body.setDisplay(false);
        Runnable[] refreshVisibility = {() -> {
            body.setVisible(expanded[0]);
            body.setDisplay(expanded[0]);
        }};
        header.setOnClick(event -> {
            expanded[0] = !expanded[0];
            refreshVisibility[0].run();
        });
        // Each tag update discards the old rows and parses the tag again. An empty manifest shows
        // a single "none" label instead of rows.
        LdLibStateBindings.observe(subscriptions, blockEntity, key, tag -> {
            body.viewContainer.clearAllChildren();
            var manifest = CircuitCostManifest.fromTag(tag);
            if (manifest.isEmpty()) {
                body.viewContainer.addChild(emptyLabel(SynaxisUiText.text("common.empty.none")));
                return;
            }
            manifest.itemCounts().forEach((item, count) ->
                    body.viewContainer.addChild(manifestRow(item, count)));
        });
        fold.addChildren(header, body);
        return fold;
    }

    /**
     * Shows one item icon and its count as a row, for example "<item name> x3" for a count of 3.
     * When the looked-up stack is empty, the raw id text replaces the hover name, so ids without a
     * real item still show something readable.
     */
    private static UIElement manifestRow(ResourceLocation itemId, int count) {
        var row = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(SLOT_SIZE);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(4);
        });
        Item item = BuiltInRegistries.ITEM.get(itemId);
        ItemStack stack = new ItemStack(item);
        var icon = new UIElement()
                .layout(layout -> {
                    layout.width(SLOT_SIZE);
                    layout.height(SLOT_SIZE);
                })
                .style(style -> style.backgroundTexture(new ItemStackTexture(stack)));
        Label label = bareLabel(Horizontal.LEFT);
        Component itemName = stack.isEmpty() ? Component.literal(itemId.toString()) : stack.getHoverName();
        label.setText(Component.empty().append(itemName).append(Component.literal(" x" + count)));
        label.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(icon, label);
        return row;
    }

    private static UIElement sectionLabel(Component text) {
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Unlike sectionLabel, this uses the value label background.
     */
    private static Label emptyLabel(Component text) {
        Label label = valueLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * A vertical-only scroller that fills its parent's width and remaining height. Its content
     * column uses a 2 gap.
     */
    private static ScrollerView scroller(String id) {
        var scroller = new ScrollerView();
        scroller.setId(id);
        scroller.getScrollerViewStyle().mode(ScrollerMode.VERTICAL);
        scroller.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        scroller.viewContainer.layout(layout -> {
            layout.widthPercent(100);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP / 2);
        });
        return scroller;
    }

    /**
     * Loads a blueprint file into the editor, replacing its contents. It returns without effect
     * off the client or for a null entry. The entry becomes the selection before loading, even if
     * the load then fails. A missing file or an IO or parse error goes to the state's file status
     * rather than propagating.
     */
    private static void loadBlueprintForEdit(
            boolean enabled,
            CircuitBlueprintFiles files,
            CircuitBlueprintFiles.Entry[] selected,
            CircuitEditorState state,
            TextField fileName,
            CircuitBlueprintFiles.Entry entry
    ) {
        if (!enabled || entry == null)
            return;
        selected[0] = entry;
        try {
            files.load(entry).ifPresentOrElse(blueprint -> {
                fileName.setText(entry.label(), false);
                state.loadLocalBlueprint(blueprint, entry.label());
            }, () -> state.markFileMissing(SynaxisUiText.text("common.action.edit")));
        } catch (IOException | CommandSyntaxException exception) {
            state.markFileError(SynaxisUiText.text("common.action.edit"), exception.getMessage());
        }
    }

    /**
     * Adds the selected blueprint into the current one as a nested part instead of replacing it.
     * It uses the same guards and error reporting as loadBlueprintForEdit, but leaves the
     * selection and name field unchanged.
     */
    private static void importSelectedBlueprint(
            boolean enabled,
            CircuitBlueprintFiles files,
            CircuitBlueprintFiles.Entry selected,
            CircuitEditorState state
    ) {
        if (!enabled || selected == null)
            return;
        try {
            files.load(selected).ifPresentOrElse(
                    state::importNestedBlueprint,
                    () -> state.markFileMissing(SynaxisUiText.text("common.action.import"))
            );
        } catch (IOException | CommandSyntaxException exception) {
            state.markFileError(SynaxisUiText.text("common.action.import"), exception.getMessage());
        }
    }

    /**
     * Only the client takes part. It registers the snapshot listener before sending the request,
     * so a reply that arrives right away already finds the listener, which loads the snapshot into
     * the state.
     */
    private static void syncEditorSession(
            UiSubscriptionBag subscriptions,
            CircuitBlockEntity blockEntity,
            Player player,
            CircuitEditorState state
    ) {
        if (!player.level().isClientSide())
            return;
        subscriptions.add(blockEntity.uiSessions().listenPending(
                CircuitBlockEntity.CIRCUIT_EDITOR_SESSION,
                state::loadSnapshot
        ));
        SynaxisPackets.requestPendingUiSessionSnapshot(blockEntity.getBlockPos(), CircuitBlockEntity.CIRCUIT_EDITOR_SESSION);
    }

    /**
     * Registered on both sides, unlike the session sync. It watches results for the apply
     * command's id and routes them to handleApplyResult.
     */
    private static void listenApplyResult(
            UiSubscriptionBag subscriptions,
            CircuitBlockEntity blockEntity,
            CircuitEditorState state
    ) {
        subscriptions.add(blockEntity.uiSessions().listenPendingCommandResult(
                CircuitBlockEntity.APPLY_DRAFT_BLUEPRINT.id(),
                result -> handleApplyResult(state, result)
        ));
    }

    /**
     * Results arriving while no apply is pending are ignored. Otherwise an accepted result
     * confirms the apply, and a rejected one passes its message to the state.
     */
    private static void handleApplyResult(CircuitEditorState state, UiCommandResult result) {
        if (!state.applyPending())
            return;
        if (result.accepted())
            state.acceptApply();
        else
            state.rejectApply(result.message());
    }

    /**
     * Builds a 3 × 9 grid of circuit slots. The slot index is row * 9 + column, so row 2, column 4
     * maps to slot 22 and the grid covers slots 0 to 26. The inventory must therefore have at
     * least 27 slots.
     */
    private static UIElement circuitInventory(CircuitBlockEntity blockEntity) {
        var grid = new UIElement()
                .setId("circuit_inventory_grid")
                .layout(layout -> {
                    layout.width(162);
                    layout.height(54);
                    layout.flexDirection(FlexDirection.COLUMN);
                });
        for (int row = 0; row < 3; row++) {
            var rowElement = new UIElement()
                    .setId("circuit_inventory_row_" + row)
                    .layout(layout -> {
                        layout.width(162);
                        layout.height(SLOT_SIZE);
                        layout.flexDirection(FlexDirection.ROW);
                    });
            for (int column = 0; column < 9; column++) {
                int slot = row * 9 + column;
                rowElement.addChild(circuitSlot(blockEntity, slot));
            }
            grid.addChild(rowElement);
        }
        return grid;
    }

    /**
     * Placement is filtered by the block entity's acceptsInventoryStack. A quick-move priority of
     * 100, against 0 for player slots, marks these as the non-player side.
     */
    private static ItemSlot circuitSlot(CircuitBlockEntity blockEntity, int slot) {
        var handlerSlot = new ItemHandlerSlot(blockEntity.inventory(), slot)
                .setCanPlace(blockEntity::acceptsInventoryStack);
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId("circuit_inventory_slot_" + slot);
        itemSlot.slotStyle(style -> style
                .quickMovePriority(100)
                .acceptQuickMove(true)
                .isPlayerSlot(false));
        return itemSlot;
    }

    /**
     * Builds the player's inventory slots, each marked as a player slot with priority 0 and
     * accepting quick moves.
     */
    private static UIElement playerInventory() {
        var inventory = new InventorySlots();
        inventory.setId("circuit_player_inventory");
        inventory.apply(slot -> slot.slotStyle(style -> style
                .quickMovePriority(0)
                .acceptQuickMove(true)
                .isPlayerSlot(true)));
        inventory.layout(layout -> {
            layout.width(162);
            layout.height(77);
        });
        return inventory;
    }

    /**
     * The label gets a fixed 38 width, so every input row lines up its field at the same offset.
     */
    private static UIElement textInputRow(Component labelText, TextField field) {
        var row = row();
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(labelText);
        label.layout(layout -> {
            layout.width(LABEL_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, field);
        return row;
    }

    /**
     * The shrink factor of 0 keeps the row at 14 high when its column parent runs out of space.
     */
    private static UIElement row() {
        return new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP - 1);
        });
    }

    /**
     * Top buttons are a fixed 78 wide so that all five fit in the top bar.
     */
    private static Button topModuleButton(Component text) {
        Button button = textButton(text);
        button.layout(layout -> {
            layout.width(78);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    /**
     * A text-free button that shows only an icon, with its meaning given by the tooltip.
     */
    private static Button iconButton(IGuiTexture icon, Component tooltip) {
        var button = new Button();
        button.noText();
        button.addPreIcon(icon);
        button.style(style -> style.tooltips(tooltip));
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(EDITOR_BUTTON_COLOR, EDITOR_BORDER_COLOR))
                .hoverTexture(buttonTexture(EDITOR_BUTTON_HOVER_COLOR, EDITOR_BORDER_COLOR))
                .pressedTexture(buttonTexture(EDITOR_BUTTON_PRESSED_COLOR, EDITOR_BORDER_COLOR)));
        return button;
    }

    /**
     * The default button look shared by palette, fold, command and top buttons: an 8-size centered
     * white label on the default textures.
     */
    private static Button textButton(Component text) {
        var button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(EDITOR_BUTTON_COLOR, EDITOR_BORDER_COLOR))
                .hoverTexture(buttonTexture(EDITOR_BUTTON_HOVER_COLOR, EDITOR_BORDER_COLOR))
                .pressedTexture(buttonTexture(EDITOR_BUTTON_PRESSED_COLOR, EDITOR_BORDER_COLOR)));
        button.textStyle(style -> style
                .textColor(EDITOR_TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    /**
     * Reapplies one of two full style sets. The unselected branch is needed because the same top
     * buttons switch between states on every shell refresh.
     */
    private static void setTopButtonSelected(Button button, boolean selected) {
        if (selected) {
            button.buttonStyle(style -> style
                    .baseTexture(buttonTexture(EDITOR_BUTTON_SELECTED_COLOR, EDITOR_BUTTON_HOVER_COLOR))
                    .hoverTexture(buttonTexture(EDITOR_BUTTON_SELECTED_HOVER_COLOR, EDITOR_BORDER_COLOR))
                    .pressedTexture(buttonTexture(EDITOR_BUTTON_SELECTED_PRESSED_COLOR, EDITOR_BORDER_COLOR)));
        } else {
            button.buttonStyle(style -> style
                    .baseTexture(buttonTexture(EDITOR_BUTTON_COLOR, EDITOR_BORDER_COLOR))
                    .hoverTexture(buttonTexture(EDITOR_BUTTON_HOVER_COLOR, EDITOR_BORDER_COLOR))
                    .pressedTexture(buttonTexture(EDITOR_BUTTON_PRESSED_COLOR, EDITOR_BORDER_COLOR)));
        }
    }

    /**
     * Has no unselected branch, because palette rows are recreated on each rebuild and start with
     * textButton's default style.
     */
    private static void setButtonPaletteSelected(Button button, boolean selected) {
        if (selected) {
            button.buttonStyle(style -> style
                    .baseTexture(buttonTexture(EDITOR_BUTTON_SELECTED_COLOR, EDITOR_BUTTON_HOVER_COLOR))
                    .hoverTexture(buttonTexture(EDITOR_BUTTON_SELECTED_HOVER_COLOR, EDITOR_BORDER_COLOR))
                    .pressedTexture(buttonTexture(EDITOR_BUTTON_SELECTED_PRESSED_COLOR, EDITOR_BORDER_COLOR)));
        }
    }

    /**
     * Builds a 14-high field of the given width with the shared focus overlay and white 8-size
     * text.
     */
    private static TextField textField(String id, float width) {
        var textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(whiteFieldBackground()));
        textField.textFieldStyle(style -> style
                .textColor(EDITOR_TEXT_COLOR)
                .cursorColor(EDITOR_TEXT_COLOR)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .textShadow(false)
                .fontSize(8));
        textField.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2);
            layout.paddingVertical(1);
        });
        return textField;
    }

    /**
     * A bareLabel with the panel background, used for status and empty-message text.
     */
    private static Label valueLabel(Horizontal align) {
        var label = bareLabel(align);
        label.style(style -> style
                .backgroundTexture(displayBackground())
                .overflowVisible(false));
        return label;
    }

    /**
     * A fixed-size label with empty initial text. Text that does not fit scrolls when hovered
     * instead of wrapping or growing the label.
     */
    private static Label bareLabel(Horizontal align) {
        var label = new Label();
        label.setText(Component.empty());
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1)
                .textColor(EDITOR_TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * Each call returns a new rounded rectangle with a 1 stroke. The background helpers differ
     * only in fill color.
     */
    private static IGuiTexture panelBackground() {
        return SDFRectTexture.of(EDITOR_ROOT_COLOR)
                .setBorderColor(EDITOR_BORDER_COLOR)
                .setRadius(2)
                .setStroke(1);
    }

    private static IGuiTexture displayBackground() {
        return SDFRectTexture.of(EDITOR_PANEL_COLOR)
                .setBorderColor(EDITOR_BORDER_COLOR)
                .setRadius(2)
                .setStroke(1);
    }

    private static IGuiTexture whiteFieldBackground() {
        return SDFRectTexture.of(EDITOR_FIELD_COLOR)
                .setBorderColor(EDITOR_BORDER_COLOR)
                .setRadius(2)
                .setStroke(1);
    }

    /**
     * Builds the rounded, 1-stroke rectangle used for every button state, with the given fill and
     * border colors.
     */
    private static IGuiTexture buttonTexture(int fill, int border) {
        return SDFRectTexture.of(fill)
                .setBorderColor(border)
                .setRadius(2)
                .setStroke(1);
    }

}
