// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibrary: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The "add node" panel: a head bar with a title, trees of entries and a hint line. Double-clicking
 * an entry decides it: onNodeDecided runs, then the show callback, then the panel hides.
 */
public class ItemLibrary extends UIElement {
    protected final GraphView graphView;
    public final UIElement headBar = new UIElement();
    public final Label title = new Label();
    public final UIElement treeContainer = new UIElement();
    public final TreeList<TreeBuilder.Node<ItemLibraryItem, Void>> nodeTree = new TreeList<>();
    public final TreeList<TreeBuilder.Node<ItemLibraryItem, Void>> constantTree = new TreeList<>();
    public final TreeList<TreeBuilder.Node<ItemLibraryItem, Void>> recommendationTree = new TreeList<>();
    public final Label tailLabel = new Label();
    private Consumer<ItemLibraryItem> onDecided;
    private boolean displayed;

    public ItemLibrary(GraphView graphView) {
        this.graphView = graphView;
        title.setText(Component.empty());
        tailLabel.setText(Component.empty());
        headBar.addChild(title);
        treeContainer.addChildren(recommendationTree, nodeTree, constantTree);
        addChildren(headBar, treeContainer, tailLabel);
        for (var tree : java.util.List.of(nodeTree, constantTree, recommendationTree)) {
            tree.setOnDoubleClickNode(node -> {
                if (node.getKey() != null && node.isLeaf()) {
                    decide(node.getKey());
                }
            });
        }
    }

    public GraphView getGraphView() {
        return graphView;
    }

    /** Shows the panel at the position; the callback gets the decided entry. */
    public void show(float x, float y, Consumer<ItemLibraryItem> onDecided) {
        this.onDecided = onDecided;
        this.displayed = true;
        layout(layout -> layout.left(x).top(y));
        setVisible(true);
        setDisplay(true);
    }

    public void hide() {
        this.displayed = false;
        setVisible(false);
        setDisplay(false);
    }

    @Override
    public boolean isDisplayed() {
        return displayed && super.isDisplayed();
    }

    /** Decides an entry as the user would. */
    public void decide(ItemLibraryItem item) {
        onNodeDecided(item);
        if (onDecided != null) {
            onDecided.accept(item);
        }
        hide();
    }

    /** Creates the node of a decided node entry at the graph view's centre. */
    protected void onNodeDecided(ItemLibraryItem itemLibraryItem) {
        if (itemLibraryItem instanceof NodeModelLibraryItem nodeItem && graphView != null && graphView.getGraph() != null) {
            graphView.dispatchCommand(new com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.NodeCommands.CreateNodeCommand()
                    .onGraph(nodeItem, new org.joml.Vector2f(), null));
        }
    }
}
