// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.util.ITreeNode: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.List;

/** A node of a tree shown by tree elements: a key, optional content, a parent and children. */
public interface ITreeNode<K, V> {
    K getKey();

    V getContent();

    ITreeNode<K, V> getParent();

    List<? extends ITreeNode<K, V>> getChildren();

    default boolean isLeaf() {
        return getChildren() == null || getChildren().isEmpty();
    }
}
