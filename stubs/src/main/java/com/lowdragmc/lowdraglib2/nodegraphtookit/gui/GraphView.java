// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.HistoryStack;
import com.lowdragmc.lowdraglib2.gui.ui.utils.IHistoryStack;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.UndoableGraphCommand;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibrary;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeOption;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * Shows a graph: one element per node and wire of its model, kept in step on every tick and after
 * each command. It keeps the selection, a clipboard and the command history; commands run through
 * dispatchCommand. Right-clicking opens the menu from createMenu. Nothing is drawn.
 */
public class GraphView extends UIElement {
    /** The pannable, zoomable area the graph is shown in. */
    public static class Viewport extends UIElement {
        private float scale = 1;
        private float offsetX;
        private float offsetY;

        public float getScale() {
            return scale;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setTransform(float offsetX, float offsetY, float scale) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = Math.max(0.0001f, scale);
        }

        /** Shows the rectangle (graph space) fitted into the viewport, no larger than maxScale. */
        public void fit(float x, float y, float width, float height, float maxScale) {
            float scaleX = width <= 0 ? maxScale : getContentWidth() / width;
            float scaleY = height <= 0 ? maxScale : getContentHeight() / height;
            float fitted = Math.min(maxScale, Math.min(scaleX, scaleY));
            setTransform(x, y, fitted <= 0 ? maxScale : fitted);
        }
    }

    /** The element graph elements live in: graph space, seen through the viewport's transform. */
    public class ContentViewContainer extends UIElement {
        @Override
        public Vector2f worldToLocal(Vector2f world) {
            return new Vector2f((world.x - graphView.getContentX()) / graphView.getScale() + graphView.getOffsetX(),
                    (world.y - graphView.getContentY()) / graphView.getScale() + graphView.getOffsetY());
        }

        @Override
        public Vector2f localToWorld(Vector2f local) {
            return new Vector2f((local.x - graphView.getOffsetX()) * graphView.getScale() + graphView.getContentX(),
                    (local.y - graphView.getOffsetY()) * graphView.getScale() + graphView.getContentY());
        }

        /** A mouse position as a graph-space point. */
        public Vector2f getLocalMouse(float mouseX, float mouseY) {
            return worldToLocal(new Vector2f(mouseX, mouseY));
        }
    }

    public final UIElement header = new UIElement();
    public final Viewport graphView = new Viewport();
    public final UIElement canvas = new UIElement();
    public final ItemLibrary itemLibrary;
    private final ContentViewContainer contentViewContainer = new ContentViewContainer();
    private final UIElement panelLayer = new UIElement();
    private final Map<GraphElementModel, GraphElement<?>> elements = new LinkedHashMap<>();
    private final List<GraphElementModel> selected = new ArrayList<>();
    private final List<AbstractNodeModel> clipboard = new ArrayList<>();
    private final HistoryStack historyStack = new HistoryStack();
    private Graph graph;

    public GraphView() {
        graphView.addChild(contentViewContainer);
        canvas.addChild(graphView);
        itemLibrary = new ItemLibrary(this);
        itemLibrary.hide();
        canvas.addChild(itemLibrary);
        addChildren(header, canvas, panelLayer);
        addEventListener("validateCommand", this::onValidateCommand);
        addEventListener("executeCommand", this::onExecuteCommand);
        addEventListener("mouseDown", event -> {
            if (event.button == 1) {
                openMenu(event.x, event.y);
            }
        });
        initHeaders();
        initPanels();
    }

    protected void initHeaders() {
    }

    protected void initPanels() {
    }

    public UIElement getPanelLayer() {
        return panelLayer;
    }

    public ContentViewContainer getContentViewContainer() {
        return contentViewContainer;
    }

    public IHistoryStack getHistoryStack() {
        return historyStack;
    }

    @Nullable
    public Graph getGraph() {
        return graph;
    }

    /** Shows a graph (null shows none): elements for all its nodes and wires; history starts over. */
    public GraphView loadGraph(@Nullable Graph graph) {
        for (GraphElement<?> element : List.copyOf(elements.values())) {
            removeElement(element);
        }
        elements.clear();
        selected.clear();
        historyStack.clear();
        this.graph = graph;
        syncElements();
        return this;
    }

    /** Adds elements for models that have none and removes those whose model is gone. */
    protected void syncElements() {
        if (graph == null) {
            return;
        }
        var model = graph.graphModel;
        var present = new ArrayList<GraphElementModel>(model.getNodeModels());
        present.addAll(model.getWireModels());
        for (GraphElementModel gone : new ArrayList<>(elements.keySet())) {
            if (!present.contains(gone)) {
                removeElement(elements.get(gone));
                selected.remove(gone);
            }
        }
        for (AbstractNodeModel node : model.getNodeModels()) {
            if (!elements.containsKey(node)) {
                createNodeUI(node);
            }
        }
        for (WireModel wire : model.getWireModels()) {
            if (!elements.containsKey(wire)) {
                createWireUI(wire);
            }
        }
    }

    protected boolean createNodeUI(@Nullable AbstractNodeModel node) {
        if (node == null) {
            return false;
        }
        GraphElement<?> element = node.createElementUI();
        if (element != null && addElement(element)) {
            element.doCompleteUpdate();
            return true;
        }
        return false;
    }

    protected boolean createWireUI(@Nullable WireModel wire) {
        if (wire == null) {
            return false;
        }
        if (getModelElement(wire) != null) {
            return true;
        }
        GraphElement<?> element = wire.createElementUI();
        if (element != null && addElement(element)) {
            element.doCompleteUpdate();
            return true;
        }
        return false;
    }

    /** Puts an element in the graph area; false when its model already has one. */
    public boolean addElement(GraphElement<?> element) {
        if (element == null || elements.containsKey(element.getModel())) {
            return false;
        }
        elements.put(element.getModel(), element);
        contentViewContainer.addChild(element);
        element.setGraphView(this);
        return true;
    }

    public void removeElement(UIElement element) {
        if (element instanceof GraphElement<?> graphElement && elements.get(graphElement.getModel()) == graphElement) {
            elements.remove(graphElement.getModel());
        }
        if (element != null) {
            element.removeSelf();
        }
    }

    /** The element showing the model (nodes, wires, and ports inside node elements), or null. */
    @Nullable
    public GraphElement<?> getModelElement(@Nullable GraphElementModel model) {
        if (model == null) {
            return null;
        }
        var element = elements.get(model);
        if (element != null) {
            return element;
        }
        return contentViewContainer.selfAndAllChildren()
                .filter(child -> child instanceof GraphElement<?> graphElement && graphElement.getModel() == model)
                .map(child -> (GraphElement<?>) child)
                .findFirst()
                .orElse(null);
    }

    public List<GraphElement<?>> getGraphElements() {
        return List.copyOf(elements.values());
    }

    /** Each shown model with its element. */
    public Map<GraphElementModel, GraphElement<?>> getModelElements() {
        return java.util.Collections.unmodifiableMap(elements);
    }

    // ---- selection ----

    public List<GraphElementModel> getSelected() {
        return List.copyOf(selected);
    }

    public void select(GraphElementModel model, boolean additive) {
        if (!additive) {
            clearSelection();
        }
        if (model != null && model.isSelectable() && !selected.contains(model)) {
            selected.add(model);
            var element = elements.get(model);
            if (element != null) {
                element.setSelected(true);
            }
        }
    }

    public void clearSelection() {
        for (GraphElementModel model : selected) {
            var element = elements.get(model);
            if (element != null) {
                element.setSelected(false);
            }
        }
        selected.clear();
    }

    // ---- commands ----

    /** Runs a command on this view's graph and records it in the history. */
    public void dispatchCommand(UndoableGraphCommand command) {
        if (command == null || graph == null) {
            return;
        }
        command.setContext(this, graph.graphModel);
        command.execute();
        historyStack.pushHistory(new IHistoryStack.HistoryItem(command.getCommandName().getString(),
                () -> {
                    command.undo();
                    syncElements();
                },
                () -> {
                    command.execute();
                    syncElements();
                }));
        syncElements();
    }

    /** Runs a change of the graph as a command named by the text. */
    public void dispatchChange(String name, Runnable change) {
        dispatchCommand(new UndoableGraphCommand() {
            @Override
            public void execute() {
                change.run();
            }

            @Override
            public net.minecraft.network.chat.Component getCommandName() {
                return net.minecraft.network.chat.Component.literal(name);
            }
        });
    }

    public void deleteSelectedElements() {
        deleteSelectedElements(model -> true);
    }

    /** Deletes the selected, deletable elements the filter accepts. */
    public void deleteSelectedElements(java.util.function.Predicate<GraphElementModel> filter) {
        if (graph == null) {
            return;
        }
        var doomed = selected.stream().filter(GraphElementModel::isDeletable).filter(filter).toList();
        if (!doomed.isEmpty()) {
            dispatchChange("Delete", () -> graph.graphModel.deleteElements(doomed));
        }
        clearSelection();
    }

    public void copySelectedElements() {
        clipboard.clear();
        selected.stream()
                .filter(AbstractNodeModel.class::isInstance)
                .map(AbstractNodeModel.class::cast)
                .forEach(clipboard::add);
    }

    public void cutSelectedElements() {
        copySelectedElements();
        deleteSelectedElements();
    }

    public void pasteElements(Vector2f offset) {
        var nodes = List.copyOf(clipboard);
        if (graph != null && !nodes.isEmpty()) {
            dispatchChange("Paste", () -> nodes.forEach(node -> duplicateNode(node, offset)));
        }
    }

    public void duplicateSelectedElements() {
        copySelectedElements();
        pasteElements(new Vector2f(20, 20));
    }

    /** Copies a user node: a new node of the same class with the same option values, moved by the offset. */
    protected void duplicateNode(AbstractNodeModel source, Vector2f offset) {
        if (!(source instanceof ICustomNodeModel custom) || custom.getNode() == null || graph == null) {
            return;
        }
        Node copy;
        try {
            copy = custom.getNode().getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return;
        }
        var position = source.getPosition().add(offset);
        NodeModel created = graph.graphModel.createNodeModel(copy, position);
        if (source instanceof NodeModel sourceModel) {
            for (NodeOption option : sourceModel.getNodeOptions()) {
                created.getNodeOptions().stream()
                        .filter(target -> target.getId().equals(option.getId()))
                        .findFirst()
                        .ifPresent(target -> {
                            target.getPortModel().createEmbeddedValueIfNeeded();
                            if (target.getPortModel().getEmbeddedValue() != null) {
                                target.getPortModel().getEmbeddedValue().setValue(option.getValue());
                            }
                        });
            }
            created.defineNode();
        }
        created.setName(source.getName());
        created.setTitle(source.getTitle());
    }

    /** Fits the view to the selected nodes, or to all nodes when none are selected. */
    public void fitGraphChildren() {
        if (graph == null) {
            return;
        }
        Collection<? extends GraphElementModel> targets = selected.isEmpty() ? graph.graphModel.getNodeModels() : selected;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (GraphElementModel model : targets) {
            if (model instanceof AbstractNodeModel node) {
                var position = node.getPosition();
                minX = Math.min(minX, position.x);
                minY = Math.min(minY, position.y);
                maxX = Math.max(maxX, position.x);
                maxY = Math.max(maxY, position.y);
            }
        }
        if (minX <= maxX) {
            graphView.fit(minX, minY, maxX - minX, maxY - minY, 1f);
        }
    }

    // ---- menu and keyboard commands ----

    /** The context menu for a right-click at the position. */
    protected TreeBuilder.Menu createMenu(float mouseX, float mouseY) {
        return TreeBuilder.Menu.start();
    }

    /** Opens the menu from createMenu at the position, on the UI's root element. */
    public void openMenu(float mouseX, float mouseY) {
        var builder = createMenu(mouseX, mouseY);
        var modularUI = getModularUI();
        if (builder == null || builder.isEmpty()) {
            return;
        }
        var menu = new Menu<>(builder.build(), TreeBuilder.Menu::uiProvider)
                .setHoverTextureProvider(TreeBuilder.Menu::hoverTextureProvider)
                .setOnNodeClicked(TreeBuilder.Menu::handle);
        UIElement root = modularUI != null ? modularUI.ui.rootElement : this;
        var offset = root.worldToLocalLayoutOffset(new Vector2f(mouseX, mouseY));
        menu.layout(layout -> layout.left(offset.x).top(offset.y));
        root.addChild(menu);
    }

    /** Claims the keyboard commands the view handles. */
    protected void onValidateCommand(UIEvent event) {
        if (isViewCommand(event.command)) {
            event.stopPropagation();
        }
    }

    /** Runs a keyboard command: delete, copy, cut, paste, duplicate, undo, redo. */
    protected void onExecuteCommand(UIEvent event) {
        if (event.command == null) {
            return;
        }
        switch (event.command) {
            case "delete" -> deleteSelectedElements();
            case "copy" -> copySelectedElements();
            case "cut" -> cutSelectedElements();
            case "paste" -> pasteElements(new Vector2f(20, 20));
            case "duplicate" -> duplicateSelectedElements();
            case "undo" -> {
                historyStack.undo();
                syncElements();
            }
            case "redo" -> {
                historyStack.redo();
                syncElements();
            }
            default -> {
                return;
            }
        }
        event.stopPropagation();
    }

    private static boolean isViewCommand(String command) {
        return command != null && List.of("delete", "copy", "cut", "paste", "duplicate", "undo", "redo").contains(command);
    }

    @Override
    public void screenTick() {
        syncElements();
    }
}
