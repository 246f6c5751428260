/*
 * Builds the circuit editor's node-graph view on top of the shared Synaxis graph view. It adds a
 * persistent node library, a circuit context menu, a save shortcut, self-loop wire elements, node
 * renaming and nested-circuit import. The owner sets the UI context and save handler ahead of
 * time: the context is pushed into a CircuitLdGraph during loadGraph, and the handler is checked
 * on each save command. Renames and imports run as undoable commands through dispatchCommand, and
 * both accept or reject names through CimulinkNames.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.styletemplate.Sprites;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.GraphCommands;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.UndoableGraphCommand;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.ContextualMenuHelpers;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.NestedCircuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicInputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicOutputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.wire.CircuitSelfLoopWireElement;
import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisGraphView;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public class CircuitGraphView extends SynaxisGraphView {

    /**
     * Lives on the canvas for the whole life of the view, pinned 16 units from its top-left
     * corner, and is reconfigured for each loaded graph.
     */
    private final CircuitPersistentNodeLibrary persistentNodeLibrary;

    /**
     * Never null, since setUiContext maps null to EMPTY; it is read only in loadGraph, so a change
     * reaches the next loaded graph, not the current one.
     */
    private CircuitLdGraphUiContext uiContext = CircuitLdGraphUiContext.EMPTY;
    /**
     * When null, the save command is left to the superclass; otherwise this view claims and runs
     * it.
     */
    private Runnable saveShortcutHandler;


    public CircuitGraphView() {
        this.persistentNodeLibrary = new CircuitPersistentNodeLibrary(this);
        this.persistentNodeLibrary.layout(layout -> {
            layout.left(16);
            layout.top(16);
        });
        this.canvas.addChild(persistentNodeLibrary);
    }

    @Override
    public CircuitGraphView loadGraph(@Nullable Graph graph) {
        // The context is attached before super.loadGraph, so it is already on the graph while the
        // superclass loads it; graphs of other types load without one.
        if (graph instanceof CircuitLdGraph circuitGraph) {
            circuitGraph.setUiContext(uiContext);
        }
        super.loadGraph(graph);
        return this;
    }

    @Override
    protected void afterGraphLoaded(@Nullable Graph graph) {
        // A null graph leaves both libraries as they were; otherwise both are configured from the
        // new model and the default item library is suppressed.
        if (graph != null) {
            CircuitNodeLibrary.configure(itemLibrary, graph.graphModel);
            CircuitNodeLibrary.configure(persistentNodeLibrary, graph.graphModel);
            suppressDefaultItemLibrary();
        }
    }

    public void setUiContext(CircuitLdGraphUiContext uiContext) {
        this.uiContext = uiContext == null ? CircuitLdGraphUiContext.EMPTY : uiContext;
    }

    public void setSaveShortcutHandler(Runnable saveShortcutHandler) {
        this.saveShortcutHandler = saveShortcutHandler;
    }

    @Override
    protected TreeBuilder.Menu createMenu(float mouseX, float mouseY) {
        var menuBuilder = TreeBuilder.Menu.start();
        // Converted once when the menu opens, so each entry places its item at the right-clicked
        // point, not where the mouse is when the entry is chosen.
        var localPosition = getContentViewContainer().getLocalMouse(mouseX, mouseY);

        menuBuilder.leaf("graph.commands.add_node", () ->
            persistentNodeLibrary.showPersistent(mouseX, mouseY, localPosition)
        );
        menuBuilder.leaf(ContextualMenuHelpers.CREATE_STICKY_NOTE_ITEM.getName(), () ->
            dispatchCommand(new GraphCommands.CreateStickyNoteCommand(localPosition))
        );
        menuBuilder.leaf(ContextualMenuHelpers.CREATE_PLACEMAT_ITEM.getName(), () ->
            dispatchCommand(new GraphCommands.CreatePlacematCommand(
                "Placemat",
                localPosition,
                new Vector2f(200, 150)
            ))
        );

        // Selection entries follow a separator; Rename is added only when exactly one node is
        // selected.
        if (!getSelected().isEmpty()) {
            menuBuilder.crossLine();
            selectedNode().ifPresent(node -> menuBuilder.leaf("Rename...", () ->
                openRenameDialog(node, mouseX, mouseY)
            ));
            menuBuilder.leaf("Frame Selection", this::fitGraphChildren);
            menuBuilder.leaf("Copy", this::copySelectedElements);
            menuBuilder.leaf("Cut", this::cutSelectedElements);
            menuBuilder.leaf("Duplicate", this::duplicateSelectedElements);
            menuBuilder.leaf("Delete", this::deleteSelectedElements);
        }
        return menuBuilder;
    }

    @Override
    protected void onValidateCommand(UIEvent event) {
        // While a handler is installed, the save command stops here instead of reaching the
        // superclass; without one, default validation applies.
        if ("save".equals(event.command) && saveShortcutHandler != null) {
            event.stopPropagation();
        } else {
            super.onValidateCommand(event);
        }
    }

    @Override
    protected void onExecuteCommand(UIEvent event) {
        // Save runs the installed handler and stops propagation; every other command, and save
        // with no handler, goes to the superclass.
        if ("save".equals(event.command) && saveShortcutHandler != null) {
            saveShortcutHandler.run();
            event.stopPropagation();
        } else {
            super.onExecuteCommand(event);
        }
    }
    @Override
    protected boolean createWireUI(@Nullable WireModel wire) {
        // If the wire already has an element, true is returned without adding a second one. A new
        // element is fully updated only after addElement accepts it, and a rejected add returns
        // false.
        if (CircuitSelfLoopWireElement.shouldUseSelfLoopElement(wire)) {
            if (getModelElement(wire) != null) {
                return true;
            }
            var element = new CircuitSelfLoopWireElement(wire);
            if (addElement(element)) {
                element.doCompleteUpdate();
                return true;
            }
            return false;
        }
        return super.createWireUI(wire);
    }

    public void importNestedCircuit(CircuitDefinition definition, Component title) {
        importNestedCircuit(definition, GraphLayout.empty(), title);
    }

    /**
     * Null arguments fall back to an empty definition, an empty layout and the default
     * nested-circuit title; the node goes to the centre of the visible area.
     */
    public void importNestedCircuit(CircuitDefinition definition, GraphLayout layout, Component title) {
        dispatchCommand(new CreateNestedCircuitNodeCommand(
            definition == null ? CircuitDefinition.empty() : definition,
            layout == null ? GraphLayout.empty() : layout,
            title == null ? CircuitLdGraphText.node("nested_circuit") : title,
            viewportCenter()
        ));
    }
    /**
     * Non-node selections such as wires are ignored; a node is returned only when exactly one node
     * is among them.
     */
    private Optional<AbstractNodeModel> selectedNode() {
        List<AbstractNodeModel> nodes = getSelected().stream()
            .filter(AbstractNodeModel.class::isInstance)
            .map(AbstractNodeModel.class::cast)
            .toList();
        return nodes.size() == 1 ? Optional.of(nodes.getFirst()) : Optional.empty();
    }

    /**
     * Does nothing outside a ModularUI. The dialog goes on the root element at the mouse position
     * converted to root-local layout offsets, so it opens at the menu click.
     */
    private void openRenameDialog(AbstractNodeModel node, float mouseX, float mouseY) {
        var modularUI = getModularUI();
        if (modularUI == null) {
            return;
        }
        var dialog = renameDialog(node, () -> {});
        var layoutOffset = modularUI.ui.rootElement.worldToLocalLayoutOffset(new Vector2f(mouseX, mouseY));
        dialog.layout(layout -> {
            layout.left(layoutOffset.x);
            layout.top(layoutOffset.y);
        });
        modularUI.ui.rootElement.addChild(dialog);
    }

    /**
     * The dialog is absolutely positioned and dragged by its header. The field starts with the
     * node's current name if that name validates, else it starts empty. Both the close button and
     * a successful confirm run closeHook and remove the dialog.
     */
    private UIElement renameDialog(AbstractNodeModel node, Runnable closeHook) {
        var dialog = new UIElement()
            .setId("circuit_ldgraph_rename_node_dialog")
            .layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.width(160);
                layout.height(60);
                layout.paddingAll(5);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(4);
            })
            .style(style -> {
                style.backgroundTexture(Sprites.BORDER1_RT1);
                style.overflowVisible(true);
            })
            .stopInteractionEventsPropagation();
        var header = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.height(12);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
        var title = label(CircuitLdGraphText.ld("rename.title"), Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1);
            layout.height(12);
        });
        var close = iconButton(Icons.CLOSE);
        close.layout(layout -> {
            layout.width(14);
            layout.height(12);
        });
        close.setOnClick(event -> {
            closeHook.run();
            dialog.removeSelf();
        });
        header.addChildren(title, close);
        WindowDragHelper.setDragMove(header, dialog, null, null);
        var field = new TextField();
        field.setText(validName(node.getName()).orElse(""), false);
        field.layout(layout -> {
            layout.widthPercent(100);
            layout.height(16);
            layout.paddingHorizontal(2);
        });
        var confirm = textButton(CircuitLdGraphText.ld("rename.ok"));
        confirm.layout(layout -> {
            layout.widthPercent(100);
            layout.height(14);
        });
        // On an invalid or taken name, the error replaces the title text and the dialog stays
        // open; only a valid, unused name dispatches the undoable rename.
        confirm.setOnClick(event -> {
            var maybeName = validName(field.getText());
            if (maybeName.isEmpty()) {
                title.setText(CircuitLdGraphText.ld("rename.invalid_name"));
                return;
            }
            var name = maybeName.get();
            if (isNameAlreadyUsed(node, name)) {
                title.setText(CircuitLdGraphText.ld("rename.name_used"));
                return;
            }
            dispatchCommand(new RenameNodeCommand(node, name));
            closeHook.run();
            dialog.removeSelf();
        });
        dialog.addChildren(header, field, confirm);
        return dialog;
    }

    /**
     * Public port nodes and other nodes form separate name spaces, so only nodes of the same kind
     * as target are compared. Target itself is skipped, so keeping its current name is accepted.
     * Stored names that fail validation never clash, and with no graph loaded nothing counts as
     * used.
     */
    private boolean isNameAlreadyUsed(AbstractNodeModel target, String name) {
        if (getGraph() == null) {
            return false;
        }
        boolean publicPort = isPublicPortNode(target);
        for (var model : getGraph().graphModel.getNodeModels()) {
            if (model == null || model == target || isPublicPortNode(model) != publicPort) {
                continue;
            }
            if (validName(model.getName()).filter(name::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPublicPortNode(AbstractNodeModel node) {
        return node instanceof ICustomNodeModel custom
            && (custom.getNode() instanceof PublicInputLdNode || custom.getNode() instanceof PublicOutputLdNode);
    }

    /**
     * Maps the IllegalArgumentException from requireName to an empty Optional; on success, callers
     * use the value requireName returns rather than the raw input.
     */
    private static Optional<String> validName(String name) {
        try {
            return Optional.of(CimulinkNames.requireName(name, "LDGraph node"));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Label label(Component text, Horizontal align) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> style.adaptiveWidth(false)
            .adaptiveHeight(false)
            .textColor(-1)
            .textShadow(false)
            .fontSize(8)
            .textWrap(TextWrap.HOVER_ROLL)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    private static Button iconButton(IGuiTexture icon) {
        var button = new Button();
        button.noText();
        button.addPreIcon(icon);
        return button;
    }

    private static Button textButton(Component text) {
        var button = new Button();
        button.setText(text);
        button.textStyle(style -> style.textColor(-1)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER));
        return button;
    }

    /**
     * Divides the content size by the zoom scale to get graph units, with the scale clamped to at
     * least 0.0001 so it can never divide by zero. Example: offset (10, 20), content 400 by 300
     * and scale 2 give (10 + 400/4, 20 + 300/4) = (110, 95).
     */
    private Vector2f viewportCenter() {
        float width = graphView.getContentWidth();
        float height = graphView.getContentHeight();
        float scale = Math.max(0.0001f, graphView.getScale());
        return new Vector2f(
            graphView.getOffsetX() + width / (2 * scale),
            graphView.getOffsetY() + height / (2 * scale)
        );
    }

    private static final class RenameNodeCommand extends UndoableGraphCommand {
        private static final Component NAME = CircuitLdGraphText.ld("command.rename_node");
        private final AbstractNodeModel node;
        private final String name;

        private RenameNodeCommand(AbstractNodeModel node, String name) {
            this.node = node;
            this.name = name;
        }

        @Override
        public void execute() {
            // Looks the node up by uid in the command's graph model rather than using the captured
            // reference, so the rename hits whatever model now holds that uid. If none does, or it
            // is not a node, nothing changes.
            if (graphModel.getModel(node.getUid()) instanceof AbstractNodeModel current) {
                current.setName(name);
                current.setTitle(nodeTitle(current, name));
            }
        }

        @Override
        public Component getCommandName() {
            return NAME;
        }

        /**
         * Public input and output nodes get a title built from their signal type and the name; any
         * other node shows the name as literal text.
         */
        private static Component nodeTitle(AbstractNodeModel node, String name) {
            if (node instanceof ICustomNodeModel custom) {
                if (custom.getNode() instanceof PublicInputLdNode input) {
                    return CircuitLdGraphTypes.signalTitle(input.signalType(), name);
                }
                if (custom.getNode() instanceof PublicOutputLdNode output) {
                    return CircuitLdGraphTypes.signalTitle(output.signalType(), name);
                }
            }
            return Component.literal(name);
        }
    }

    private static final class CreateNestedCircuitNodeCommand extends UndoableGraphCommand {
        private static final Component NAME = CircuitLdGraphText.ld("command.import_nested_circuit");
        private final CircuitDefinition definition;
        private final GraphLayout layout;
        private final Component title;
        private final Vector2f position;

        private CreateNestedCircuitNodeCommand(CircuitDefinition definition, GraphLayout layout, Component title, Vector2f position) {
            this.definition = definition == null ? CircuitDefinition.empty() : definition;
            this.layout = layout == null ? GraphLayout.empty() : layout;
            this.title = title == null ? CircuitLdGraphText.node("nested_circuit") : title;
            // Copied so later changes to the caller's vector do not move the node; execute copies
            // it again for each node it creates.
            this.position = position == null ? new Vector2f() : new Vector2f(position);
        }

        @Override
        public void execute() {
            // Only a circuit graph model can hold the nested node; with any other model the
            // command does nothing.
            if (!(graphModel instanceof CircuitLdGraphModel circuitModel)) {
                return;
            }
            var node = circuitModel.createNodeModel(new NestedCircuitLdNode(), new Vector2f(position));
            // The sanitized, unique form of the title becomes the node name, while the unchanged
            // title is kept for display. defineNode runs last, after the definition and layout are
            // attached.
            node.setName(uniqueName(circuitModel, sanitizedBaseName(title.getString())));
            node.setTitle(title);
            NestedCircuitLdNode.setDefinition(node, definition);
            NestedCircuitLdNode.setLayout(node, layout);
            node.defineNode();
        }

        @Override
        public Component getCommandName() {
            return NAME;
        }

        /**
         * Appends 1, 2, ... directly to the base until no node uses the name, checking every node
         * kind. With 'adder' and 'adder1' present, the result is 'adder2'. A base that fails
         * validation becomes 'nested'.
         */
        private static String uniqueName(CircuitLdGraphModel model, String baseName) {
            String base = validName(baseName).orElse("nested");
            String candidate = base;
            int sequence = 1;
            while (isUsed(model, candidate)) {
                candidate = base + sequence++;
            }
            return candidate;
        }

        private static boolean isUsed(CircuitLdGraphModel model, String name) {
            for (var node : model.getNodeModels()) {
                if (node != null && validName(node.getName()).filter(name::equals).isPresent()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null or blank input becomes 'nested'. Otherwise each character of the trimmed text
         * outside letters, digits and _ @ $ . : - becomes '_'. A result not starting with a
         * letter, '_', '@' or '$' gets a 'nested_' prefix. Example: '4-bit Adder' gives
         * '4-bit_Adder', then 'nested_4-bit_Adder'.
         */
        private static String sanitizedBaseName(String name) {
            String source = name == null || name.isBlank() ? "nested" : name.trim();
            String sanitized = source.replaceAll("[^A-Za-z0-9_@$.:-]", "_");
            if (sanitized.isBlank()) {
                return "nested";
            }
            char first = sanitized.charAt(0);
            if (!Character.isLetter(first) && first != '_' && first != '@' && first != '$') {
                sanitized = "nested_" + sanitized;
            }
            return sanitized;
        }
    }
}
