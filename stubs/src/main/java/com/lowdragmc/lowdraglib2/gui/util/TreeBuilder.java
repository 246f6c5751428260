// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.util.TreeBuilder: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Builds a tree of keyed nodes: branches hold children, leaves hold a value. */
public class TreeBuilder<K, V> {
    /** A built tree node. */
    public static class Node<K, V> implements ITreeNode<K, V> {
        private final K key;
        private final V content;
        private final Node<K, V> parent;
        private final List<Node<K, V>> children = new ArrayList<>();

        public Node(K key, V content, Node<K, V> parent) {
            this.key = key;
            this.content = content;
            this.parent = parent;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getContent() {
            return content;
        }

        @Override
        public Node<K, V> getParent() {
            return parent;
        }

        @Override
        public List<Node<K, V>> getChildren() {
            return Collections.unmodifiableList(children);
        }
    }

    private final Node<K, V> root;
    private Node<K, V> current;

    protected TreeBuilder(K rootKey) {
        this.root = new Node<>(rootKey, null, null);
        this.current = root;
    }

    public static <K, V> TreeBuilder<K, V> start(K rootKey) {
        return new TreeBuilder<>(rootKey);
    }

    public TreeBuilder<K, V> branch(K key, Consumer<TreeBuilder<K, V>> children) {
        var branch = new Node<K, V>(key, null, current);
        current.children.add(branch);
        var previous = current;
        current = branch;
        try {
            children.accept(this);
        } finally {
            current = previous;
        }
        return this;
    }

    public TreeBuilder<K, V> leaf(K key, V value) {
        current.children.add(new Node<>(key, value, current));
        return this;
    }

    public boolean isEmpty() {
        return root.children.isEmpty();
    }

    public Node<K, V> build() {
        return root;
    }

    /** A context menu entry: an optional icon and a text; null for a separator line. */
    public record MenuItem(IGuiTexture icon, Component text, boolean separator) {
    }

    /** Builds a context menu whose leaves run an action. */
    public static class Menu extends TreeBuilder<MenuItem, Runnable> {
        protected Menu() {
            super(new MenuItem(IGuiTexture.EMPTY, Component.empty(), false));
        }

        public static Menu start() {
            return new Menu();
        }

        public Menu leaf(IGuiTexture icon, Component text, Runnable action) {
            leaf(new MenuItem(icon, text, false), action);
            return this;
        }

        public Menu leaf(Component text, Runnable action) {
            return leaf(IGuiTexture.EMPTY, text, action);
        }

        public Menu leaf(String text, Runnable action) {
            return leaf(IGuiTexture.EMPTY, Component.literal(text), action);
        }

        public Menu branch(IGuiTexture icon, Component text, Consumer<Menu> children) {
            branch(new MenuItem(icon, text, false), builder -> children.accept(this));
            return this;
        }

        public Menu branch(String text, Consumer<Menu> children) {
            return branch(IGuiTexture.EMPTY, Component.literal(text), children);
        }

        public Menu crossLine() {
            leaf(new MenuItem(IGuiTexture.EMPTY, Component.empty(), true), null);
            return this;
        }

        /** The element shown for one menu entry. */
        public static UIElement uiProvider(MenuItem item) {
            var label = new Label();
            label.setText(item == null || item.text() == null ? Component.empty() : item.text());
            return label;
        }

        public static IGuiTexture hoverTextureProvider(MenuItem item) {
            return IGuiTexture.EMPTY;
        }

        /** Runs the clicked entry's action. */
        public static void handle(TreeBuilder.Node<MenuItem, Runnable> node) {
            if (node != null && node.getContent() != null) {
                node.getContent().run();
            }
        }
    }
}
