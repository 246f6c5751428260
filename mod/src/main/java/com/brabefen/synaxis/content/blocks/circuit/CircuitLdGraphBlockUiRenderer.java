/*
 * Builds the client-side circuit workbench screen: a top bar of four menu buttons, a graph canvas
 * with undo and redo buttons, a layer holding at most one floating window, and a separate layer
 * for the save-as dialog. On a server-side level the call is handed to CircuitWorkbenchServerShell
 * instead. Every window shares one CircuitLdGraphClientState, which is seeded from the block
 * entity's draft and live blueprints and fed server snapshots and command results through
 * subscriptions. Windows register refresh callbacks on that state so its refresh calls update
 * their buttons and labels. Local blueprint files go through CircuitBlueprintFiles, and server
 * commands go through LdLibCommandBridge.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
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
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;
import com.lowdragmc.lowdraglib2.math.Size;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.content.blocks.cimulink.ui.CimulinkPortInspectorPanel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitCostManifest;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Holds no instance state; each render call builds a new element tree with its own subscriptions
 * and editor state.
 */
public final class CircuitLdGraphBlockUiRenderer {
    /**
     * Fixed layout size of the root element; the on-screen size passed to UI.of at the end of
     * render is computed separately from the screen.
     */
    private static final float ROOT_WIDTH = 560f;
    private static final float ROOT_HEIGHT = 320f;
    /**
     * Base spacing that most offsets derive from; for example, floating windows sit at left GAP*2
     * = 8 and top TOP_BAR_HEIGHT + GAP*3 = 30, just below the top bar.
     */
    private static final float GAP = 4f;
    private static final float TOP_BAR_HEIGHT = 18f;
    private static final float ROW_HEIGHT = 14f;
    private static final float BUTTON_WIDTH = 78f;
    private static final float SMALL_BUTTON_WIDTH = 22f;
    private static final float LABEL_WIDTH = 38f;
    /**
     * One inventory slot; a nine-column row is 9*18 = 162 wide.
     */
    private static final float SLOT_SIZE = 18f;
    private static final float COMPACT_WINDOW_WIDTH = 154f;
    private static final float COMPACT_WINDOW_HEIGHT = 168f;
    /**
     * 172 is the 162-wide slot grid plus the window's 5-px padding (GAP + 1) on each side.
     */
    private static final float INVENTORY_WINDOW_WIDTH = 172f;
    private static final float INVENTORY_WINDOW_HEIGHT = 204f;
    /**
     * 154 - 20 = 134 px, the width handed to the port inspector panel inside the compact window.
     */
    private static final float PORTS_PANEL_WIDTH = COMPACT_WINDOW_WIDTH - 20f;
    /**
     * Opaque white in ARGB, used for label text and the text-field cursor.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private CircuitLdGraphBlockUiRenderer() {
    }

    /**
     * Assembles the whole screen and wires its callbacks; windows are built lazily by
     * refreshWindow when a menu button is toggled, not up front.
     */
    public static ModularUI render(CircuitBlockEntity blockEntity, Player player) {
        if (!player.level().isClientSide()) {
            // Server-side requests never build the editor tree below.
            return CircuitWorkbenchServerShell.render(blockEntity, player);
        }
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
        // The subscription bag is bound to the root; the session and command-result listeners
        // below and the port panel's observers are added to it.
        CircuitWorkbenchStyles.attach(root);
        var subscriptions = UiSubscriptionBag.attachTo(root);
        // The UI context gets a supplier, so the bus catalog is read from block-entity state each
        // time it is asked for rather than once here.
        var editorState = new CircuitLdGraphClientState(blockEntity.draftBlueprint(), blockEntity.liveBlueprint(),
                new CircuitLdGraphUiContext(() -> blockEntity.getState(CircuitBlockEntity.BUS_UI_CATALOG)));
        // The session listener is registered before the snapshot request is sent, so a reply that
        // comes back at once already has a handler in place.
        syncEditorSession(subscriptions, blockEntity, player, editorState);
        listenCommandResults(subscriptions, blockEntity, editorState);

        // One-element arrays let the lambdas below share mutable values and call runnables that
        // are only assigned further down; each one is read at call time, not at capture time.
        WindowType[] openWindow = new WindowType[] { null };
        Runnable[] refreshWindow = new Runnable[1];
        Runnable[] openSaveAsDialog = new Runnable[1];
        Runnable[] saveCurrentFile = new Runnable[1];
        var files = CircuitBlueprintFiles.local();
        // The save-as dialog has its own layer, so refreshWindow clearing the window layer never
        // removes an open dialog.
        var windowLayer = windowLayer();
        var dialogLayer = windowLayer().setId("circuit_ldgraph_dialog_layer");
        var fileButton = topButton(SynaxisUiText.text("circuit.menu.file"));
        var inventoryButton = topButton(SynaxisUiText.text("circuit.menu.inventory"));
        var commandButton = topButton(SynaxisUiText.text("circuit.menu.command"));
        var portsButton = topButton(SynaxisUiText.text("circuit.menu.ports"));
        // refreshWindow[0] is read when the button is clicked, by which time the assignment below
        // has run.
        fileButton.setOnClick(event -> toggle(openWindow, WindowType.FILE, refreshWindow[0]));
        inventoryButton.setOnClick(event -> toggle(openWindow, WindowType.INVENTORY, refreshWindow[0]));
        commandButton.setOnClick(event -> toggle(openWindow, WindowType.COMMAND, refreshWindow[0]));
        portsButton.setOnClick(event -> toggle(openWindow, WindowType.PORTS, refreshWindow[0]));
        // Rebuilds the window layer from scratch on every change, so any window-local state (tree
        // selection, folded manifests, field text) is discarded whenever windows are switched or
        // closed.
        refreshWindow[0] = () -> {
            windowLayer.clearAllChildren();
            // No window open: all four menu buttons are shown unselected and nothing is added.
            if (openWindow[0] == null) {
                setTopButtonSelected(fileButton, false);
                setTopButtonSelected(inventoryButton, false);
                setTopButtonSelected(commandButton, false);
                setTopButtonSelected(portsButton, false);
                return;
            }
            // Passed to the window's close button; it clears the selection and rebuilds, which
            // empties the layer.
            Runnable close = () -> {
                openWindow[0] = null;
                refreshWindow[0].run();
            };
            // Exhaustive switch over the enum, so adding a WindowType without a case here does not
            // compile.
            var window = switch (openWindow[0]) {
                case FILE -> fileWindow(player, editorState, files, openSaveAsDialog[0], close);
                case INVENTORY -> inventoryWindow(blockEntity, close);
                case COMMAND -> commandWindow(blockEntity, player, subscriptions, editorState, close);
                case PORTS -> portsWindow(blockEntity, player, subscriptions, close);
            };
            windowLayer.addChild(window);
            setTopButtonSelected(fileButton, openWindow[0] == WindowType.FILE);
            setTopButtonSelected(inventoryButton, openWindow[0] == WindowType.INVENTORY);
            setTopButtonSelected(commandButton, openWindow[0] == WindowType.COMMAND);
            setTopButtonSelected(portsButton, openWindow[0] == WindowType.PORTS);
            // Runs the state's refresh callbacks so the widgets of the window that was just built
            // show the current status right away.
            editorState.refresh();
        };
        // Replaces any open dialog; the dialog's close callback clears only the dialog layer, and
        // a successful save reruns refreshWindow so an open file window rebuilds with a fresh
        // tree.
        openSaveAsDialog[0] = () -> {
            dialogLayer.clearAllChildren();
            dialogLayer.addChild(saveAsDialog(player, files, editorState, dialogLayer::clearAllChildren, () -> {
                if (refreshWindow[0] != null) {
                    refreshWindow[0].run();
                }
            }));
        };
        // This captures the value of openSaveAsDialog[0] now, so the assignment must stay after
        // the one above or the fallback would be null.
        saveCurrentFile[0] = () -> saveCurrentFile(player.level().isClientSide(), files, editorState, () -> {
            if (refreshWindow[0] != null) {
                refreshWindow[0].run();
            }
        }, openSaveAsDialog[0]);
        // The graph view's save shortcut and the root's "save" command both call the same routine
        // as the file window's save button.
        editorState.graphView().setSaveShortcutHandler(saveCurrentFile[0]);
        // "save" commands are claimed at the root during both validation and execution; any other
        // command passes on unchanged.
        root.addEventListener("validateCommand", event -> {
            if ("save".equals(event.command)) {
                event.stopPropagation();
            }
        });
        root.addEventListener("executeCommand", event -> {
            if ("save".equals(event.command)) {
                saveCurrentFile[0].run();
                event.stopPropagation();
            }
        });

        // Both layers are added after the canvas and are absolutely positioned over the full root
        // area.
        root.addChildren(topBar(fileButton, inventoryButton, commandButton, portsButton),
                canvasSurface(editorState),
                windowLayer,
                dialogLayer);
        // Initial run with no window open; it only resets the menu buttons to unselected.
        refreshWindow[0].run();
        editorState.refresh();

        // The screen size is 92% by 88% of the screen, with minimums 420 by 260; a 640x360 screen
        // gives 589x317, while a 400x250 screen is raised to 420x260.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED)),
                screen -> Size.of(Math.max(420, Math.round(screen.getWidth() * 0.92f)),
                        Math.max(260, Math.round(screen.getHeight() * 0.88f)))), player);
    }

    /**
     * Lays out the buttons in the given order, followed by a flexible spacer that takes the
     * leftover width so the buttons stay packed to the left.
     */
    private static UIElement topBar(Button file,
                                    Button inventory,
                                    Button command,
                                    Button ports) {
        var bar = new UIElement()
                .setId("circuit_ldgraph_top_bar")
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(TOP_BAR_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP / 2f);
                    layout.paddingHorizontal(GAP / 2f);
                })
                .addClass("__circuit_ldgraph_workbench_bar__");

        var spacer = new UIElement()
                .layout(layout -> layout.flex(1f));
        bar.addChildren(file, inventory, command, ports, spacer);
        return bar;
    }

    /**
     * Relative positioning makes the absolutely placed tool strip sit at the surface's own
     * top-left corner; the graph view fills the rest of the surface.
     */
    private static UIElement canvasSurface(CircuitLdGraphClientState editorState) {
        var surface = new UIElement()
                .setId("circuit_ldgraph_canvas_surface")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.RELATIVE);
                    layout.widthPercent(100f);
                    layout.flex(1f);
                })
                .style(style -> style.overflowVisible(true));
        editorState.graphView().layout(layout -> {
            layout.widthPercent(100f);
            layout.heightPercent(100f);
            layout.flex(1f);
        });
        // The tools are added after the graph view and overlay its top-left corner, 5 px in from
        // each edge.
        surface.addChildren(editorState.graphView(), canvasTools(editorState));
        return surface;
    }

    /**
     * Undo and redo act directly on the graph view's history stack, with no involvement from the
     * editor state.
     */
    private static UIElement canvasTools(CircuitLdGraphClientState editorState) {
        var tools = new UIElement()
                .setId("circuit_ldgraph_canvas_tools")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(GAP + 1f);
                    layout.top(GAP + 1f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.gapAll(GAP / 2f);
                })
                .addClass("__circuit_ldgraph_workbench_canvas_tools__");
        var undo = iconButton(Icons.LEFT_ARROW_NO_BAR, SynaxisUiText.text("common.action.undo"));
        var redo = iconButton(Icons.RIGHT_ARROW_NO_BAR, SynaxisUiText.text("common.action.redo"));
        undo.layout(layout -> {
            layout.width(SMALL_BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        redo.layout(layout -> {
            layout.width(SMALL_BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        undo.setOnClick(event -> editorState.graphView().getHistoryStack().undo());
        redo.setOnClick(event -> editorState.graphView().getHistoryStack().redo());
        tools.addChildren(undo, redo);
        return tools;
    }

    /**
     * Full-size absolute overlay with hit testing turned off on the layer element itself, so the
     * empty overlay does not take the canvas's clicks.
     */
    private static UIElement windowLayer() {
        return new UIElement()
                .setId("circuit_ldgraph_window_layer")
                .setAllowHitTest(false)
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
     * Same as floatingWindowFrame but drops the title label, for windows whose title never
     * changes.
     */
    private static UIElement floatingWindow(String id,
                                            Component title,
                                            float left,
                                            float top,
                                            float width,
                                            float height,
                                            Runnable close,
                                            Button... actions) {
        return floatingWindowFrame(id, title, left, top, width, height, close, actions).window();
    }

    /**
     * Builds an absolutely placed window inside its layer, with a header that serves as the drag
     * handle moving the whole window. Interaction events are stopped at the window so they do not
     * fall through to the canvas. The title label is returned so the save-as dialog can rewrite
     * it.
     */
    private static WindowFrame floatingWindowFrame(String id,
                                                   Component title,
                                                   float left,
                                                   float top,
                                                   float width,
                                                   float height,
                                                   Runnable close,
                                                   Button... actions) {
        var window = new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(left);
                    layout.top(top);
                    layout.width(width);
                    layout.height(height);
                    layout.paddingAll(GAP + 1f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(GAP);
                })
                .style(style -> style.overflowVisible(true))
                .addClass("__circuit_ldgraph_workbench_window__")
                .stopInteractionEventsPropagation();
        WindowHeader header = windowHeader(title, close, actions);
        WindowDragHelper.setDragMove(header.root(), window, null, null);
        window.addChild(header.root());
        return new WindowFrame(window, header.title());
    }

    /**
     * Title label on the left taking the spare width, then the action buttons in the order given,
     * then a close button that runs the caller's close callback.
     */
    private static WindowHeader windowHeader(Component title, Runnable close, Button... actions) {
        var header = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP / 2f);
                });
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(title);
        label.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        header.addChild(label);
        // The caller's action buttons are resized in place to the same small square-ish size as
        // the close button.
        for (Button action : actions) {
            action.layout(layout -> {
                layout.width(SMALL_BUTTON_WIDTH);
                layout.height(ROW_HEIGHT);
            });
            header.addChild(action);
        }
        var closeButton = iconButton(Icons.CLOSE, SynaxisUiText.text("common.action.close"));
        closeButton.layout(layout -> {
            layout.width(SMALL_BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        closeButton.setOnClick(event -> close.run());
        header.addChild(closeButton);
        return new WindowHeader(header, label);
    }

    /**
     * Builds the blueprint file browser. Every file action and the tree itself depend on a
     * client-side level; otherwise an empty root is shown, every action is deactivated, and the
     * status label says client blueprints are unavailable.
     */
    private static UIElement fileWindow(Player player,
                                        CircuitLdGraphClientState state,
                                        CircuitBlueprintFiles files,
                                        Runnable openSaveAsDialog,
                                        Runnable close) {
        boolean enabled = player.level().isClientSide();
        // Currently selected blueprint entry, shared by the selection handler, the import button
        // and double-click loading.
        CircuitBlueprintFiles.Entry[] selected = new CircuitBlueprintFiles.Entry[] { null };
        Runnable[] refreshTree = new Runnable[1];
        Runnable[] updateFileActions = new Runnable[1];

        Button save = iconButton(Icons.SAVE, SynaxisUiText.text("common.action.save"));
        Button saveAs = iconButton(Icons.FILE, SynaxisUiText.text("common.action.save_as"));
        Button importBlueprint = iconButton(Icons.ADD, SynaxisUiText.text("common.action.import"));
        Button refresh = iconButton(Icons.REPLAY, SynaxisUiText.text("common.action.refresh"));
        var window = floatingWindow("circuit_ldgraph_file_window", SynaxisUiText.text("circuit.view.blueprints"),
                GAP * 2f, TOP_BAR_HEIGHT + GAP * 3f, COMPACT_WINDOW_WIDTH, COMPACT_WINDOW_HEIGHT, close,
                importBlueprint, save, saveAs, refresh);
        var body = windowBody();
        var fileName = textField();
        fileName.setText(state.fileName());
        var status = valueLabel(Horizontal.LEFT);
        TreeList<CircuitBlueprintFiles.Node> tree = new TreeList<>();
        tree.layout(layout -> {
            layout.widthPercent(100f);
            layout.flex(1f);
        });
        // Folders expand on a click, and only blueprint nodes can be selected, so selected[0] is
        // never a folder.
        tree.setFlattenRoot(true);
        tree.setClickToExpand(true);
        tree.setStaticTree(true);
        tree.setSelectableNodeFilter(CircuitBlueprintFiles.Node::isBlueprint);
        tree.setNodeUISupplier(CircuitLdGraphBlockUiRenderer::blueprintNodeUi);
        // Only the first selected node counts. Its label is copied into the name field, and the
        // action buttons are re-evaluated so import becomes active only while something is
        // selected.
        tree.setOnSelectedChanged(nodes -> {
            var node = nodes.stream().findFirst().orElse(null);
            selected[0] = node == null ? null : node.entry();
            if (selected[0] != null) {
                fileName.setText(selected[0].label(), false);
            }
            // Reached through the array because the runnable is assigned further down; both this
            // handler and refreshTree first run after that assignment, at the initial refresh at
            // the end of the method.
            updateFileActions[0].run();
        });
        // Double-clicking loads the blueprint into the editor, while a single click only selects
        // it.
        tree.setOnDoubleClickNode(node -> {
            if (node.isBlueprint()) {
                loadBlueprintForEdit(enabled, files, selected, state, fileName, node.entry());
            }
        });
        var scroller = scroller("circuit_ldgraph_blueprint_scroller");
        scroller.viewContainer.addChild(tree);

        // The selection is cleared before the root is replaced because the old entries are no
        // longer in the tree; files.tree() is read again on every refresh.
        refreshTree[0] = () -> {
            selected[0] = null;
            tree.setRoot(enabled ? files.tree() : CircuitBlueprintFiles.Node.emptyRoot());
            updateFileActions[0].run();
        };
        // Here afterSave only rebuilds this window's tree, while the shortcut and command paths
        // rerun refreshWindow and rebuild the whole window.
        save.setOnClick(event -> saveCurrentFile(enabled, files, state, refreshTree[0], openSaveAsDialog));
        saveAs.setOnClick(event -> openSaveAsDialog.run());
        // The selection is read at click time, so import uses whatever was last selected in the
        // tree.
        importBlueprint.setOnClick(event -> importSelectedBlueprint(enabled, files, selected[0], state));
        refresh.setOnClick(event -> {
            if (enabled) {
                refreshTree[0].run();
                state.refresh();
            }
        });
        // Import needs both a client-side level and a selection; save, save-as and refresh need
        // only the client-side level.
        updateFileActions[0] = () -> {
            status.setText(enabled ? state.statusComponent()
                    : SynaxisUiText.text("circuit.status.client_blueprints_unavailable"));
            importBlueprint.setActive(enabled && selected[0] != null);
            save.setActive(enabled);
            saveAs.setActive(enabled);
            refresh.setActive(enabled);
        };
        // Registered on the shared state, so later state.refresh calls also update this window's
        // status and buttons.
        state.addRefresh(updateFileActions[0]);
        body.addChildren(
                textInputRow(SynaxisUiText.text("common.field.name"), fileName),
                scroller,
                status);
        window.addChild(body);
        refreshTree[0].run();
        return window;
    }

    /**
     * Builds the window for sending the draft to the server, showing item-cost manifests, draft
     * status and the four command buttons.
     */
    private static UIElement commandWindow(CircuitBlockEntity blockEntity,
                                           Player player,
                                           UiSubscriptionBag subscriptions,
                                           CircuitLdGraphClientState state,
                                           Runnable close) {
        var window = floatingWindow("circuit_ldgraph_command_window",
                SynaxisUiText.text("circuit.view.command"),
                GAP * 2f, TOP_BAR_HEIGHT + GAP * 3f, COMPACT_WINDOW_WIDTH, COMPACT_WINDOW_HEIGHT, close);
        var body = windowBody();
        // Subscriptions owned by this window, used by the two manifest observers.
        var windowSubscriptions = UiSubscriptionBag.attachTo(window);
        var draftStatus = valueLabel(Horizontal.LEFT);
        var apply = commandButton(SynaxisUiText.text("circuit.action.apply_draft"));
        // A click is ignored while an earlier command is still pending. The exported blueprint is
        // recorded on the state before the command is sent, and the reply goes to
        // handleApplyResult through the listener from listenCommandResults.
        apply.setOnClick(event -> {
            if (state.commandPending()) {
                return;
            }
            CircuitBlueprint blueprint = state.exportBlueprint();
            state.beginBlueprintCommand(blueprint, SynaxisUiText.text("circuit.status.apply_requested"));
            LdLibCommandBridge.invoke(blockEntity, player, CircuitBlockEntity.APPLY_DRAFT_BLUEPRINT,
                    CircuitBlockEntity.editorPayload(blueprint));
        });
        var deploy = commandButton(SynaxisUiText.text("circuit.action.deploy"));
        // Same flow as apply, but sends the apply-and-deploy command, and the reply goes to
        // handleDeployResult.
        deploy.setOnClick(event -> {
            if (state.commandPending()) {
                return;
            }
            CircuitBlueprint blueprint = state.exportBlueprint();
            state.beginBlueprintCommand(blueprint, SynaxisUiText.text("circuit.status.deploy_requested"));
            LdLibCommandBridge.invoke(blockEntity, player, CircuitBlockEntity.APPLY_AND_DEPLOY_DRAFT_BLUEPRINT,
                    CircuitBlockEntity.editorPayload(blueprint));
        });
        var returned = commandButton(SynaxisUiText.text("circuit.action.return"));
        // Sends a payload-free command; the refresh callback below deactivates this button while
        // any command is pending.
        returned.setOnClick(event -> {
            state.beginUnitCommand(SynaxisUiText.text("circuit.status.return_requested"));
            LdLibCommandBridge.invokeUnit(blockEntity, player, CircuitBlockEntity.RETURN_LIVE);
        });
        var revert = commandButton(SynaxisUiText.text("circuit.action.revert"));
        // Works only on the local state; no server command is sent.
        revert.setOnClick(event -> state.revertToLiveBlueprint());
        // While the draft is dirty, the status line shows the draft-not-applied message instead of
        // the state's status.
        state.addRefresh(() -> {
            apply.setActive(!state.commandPending());
            deploy.setActive(!state.commandPending());
            returned.setActive(!state.commandPending());
            revert.setActive(!state.commandPending());
            draftStatus.setText(state.dirty() ? SynaxisUiText.text("circuit.status.draft_not_applied") : state.statusComponent());
        });
        var commandScroller = scroller("circuit_ldgraph_command_button_scroller");
        // Height is four rows (56 px), while the four 14-px buttons with the scroller's 2-px gaps
        // need 62 px, so the last few pixels scroll.
        commandScroller.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT * 4f);
        });
        commandScroller.viewContainer.addChildren(apply, revert, deploy, returned);
        // The first fold follows the draft's missing-item cost tag, the second the live cost tag;
        // both are observed through this window's subscriptions.
        body.addChildren(
                manifestFold(SynaxisUiText.text("circuit.command.missing_items"), windowSubscriptions, blockEntity, CircuitBlockEntity.DRAFT_MISSING_COST),
                manifestFold(SynaxisUiText.text("circuit.command.live_items"), windowSubscriptions, blockEntity, CircuitBlockEntity.LIVE_COST_TAG),
                draftStatus,
                sectionLabel(SynaxisUiText.text("circuit.command.commands")),
                commandScroller);
        window.addChild(body);
        return window;
    }

    /**
     * Circuit slots above, player slots below, in a window sized to fit the 162-px-wide grids.
     */
    private static UIElement inventoryWindow(CircuitBlockEntity blockEntity, Runnable close) {
        var window = floatingWindow("circuit_ldgraph_inventory_window",
                SynaxisUiText.text("circuit.menu.inventory"), GAP * 2f, TOP_BAR_HEIGHT + GAP * 3f,
                INVENTORY_WINDOW_WIDTH, INVENTORY_WINDOW_HEIGHT, close);
        var body = windowBody();
        body.addChildren(
                sectionLabel(SynaxisUiText.text("circuit.panel.circuit_inventory")),
                circuitInventory(blockEntity),
                sectionLabel(SynaxisUiText.text("circuit.panel.player_inventory")),
                playerInventory());
        window.addChild(body);
        return window;
    }

    /**
     * The port inspector gets the root-level subscription bag, not one bound to this window.
     */
    private static UIElement portsWindow(CircuitBlockEntity blockEntity,
                                         Player player,
                                         UiSubscriptionBag subscriptions,
                                         Runnable close) {
        var window = floatingWindow("circuit_ldgraph_ports_window", SynaxisUiText.text("circuit.view.ports"),
                GAP * 2f, TOP_BAR_HEIGHT + GAP * 3f, COMPACT_WINDOW_WIDTH, COMPACT_WINDOW_HEIGHT, close);
        var body = windowBody();
        CimulinkPortInspectorPanel portInspector = new CimulinkPortInspectorPanel(blockEntity, blockEntity.id(), player,
                subscriptions, CircuitBlockEntity.SET_CIRCUIT_INPUT_DEFAULT, CimulinkPortInspectorPanel.Theme.CIRCUIT,
                PORTS_PANEL_WIDTH);
        body.addChild(portInspector);
        window.addChild(body);
        return window;
    }

    /**
     * Column body that takes the height left below the window header.
     */
    private static UIElement windowBody() {
        return new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.flex(1f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(GAP);
                })
                .style(style -> style.overflowVisible(true));
    }

    /**
     * Tree row showing a file icon for blueprint nodes and a folder icon otherwise, followed by
     * the node label.
     */
    private static UIElement blueprintNodeUi(CircuitBlueprintFiles.Node node) {
        var row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP / 2f);
                });
        var icon = new UIElement()
                .layout(layout -> {
                    layout.width(10f);
                    layout.height(10f);
                })
                .style(style -> style.backgroundTexture(node.isBlueprint() ? Icons.FILE : Icons.FOLDER));
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(Component.literal(node.label()));
        label.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(icon, label);
        return row;
    }

    /**
     * Collapsible list of item costs read from a state key; it starts collapsed and the header
     * button toggles it. The observer rebuilds the rows on every update, even while collapsed, so
     * expanding shows current contents. The scroller id comes from the key path with slashes
     * swapped, e.g. "a/b" becomes "manifest_a_b".
     */
    private static UIElement manifestFold(Component title, UiSubscriptionBag subscriptions,
                                          CircuitBlockEntity blockEntity, StateKey<CompoundTag> key) {
        var fold = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(GAP / 2f);
                });
        // Per-fold flag held in an array so the click lambda can flip it.
        final boolean[] expanded = new boolean[] { false };
        var header = textButton(title);
        header.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        var body = scroller("manifest_" + key.id().getPath().replace('/', '_'));
        body.layout(layout -> {
            layout.widthPercent(100f);
            // The fixed 60-px height replaces the flex sizing the scroller helper sets.
            layout.height(60f);
        });
        // Visibility and display are switched together, so a collapsed body is hidden and also
        // takes no layout space.
        body.setVisible(false);
        body.setDisplay(false);
        Runnable refreshVisibility = () -> {
            body.setVisible(expanded[0]);
            body.setDisplay(expanded[0]);
        };
        header.setOnClick(event -> {
            expanded[0] = !expanded[0];
            refreshVisibility.run();
        });
        LdLibStateBindings.observe(subscriptions, blockEntity, key, tag -> {
            body.viewContainer.clearAllChildren();
            CircuitCostManifest manifest = CircuitCostManifest.fromTag(tag);
            // An empty manifest gets a single "none" row in place of item rows.
            if (manifest.isEmpty()) {
                body.viewContainer.addChild(emptyLabel(SynaxisUiText.text("common.empty.none")));
                return;
            }
            manifest.itemCounts().forEach((item, count) -> body.viewContainer.addChild(manifestRow(item, count)));
        });
        fold.addChildren(header, body);
        return fold;
    }

    /**
     * Row with an 18-px item icon and a label made of the item name plus a translated count. An id
     * missing from the item registry resolves to the registry default, air, whose stack is empty,
     * so the raw id is shown instead of a name.
     */
    private static UIElement manifestRow(ResourceLocation itemId, int count) {
        var row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT + 4f);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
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
        label.setText(Component.empty().append(itemName).append(SynaxisUiText.text("circuit.inventory.item_count", count)));
        label.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(icon, label);
        return row;
    }

    /**
     * 3 by 9 grid over circuit inventory slots 0 to 26, with index row*9 + col (row 2, col 4 gives
     * slot 22), so the handler must have at least 27 slots.
     */
    private static UIElement circuitInventory(CircuitBlockEntity blockEntity) {
        var grid = new UIElement()
                .setId("circuit_ldgraph_inventory_grid")
                .layout(layout -> {
                    layout.width(SLOT_SIZE * 9f);
                    layout.height(SLOT_SIZE * 3f);
                    layout.flexDirection(FlexDirection.COLUMN);
                });
        for (int row = 0; row < 3; row++) {
            var rowElement = new UIElement()
                    .layout(layout -> {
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
     * Placement is filtered through the block entity's acceptsInventoryStack. These slots use
     * quick-move priority 100 and isPlayerSlot false, against 0 and true on the player slots,
     * which is how quick-moving tells the two groups apart.
     */
    private static ItemSlot circuitSlot(ItemStackHandler inventory, int slot, CircuitBlockEntity blockEntity) {
        var handlerSlot = new ItemHandlerSlot(inventory, slot).setCanPlace(blockEntity::acceptsInventoryStack);
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.slotStyle(style -> style
                .quickMovePriority(100)
                .acceptQuickMove(true)
                .isPlayerSlot(false));
        return itemSlot;
    }

    /**
     * 9*18 = 162 wide and 4*18 + 5 = 77 tall.
     */
    private static UIElement playerInventory() {
        InventorySlots inventory = new InventorySlots();
        inventory.apply(slot -> slot.slotStyle(style -> style
                .quickMovePriority(0)
                .acceptQuickMove(true)
                .isPlayerSlot(true)));
        inventory.layout(layout -> {
            layout.width(SLOT_SIZE * 9f);
            layout.height(SLOT_SIZE * 4f + 5f);
        });
        return inventory;
    }

    /**
     * Fixed 38-px label; the field flexes over the rest of the row.
     */
    private static UIElement textInputRow(Component labelText, TextField field) {
        var row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP - 1f);
                });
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
     * Replaces the editor contents with a stored blueprint. The entry is marked selected even if
     * loading then fails. An empty result is reported as a missing file, and read or parse errors
     * are reported with their message under the edit action.
     */
    private static void loadBlueprintForEdit(boolean enabled,
                                             CircuitBlueprintFiles files,
                                             CircuitBlueprintFiles.Entry[] selected,
                                             CircuitLdGraphClientState state,
                                             TextField fileName,
                                             CircuitBlueprintFiles.Entry entry) {
        if (!enabled || entry == null) {
            return;
        }
        selected[0] = entry;
        try {
            files.load(entry).ifPresentOrElse(blueprint -> {
                fileName.setText(entry.label(), false);
                state.loadLocalBlueprint(blueprint, entry);
            }, () -> state.markFileMissing(SynaxisUiText.text("common.action.edit")));
        } catch (IOException | CommandSyntaxException exception) {
            state.markFileError(SynaxisUiText.text("common.action.edit"), exception.getMessage());
        }
    }

    /**
     * Writes the draft over the state's current file entry. With no current file it opens the
     * save-as dialog instead. afterSave runs only after a successful save; an IOException is
     * recorded on the state instead.
     */
    private static void saveCurrentFile(boolean enabled,
                                        CircuitBlueprintFiles files,
                                        CircuitLdGraphClientState state,
                                        Runnable afterSave,
                                        Runnable openSaveAsDialog) {
        if (!enabled) {
            return;
        }
        CircuitBlueprintFiles.Entry currentFile = state.currentFile();
        if (currentFile == null) {
            openSaveAsDialog.run();
            return;
        }
        try {
            CircuitBlueprintFiles.Entry saved = files.save(currentFile, state.exportBlueprint());
            state.markFileSaved(saved);
            afterSave.run();
        } catch (IOException exception) {
            state.markFileError(SynaxisUiText.text("common.action.save"), exception.getMessage());
        }
    }

    /**
     * Dialog at a fixed spot (180, 52), 154 + 34 = 188 wide and 60 tall, that saves under the
     * typed name. It stays open after saving and reports the result in its title: the saved file
     * name on success, the state's status text on failure.
     */
    private static UIElement saveAsDialog(Player player,
                                          CircuitBlueprintFiles files,
                                          CircuitLdGraphClientState state,
                                          Runnable close,
                                          Runnable afterSave) {
        boolean enabled = player.level().isClientSide();
        var frame = floatingWindowFrame("circuit_ldgraph_save_as_dialog",
                SynaxisUiText.text("common.action.save_as"), 180f, 52f,
                COMPACT_WINDOW_WIDTH + 34f, 60f, close);
        var dialog = frame.window();
        var body = windowBody();
        var fileName = textField();
        fileName.setText(state.fileName(), false);
        var confirm = commandButton(SynaxisUiText.text("common.action.save"));
        confirm.setOnClick(event -> {
            if (!enabled) {
                return;
            }
            try {
                CircuitBlueprintFiles.Entry saved = files.save(fileName.getText(), state.exportBlueprint());
                state.markFileSaved(saved);
                frame.title().setText(SynaxisUiText.text("circuit.status.saved_to", Component.literal(saved.fileName())));
                afterSave.run();
            } catch (IOException exception) {
                state.markFileError(SynaxisUiText.text("common.action.save_as"), exception.getMessage());
                frame.title().setText(state.statusComponent());
            }
        });
        // On a level that is not client-side, the confirm button is deactivated and its handler
        // also returns early.
        confirm.setActive(enabled);
        body.addChildren(
                textInputRow(SynaxisUiText.text("common.field.name"), fileName),
                confirm);
        dialog.addChild(body);
        return dialog;
    }

    /**
     * Adds the selected blueprint to the current graph through importNestedBlueprint rather than
     * replacing it; a missing file and read or parse errors are reported as in
     * loadBlueprintForEdit.
     */
    private static void importSelectedBlueprint(boolean enabled,
                                                CircuitBlueprintFiles files,
                                                CircuitBlueprintFiles.Entry selected,
                                                CircuitLdGraphClientState state) {
        if (!enabled || selected == null) {
            return;
        }
        try {
            files.load(selected).ifPresentOrElse(state::importNestedBlueprint,
                    () -> state.markFileMissing(SynaxisUiText.text("common.action.import")));
        } catch (IOException | CommandSyntaxException exception) {
            state.markFileError(SynaxisUiText.text("common.action.import"), exception.getMessage());
        }
    }

    /**
     * Client only: it subscribes to pending editor-session snapshots, then asks the server for the
     * current one.
     */
    private static void syncEditorSession(UiSubscriptionBag subscriptions,
                                          CircuitBlockEntity blockEntity,
                                          Player player,
                                          CircuitLdGraphClientState state) {
        if (!player.level().isClientSide()) {
            return;
        }
        subscriptions.add(blockEntity.uiSessions().listenPending(CircuitBlockEntity.CIRCUIT_EDITOR_SESSION,
                state::loadServerSnapshot));
        SynaxisPackets.requestPendingUiSessionSnapshot(blockEntity.getBlockPos(),
                CircuitBlockEntity.CIRCUIT_EDITOR_SESSION);
    }

    /**
     * Sends each command's reply to its own handler on the state, matched by command id; the three
     * listeners live as long as the root subscription bag.
     */
    private static void listenCommandResults(UiSubscriptionBag subscriptions,
                                             CircuitBlockEntity blockEntity,
                                             CircuitLdGraphClientState state) {
        subscriptions.add(blockEntity.uiSessions()
                .listenPendingCommandResult(CircuitBlockEntity.APPLY_DRAFT_BLUEPRINT.id(), state::handleApplyResult));
        subscriptions.add(blockEntity.uiSessions()
                .listenPendingCommandResult(CircuitBlockEntity.APPLY_AND_DEPLOY_DRAFT_BLUEPRINT.id(), state::handleDeployResult));
        subscriptions.add(blockEntity.uiSessions()
                .listenPendingCommandResult(CircuitBlockEntity.RETURN_LIVE.id(), state::handleReturnResult));
    }

    private static UIElement sectionLabel(Component text) {
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Value-styled label used as the placeholder row of an empty manifest.
     */
    private static Label emptyLabel(Component text) {
        var label = valueLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Vertical-only scroller that flexes by default; callers that need a fixed size override the
     * layout afterwards, and children go into viewContainer.
     */
    private static ScrollerView scroller(String id) {
        ScrollerView scroller = new ScrollerView();
        scroller.setId(id);
        scroller.getScrollerViewStyle().mode(ScrollerMode.VERTICAL);
        scroller.layout(layout -> {
            layout.widthPercent(100f);
            layout.flex(1f);
        });
        scroller.viewContainer.layout(layout -> {
            layout.widthPercent(100f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP / 2f);
        });
        return scroller;
    }

    /**
     * 78 px wide; the four menu buttons take 4*78 + 3*2 = 318 px of the bar.
     */
    private static Button topButton(Component text) {
        Button button = textButton(text);
        button.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    private static Button commandButton(Component text) {
        Button button = textButton(text);
        button.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    /**
     * Text-less button whose only label is its tooltip.
     */
    private static Button iconButton(IGuiTexture icon, Component tooltip) {
        Button button = new Button();
        button.noText();
        button.addClass("__white_icon__");
        button.addPreIcon(icon);
        button.style(style -> style.tooltips(tooltip));
        return button;
    }

    private static Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        return button;
    }

    /**
     * White 8-point text without shadow, flexing to fill its row.
     */
    private static TextField textField() {
        TextField field = new TextField();
        field.textFieldStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f));
        field.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(GAP / 2f);
            layout.paddingVertical(GAP / 4f);
        });
        return field;
    }

    /**
     * Full-width label carrying the workbench value class, used for status lines.
     */
    private static Label valueLabel(Horizontal align) {
        Label label = bareLabel(align);
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        label.style(style -> style.overflowVisible(false));
        label.addClass("__circuit_ldgraph_workbench_value__");
        return label;
    }

    /**
     * Adaptive sizing is turned off so the layout alone sets the label's size; text is white,
     * 8-point and vertically centered.
     */
    private static Label bareLabel(Horizontal align) {
        Label label = new Label();
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * Clicking the open window's button closes it; any other button switches to its window. With
     * FILE open, FILE gives null and COMMAND gives COMMAND.
     */
    private static void toggle(WindowType[] openWindow, WindowType next, Runnable refresh) {
        openWindow[0] = openWindow[0] == next ? null : next;
        refresh.run();
    }

    private static void setTopButtonSelected(Button button, boolean selected) {
        CircuitWorkbenchStyles.setMenuSelected(button, selected);
    }

    /**
     * Windows that can occupy the window layer; openWindow holds at most one of them.
     */
    private enum WindowType {
        FILE,
        INVENTORY,
        COMMAND,
        PORTS
    }

    /**
     * A floating window together with its title label, so the title can be rewritten after
     * creation.
     */
    private record WindowFrame(UIElement window, Label title) {
    }

    private record WindowHeader(UIElement root, Label title) {
    }
}
