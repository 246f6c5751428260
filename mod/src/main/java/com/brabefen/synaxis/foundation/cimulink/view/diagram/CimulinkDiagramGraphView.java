/*
 * Extends the shared graph view for Cimulink diagrams and circuit layers. Its context menu places
 * oscilloscope nodes, navigates into endpoints or nested subgraphs, opens scope dialogs and
 * deletes wires or scope nodes. Navigation and hover changes go out through the NavigationActions
 * and HoverActions callbacks, which fall back to no-op implementations, so callers never have to
 * set them. Each screen tick it looks for a hovered wire and reports only changes. Scope dialogs
 * are absolute-positioned panels added to the ModularUI root at the click point; each has a
 * draggable header, a four-row readout refreshed every tick from a snapshot supplier, and a trace
 * element.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisGraphView;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

public final class CimulinkDiagramGraphView extends SynaxisGraphView {

    private static final float SCOPE_DIALOG_WIDTH = 320;
    /**
     * The 10 covers the 5-unit padding on each side of the dialog, so header, readouts and trace
     * fill the panel exactly: 320 - 2*5 = 310.
     */
    private static final float SCOPE_DIALOG_INNER_WIDTH = SCOPE_DIALOG_WIDTH - 10;
    private static final float SCOPE_TRACE_HEIGHT = 116;
    private static final float VECTOR_SCOPE_DIALOG_WIDTH = 280;
    private static final float VECTOR_SCOPE_DIALOG_INNER_WIDTH = VECTOR_SCOPE_DIALOG_WIDTH - 10;
    private static final float VECTOR_SCOPE_TRACE_HEIGHT = 147;
    private static final int TEXT_COLOR = 0xFFE6EDF7;
    private static final int PANEL_COLOR = 0xFF171A22;
    private static final int FIELD_COLOR = 0xFF2B303B;
    private static final int BORDER_COLOR = 0xFF646A78;

    /**
     * Never null, because the setter replaces null with NOOP; menu leaves can call it without
     * checks.
     */
    private NavigationActions navigationActions = NavigationActions.NOOP;
    private HoverActions hoverActions = HoverActions.NOOP;
    /**
     * The wire found hovered on the last tick, or null if there was none; it is compared by
     * identity so callbacks fire only when the hovered wire changes.
     */
    private WireModel hoveredWire;

    public interface NavigationActions {
        /**
         * Every method has an empty default, so NOOP and implementers need to override only what
         * they use.
         */
        NavigationActions NOOP = new NavigationActions() {};

        default void openEndpoint(EndpointId endpointId) {}

        default void openNested(NodeId nodeId) {}
    }

    public interface HoverActions {
        HoverActions NOOP = new HoverActions() {};

        default void hoverDiagramWire(CimulinkDiagramWireModel wire) {}

        default void hoverCircuitLayerWire(CimulinkCircuitLayerWireModel wire) {}

        default void clearHoverWire() {}
    }

    public void setNavigationActions(NavigationActions navigationActions) {
        this.navigationActions = navigationActions == null ? NavigationActions.NOOP : navigationActions;
    }

    public void setHoverActions(HoverActions hoverActions) {
        this.hoverActions = hoverActions == null ? HoverActions.NOOP : hoverActions;
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // Hover is polled once per tick rather than handled per mouse event, so at most one hover
        // callback fires per tick.
        updateHoveredWire();
    }

    /**
     * True if any selected element is a diagram wire, however many other things are selected;
     * unlike selectedWire it does not require a single selection.
     */
    public boolean hasSelectedLink() {
        return getSelected().stream()
                .anyMatch(CimulinkDiagramWireModel.class::isInstance);
    }

    public void deleteSelectedLink() {
        // Removes only the diagram wires in the selection; nodes and other wire kinds stay.
        deleteSelectedElements(model -> model instanceof CimulinkDiagramWireModel);
    }


    @Override
    protected TreeBuilder.Menu createMenu(float mouseX, float mouseY) {
        var menuBuilder = TreeBuilder.Menu.start();
        menuBuilder.leaf("Add Oscilloscope", () -> addOscilloscope(mouseX, mouseY));
        menuBuilder.leaf("Add Vector Oscilloscope", () -> addVectorOscilloscope(mouseX, mouseY));
        if (!getSelected().isEmpty()) {
            selectedDiagramEndpoint()
                    .ifPresent(endpoint -> menuBuilder.leaf("Open Circuit", () -> navigationActions.openEndpoint(endpoint.endpointId())));
            selectedCircuitLayerNode()
                    .filter(CimulinkCircuitLayerNode::enterable)
                    .ifPresent(node -> menuBuilder.leaf("Open Subgraph", () -> navigationActions.openNested(node.nodeId())));
            selectedOscilloscopeNode()
                    .ifPresent(node -> menuBuilder.leaf("Open Scope", () -> openOscilloscopeDialog(node, mouseX, mouseY)));
            selectedVectorOscilloscopeNode()
                    .ifPresent(node -> menuBuilder.leaf("Open Scope", () -> openVectorOscilloscopeDialog(node, mouseX, mouseY)));
            menuBuilder.leaf("Frame Selection", this::fitGraphChildren);
            // Delete is offered when at least one selected graph element is deletable; the action
            // then removes only elements that match the same rule.
            if (getSelected().stream().filter(GraphElementModel.class::isInstance).map(GraphElementModel.class::cast).anyMatch(this::deletableFromDiagramMenu)) {
                menuBuilder.leaf("Delete", this::deleteSelectedDiagramElements);
            }
        }
        return menuBuilder;
    }

    private void addOscilloscope(float mouseX, float mouseY) {
        var position = graphPosition(mouseX, mouseY);
        // Only these two graph kinds can create scope nodes; on any other graph the menu entry
        // does nothing.
        if (getGraph() instanceof CimulinkDiagramGraph diagramGraph) {
            diagramGraph.model().createOscilloscopeNode(position);
        } else if (getGraph() instanceof CimulinkCircuitLayerGraph layerGraph) {
            layerGraph.model().createOscilloscopeNode(position);
        }
    }

    private void addVectorOscilloscope(float mouseX, float mouseY) {
        var position = graphPosition(mouseX, mouseY);
        if (getGraph() instanceof CimulinkDiagramGraph diagramGraph) {
            diagramGraph.model().createVectorOscilloscopeNode(position);
        } else if (getGraph() instanceof CimulinkCircuitLayerGraph layerGraph) {
            layerGraph.model().createVectorOscilloscopeNode(position);
        }
    }

    private Vector2f graphPosition(float mouseX, float mouseY) {
        // Converts view-local mouse coordinates to world space and then into the content
        // container's local space, so the new node lands under the cursor however the content
        // container is transformed.
        return getContentViewContainer().worldToLocal(localToWorld(new Vector2f(mouseX, mouseY)));
    }

    private boolean deletableFromDiagramMenu(GraphElementModel model) {
        // Diagram wires, oscilloscope wires and telemetry scope nodes are the deletable kinds
        // here; no other selected element makes Delete appear.
        return model instanceof CimulinkDiagramWireModel
                || model instanceof CimulinkOscilloscopeWireModel
                || telemetryScopeNode(model).isPresent();
    }

    private void deleteSelectedDiagramElements() {
        // This predicate has to match deletableFromDiagramMenu; if it did not, Delete could appear
        // yet remove nothing, or remove elements that did not qualify.
        deleteSelectedElements(model ->
                model instanceof CimulinkDiagramWireModel
                        || model instanceof CimulinkOscilloscopeWireModel
                        || telemetryScopeNode(model).isPresent());
    }

    private Optional<CimulinkDiagramEndpointNode> selectedDiagramEndpoint() {
        // Unwraps the custom node of the single selected node model and narrows it to a diagram
        // endpoint. The result is empty when zero or several nodes are selected, or when the node
        // is of another kind.
        return selectedNode()
                .filter(ICustomNodeModel.class::isInstance)
                .map(ICustomNodeModel.class::cast)
                .map(ICustomNodeModel::getNode)
                .filter(CimulinkDiagramEndpointNode.class::isInstance)
                .map(CimulinkDiagramEndpointNode.class::cast);
    }

    private Optional<CimulinkCircuitLayerNode> selectedCircuitLayerNode() {
        // The unwrapping and type check are delegated to the layer graph model's static helper.
        return selectedNode().flatMap(CimulinkCircuitLayerGraphModel::layerNode);
    }

    private Optional<CimulinkOscilloscopeNode> selectedOscilloscopeNode() {
        return selectedNode().flatMap(this::oscilloscopeNode);
    }

    private Optional<CimulinkVectorOscilloscopeNode> selectedVectorOscilloscopeNode() {
        return selectedNode().flatMap(this::vectorOscilloscopeNode);
    }

    private void openOscilloscopeDialog(CimulinkOscilloscopeNode scopeNode, float mouseX, float mouseY) {
        var modularUI = getModularUI();
        // Without a ModularUI there is no root element to host the dialog, so the action is
        // dropped.
        if (modularUI == null || scopeNode == null) {
            return;
        }
        var dialog = oscilloscopeDialog(scopeNode);
        // The mouse position is converted into the root's layout offset, so the absolutely
        // positioned dialog opens with its top-left corner at the click point.
        var layoutOffset = modularUI.ui.rootElement.worldToLocalLayoutOffset(new Vector2f(mouseX, mouseY));
        dialog.layout(layout -> {
            layout.left(layoutOffset.x);
            layout.top(layoutOffset.y);
        });
        // The dialog is attached to the root, not to this view, which matches the root-relative
        // offset computed above.
        modularUI.ui.rootElement.addChild(dialog);
    }

    private UIElement oscilloscopeDialog(CimulinkOscilloscopeNode scopeNode) {
        var dialog = new UIElement()
                .setId("cimulink_diagram_scope_dialog")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.width(SCOPE_DIALOG_WIDTH);
                    layout.paddingAll(5);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(4);
                }).style(style -> {
                    style.backgroundTexture(panelBackground(PANEL_COLOR));
                    style.overflowVisible(true);
                }).stopInteractionEventsPropagation();

        var header = new UIElement().layout(layout -> {
            layout.width(SCOPE_DIALOG_INNER_WIDTH);
            layout.height(14);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
        // The title comes from the node's channel type display name followed by " Oscilloscope".
        var title = label(Component.literal(scopeNode.channelType().displayName().getString() + " Oscilloscope"), Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1);
            layout.height(14);
        });
        var close = iconButton(Icons.CLOSE);
        close.layout(layout -> {
            layout.width(14);
            layout.height(12);
            layout.justifyContent(AlignContent.STRETCH);
        });
        // Closing only removes the dialog element; the scope node and its data are untouched.
        close.setOnClick(event -> dialog.removeSelf());
        header.addChildren(title, close);
        // Dragging the header moves the whole dialog.
        WindowDragHelper.setDragMove(header, dialog, null, null);

        // A method reference rather than a list, so the trace reads fresh snapshots each time it
        // draws instead of a copy taken now.
        var trace = new CimulinkOscilloscopeTraceElement(scopeNode::channelSnapshots, true);
        trace.layout(layout -> {
            layout.width(SCOPE_DIALOG_INNER_WIDTH);
            layout.height(SCOPE_TRACE_HEIGHT);
        });
        // Children stack top to bottom in the column: header, readouts, trace. Total height is 14
        // + 4 + 48 + 4 + 116 + 10 padding = 196.
        dialog.addChildren(header, scopeReadouts(scopeNode::channelSnapshots), trace);
        return dialog;
    }

    /**
     * Same flow as openOscilloscopeDialog: skip when there is no UI, then place the dialog at the
     * click point on the root.
     */
    private void openVectorOscilloscopeDialog(CimulinkVectorOscilloscopeNode scopeNode, float mouseX, float mouseY) {
        var modularUI = getModularUI();
        if (modularUI == null || scopeNode == null) {
            return;
        }
        var dialog = vectorOscilloscopeDialog(scopeNode);
        var layoutOffset = modularUI.ui.rootElement.worldToLocalLayoutOffset(new Vector2f(mouseX, mouseY));
        dialog.layout(layout -> {
            layout.left(layoutOffset.x);
            layout.top(layoutOffset.y);
        });
        modularUI.ui.rootElement.addChild(dialog);
    }

    /**
     * Mirrors oscilloscopeDialog, with a narrower panel, a fixed title and a taller trace that is
     * given the node itself rather than a supplier.
     */
    private UIElement vectorOscilloscopeDialog(CimulinkVectorOscilloscopeNode scopeNode) {
        var dialog = new UIElement()
                .setId("cimulink_diagram_vector_scope_dialog")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.width(VECTOR_SCOPE_DIALOG_WIDTH);
                    layout.paddingAll(5);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(4);
                }).style(style -> {
                    style.backgroundTexture(panelBackground(PANEL_COLOR));
                    style.overflowVisible(true);
                }).stopInteractionEventsPropagation();

        var header = new UIElement().layout(layout -> {
            layout.width(VECTOR_SCOPE_DIALOG_INNER_WIDTH);
            layout.height(14);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
        var title = label(Component.literal("Vector Oscilloscope"), Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1);
            layout.height(14);
        });
        var close = iconButton(Icons.CLOSE);
        close.layout(layout -> {
            layout.width(14);
            layout.height(12);
            layout.justifyContent(AlignContent.STRETCH);
        });
        close.setOnClick(event -> dialog.removeSelf());
        header.addChildren(title, close);
        WindowDragHelper.setDragMove(header, dialog, null, null);

        var trace = new CimulinkVectorScopeTraceElement(scopeNode, true);
        trace.layout(layout -> {
            layout.width(VECTOR_SCOPE_DIALOG_INNER_WIDTH);
            layout.height(VECTOR_SCOPE_TRACE_HEIGHT);
        });
        // The width is passed explicitly, because the one-argument overload would use the wider
        // scalar-scope width.
        dialog.addChildren(header, scopeReadouts(scopeNode::channelSnapshots, VECTOR_SCOPE_DIALOG_INNER_WIDTH), trace);
        return dialog;
    }

    private UIElement scopeReadouts(Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> snapshots) {
        return scopeReadouts(snapshots, SCOPE_DIALOG_INNER_WIDTH);
    }

    /**
     * Builds four fixed channel rows. Labels are kept in arrays indexed by channel, so the
     * anonymous container's screenTick can rewrite their text every tick from the supplier while
     * the dialog is in the tree.
     */
    private UIElement scopeReadouts(Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> snapshots, float width) {
        var names = new Label[4];
        var values = new Label[4];
        var rows = new UIElement() {
            @Override
            public void screenTick() {
                super.screenTick();
                updateScopeReadouts(names, values, snapshots.get());
            }
        };
        rows.layout(layout -> {
            layout.width(width);
            // Four rows of 11 plus three 1-unit gaps take 47, which fits in the 48 height.
            layout.height(48);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1);
        });
        for (int index = 0; index < 4; index++) {
            // An effectively final copy of the loop index, for capture by the layout and style
            // lambdas.
            int channel = index;
            var row = new UIElement().layout(layout -> {
                layout.width(width);
                layout.height(11);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(2);
            });
            var swatch = new UIElement().layout(layout -> {
                layout.width(6);
                layout.height(6);
            }).style(style -> style.backgroundTexture(SDFRectTexture.of(CimulinkDiagramClientModel.channelColor(channel)).setRadius(1)));
            names[channel] = label(Component.empty(), Horizontal.LEFT);
            names[channel].layout(layout -> {
                // With the fixed 190 name width, the value label flexes into the rest: for a 310
                // row, 310 - 6 swatch - 190 - 2*2 gaps = 110.
                layout.width(190);
                layout.height(11);
            });
            values[channel] = valueLabel();
            values[channel].layout(layout -> {
                layout.flex(1);
                layout.height(11);
            });
            row.addChildren(swatch, names[channel], values[channel]);
            rows.addChild(row);
        }
        // Filled once at build time, so the rows show text before the first tick.
        updateScopeReadouts(names, values, snapshots.get());
        return rows;
    }

    /**
     * For each channel 0-3 it takes the first snapshot with that index. A null list or a missing
     * channel shows a placeholder, for example channel 2 shows "CH3" and "...". Snapshots with an
     * index outside 0-3, and later duplicates of an index, are ignored.
     */
    private static void updateScopeReadouts(Label[] names, Label[] values, List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> snapshots) {
        var safe = snapshots == null ? List.<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>of() : snapshots;
        for (int index = 0; index < 4; index++) {
            int channel = index;
            var snapshot = safe.stream()
                    .filter(candidate -> candidate.index() == channel)
                    .findFirst()
                    .orElseGet(() -> new CimulinkDiagramClientModel.OscilloscopeChannelSnapshot(
                            channel,
                            "CH" + (channel + 1),
                            "...",
                            CimulinkDiagramClientModel.channelColor(channel),
                            List.of()));
            names[channel].setText(Component.literal(snapshot.label()));
            values[channel].setText(Component.literal(snapshot.preview()));
        }
    }

    /**
     * Takes Object so it can serve as a flatMap target for any selected element; it yields a value
     * only for a custom node model wrapping an oscilloscope node.
     */
    private Optional<CimulinkOscilloscopeNode> oscilloscopeNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom
                && custom.getNode() instanceof CimulinkOscilloscopeNode scopeNode) {
            return Optional.of(scopeNode);
        }
        return Optional.empty();
    }

    private Optional<CimulinkVectorOscilloscopeNode> vectorOscilloscopeNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom
                && custom.getNode() instanceof CimulinkVectorOscilloscopeNode scopeNode) {
            return Optional.of(scopeNode);
        }
        return Optional.empty();
    }

    /**
     * Used by both delete rules, which is what makes telemetry scope nodes deletable from the
     * menu.
     */
    private Optional<CimulinkTelemetryScopeNode> telemetryScopeNode(Object nodeModel) {
        if (nodeModel instanceof ICustomNodeModel custom
                && custom.getNode() instanceof CimulinkTelemetryScopeNode scopeNode) {
            return Optional.of(scopeNode);
        }
        return Optional.empty();
    }

    /**
     * A single selected diagram wire takes precedence; otherwise it falls back to the wire
     * recorded as hovered on the last tick.
     */
    private Optional<CimulinkDiagramWireModel> selectedOrHoveredDiagramWire() {
        var selected = selectedWire(CimulinkDiagramWireModel.class);
        if (selected.isPresent()) {
            return selected;
        }
        return hoveredWire instanceof CimulinkDiagramWireModel diagramWire ? Optional.of(diagramWire) : Optional.empty();
    }

    /**
     * Same precedence as the diagram variant, for circuit-layer wires.
     */
    private Optional<CimulinkCircuitLayerWireModel> selectedOrHoveredCircuitLayerWire() {
        var selected = selectedWire(CimulinkCircuitLayerWireModel.class);
        if (selected.isPresent()) {
            return selected;
        }
        return hoveredWire instanceof CimulinkCircuitLayerWireModel layerWire ? Optional.of(layerWire) : Optional.empty();
    }

    /**
     * Empty when none, or more than one, of the given wire type is selected, so the result is
     * always a single unambiguous wire.
     */
    private <T extends WireModel> Optional<T> selectedWire(Class<T> type) {
        var wires = getSelected().stream()
                .filter(type::isInstance)
                .map(type::cast)
                .toList();
        return wires.size() == 1 ? Optional.of(wires.getFirst()) : Optional.empty();
    }

    /**
     * Only node models are counted, so selected wires don't break the one-node rule.
     */
    private Optional<AbstractNodeModel> selectedNode() {
        var nodes = getSelected().stream()
                .filter(AbstractNodeModel.class::isInstance)
                .map(AbstractNodeModel.class::cast)
                .toList();
        return nodes.size() == 1 ? Optional.of(nodes.getFirst()) : Optional.empty();
    }

    /**
     * On a change, exactly one callback fires: the diagram-wire hover, the layer-wire hover, or
     * clear. Clear also fires when the newly hovered wire is some other WireModel type, and it
     * does not fire again while that wire stays hovered.
     */
    private void updateHoveredWire() {
        var next = hoveredWire().orElse(null);
        if (next == hoveredWire) {
            return;
        }
        hoveredWire = next;
        if (next instanceof CimulinkDiagramWireModel diagramWire) {
            hoverActions.hoverDiagramWire(diagramWire);
        } else if (next instanceof CimulinkCircuitLayerWireModel layerWire) {
            hoverActions.hoverCircuitLayerWire(layerWire);
        } else {
            hoverActions.clearHoverWire();
        }
    }

    private Optional<WireModel> hoveredWire() {
        // Returns the first entry in map iteration order whose wire element reports hover, so if
        // several do at once, the map decides which wins.
        return getModelElements()
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey() instanceof WireModel)
                .filter(entry -> entry.getValue() instanceof WireElement wireElement && wireElement.isHover())
                .map(entry -> (WireModel) entry.getKey())
                .findFirst();
    }

    /**
     * Shared text style: fixed size rather than adaptive, font size 8 with no shadow, centred
     * vertically, and the HOVER_ROLL wrap mode for overflowing text.
     */
    private static Label label(Component text, Horizontal align) {
        var label = new Label();
        label.setText(text == null ? Component.empty() : text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * A plain label on a field-coloured bordered panel, so each value reads as a boxed field.
     */
    private static Label valueLabel() {
        var label = label(Component.empty(), Horizontal.LEFT);
        label.style(style -> style
                .backgroundTexture(panelBackground(FIELD_COLOR))
                .overflowVisible(false));
        return label;
    }

    private static Button iconButton(IGuiTexture icon) {
        var button = new Button();
        button.noText();
        button.addPreIcon(icon);
        return button;
    }

    /**
     * A rounded rectangle in the given fill, with radius 2 and a 1-unit border in BORDER_COLOR.
     */
    private static IGuiTexture panelBackground(int fill) {
        return SDFRectTexture.of(fill)
                .setBorderColor(BORDER_COLOR)
                .setRadius(2)
                .setStroke(1);
    }
}
