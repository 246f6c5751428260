// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Menu: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A context menu over a built tree: one element per entry of the root's children. clickNode runs
 * the click listener and closes the menu.
 */
public class Menu<K, V> extends UIElement {
    private final TreeBuilder.Node<K, V> root;
    private final Function<K, UIElement> uiProvider;
    private Function<K, IGuiTexture> hoverTextureProvider = key -> IGuiTexture.EMPTY;
    private Consumer<TreeBuilder.Node<K, V>> onNodeClicked;

    public Menu(TreeBuilder.Node<K, V> root, Function<K, UIElement> uiProvider) {
        this.root = root;
        this.uiProvider = uiProvider;
        if (root != null) {
            for (var child : root.getChildren()) {
                UIElement entry = uiProvider.apply(child.getKey());
                if (entry != null) {
                    entry.addEventListener("mouseUp", event -> clickNode(child));
                    addChild(entry);
                }
            }
        }
    }

    public TreeBuilder.Node<K, V> getRoot() {
        return root;
    }

    public Function<K, UIElement> getUiProvider() {
        return uiProvider;
    }

    public Menu<K, V> setHoverTextureProvider(Function<K, IGuiTexture> provider) {
        this.hoverTextureProvider = provider;
        return this;
    }

    public IGuiTexture getHoverTexture(K key) {
        return hoverTextureProvider.apply(key);
    }

    public Menu<K, V> setOnNodeClicked(Consumer<TreeBuilder.Node<K, V>> onNodeClicked) {
        this.onNodeClicked = onNodeClicked;
        return this;
    }

    /** Clicks an entry: runs the listener, then removes the menu. */
    public void clickNode(TreeBuilder.Node<K, V> node) {
        if (onNodeClicked != null) {
            onNodeClicked.accept(node);
        }
        removeSelf();
    }

    // ---- fluent setters returning this element type ----

    @Override
    public Menu<K, V> setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Menu<K, V> addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Menu<K, V> removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Menu<K, V> layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public Menu<K, V> style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public Menu<K, V> setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Menu<K, V> setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Menu<K, V> setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Menu<K, V> addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public Menu<K, V> addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
