// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    /** The id of the element type, or TAG_END when empty and untyped. */
    public abstract byte getElementType();

    public abstract boolean setTag(int index, Tag tag);

    public abstract boolean addTag(int index, Tag tag);
}
