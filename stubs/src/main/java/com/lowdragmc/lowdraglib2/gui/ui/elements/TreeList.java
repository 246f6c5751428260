// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A tree of nodes. It keeps the root, the node UI supplier, the selection and its listeners;
 * select and doubleClick act as the user's clicks would.
 */
public class TreeList<N> extends UIElement {
    private N root;
    private boolean flattenRoot;
    private boolean clickToExpand;
    private boolean staticTree;
    private Predicate<N> selectableNodeFilter = node -> true;
    private Function<N, UIElement> nodeUISupplier = node -> new UIElement();
    private Consumer<Set<N>> onSelectedChanged;
    private Consumer<N> onDoubleClickNode;
    private final Set<N> selected = new LinkedHashSet<>();
    private final Set<N> expanded = new LinkedHashSet<>();

    public TreeList() {
    }

    public TreeList<N> setRoot(N root) {
        this.root = root;
        boolean hadSelection = !selected.isEmpty();
        selected.clear();
        expanded.clear();
        rebuild();
        if (hadSelection && onSelectedChanged != null) {
            onSelectedChanged.accept(Collections.unmodifiableSet(selected));
        }
        return this;
    }

    public N getRoot() {
        return root;
    }

    public TreeList<N> setFlattenRoot(boolean flattenRoot) {
        this.flattenRoot = flattenRoot;
        rebuild();
        return this;
    }

    public TreeList<N> setClickToExpand(boolean clickToExpand) {
        this.clickToExpand = clickToExpand;
        return this;
    }

    public TreeList<N> setStaticTree(boolean staticTree) {
        this.staticTree = staticTree;
        return this;
    }

    public boolean isStaticTree() {
        return staticTree;
    }

    public TreeList<N> setSelectableNodeFilter(Predicate<N> filter) {
        this.selectableNodeFilter = filter == null ? node -> true : filter;
        return this;
    }

    public TreeList<N> setNodeUISupplier(Function<N, UIElement> supplier) {
        this.nodeUISupplier = supplier;
        rebuild();
        return this;
    }

    public TreeList<N> setOnSelectedChanged(Consumer<Set<N>> listener) {
        this.onSelectedChanged = listener;
        return this;
    }

    public TreeList<N> setOnDoubleClickNode(Consumer<N> listener) {
        this.onDoubleClickNode = listener;
        return this;
    }

    public Set<N> getSelected() {
        return Collections.unmodifiableSet(selected);
    }

    /** Selects one node as a click would; a node the filter rejects only toggles expansion. */
    public void select(N node) {
        if (clickToExpand && node != null && !children(node).isEmpty()) {
            if (!expanded.remove(node)) {
                expanded.add(node);
            }
            rebuild();
        }
        if (node != null && !selectableNodeFilter.test(node)) {
            return;
        }
        selected.clear();
        if (node != null) {
            selected.add(node);
        }
        if (onSelectedChanged != null) {
            onSelectedChanged.accept(Collections.unmodifiableSet(selected));
        }
    }

    public void doubleClick(N node) {
        if (onDoubleClickNode != null && node != null) {
            onDoubleClickNode.accept(node);
        }
    }

    @SuppressWarnings("unchecked")
    private List<N> children(N node) {
        if (node instanceof ITreeNode<?, ?> treeNode && treeNode.getChildren() != null) {
            return new ArrayList<>((List<N>) treeNode.getChildren());
        }
        return List.of();
    }

    /** Rebuilds the shown node elements: the root (unless flattened) and expanded branches. */
    private void rebuild() {
        clearAllChildren();
        if (root == null) {
            return;
        }
        if (flattenRoot) {
            for (N child : children(root)) {
                addNode(child);
            }
        } else {
            addNode(root);
        }
    }

    private void addNode(N node) {
        UIElement element = nodeUISupplier.apply(node);
        if (element != null) {
            // Node elements only listen for mouseUp to select. This stub has no double-click
            // detection, so onDoubleClickNode fires only when doubleClick is called directly,
            // unlike LDLib2's tree, which detects double clicks itself.
            element.addEventListener("mouseUp", event -> select(node));
            addChild(element);
        }
        if (!clickToExpand || expanded.contains(node)) {
            for (N child : children(node)) {
                addNode(child);
            }
        }
    }

    // ---- fluent setters returning this element type ----

    @Override
    public TreeList<N> setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public TreeList<N> addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public TreeList<N> removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public TreeList<N> layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public TreeList<N> style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public TreeList<N> setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public TreeList<N> setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public TreeList<N> setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public TreeList<N> addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public TreeList<N> addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
