// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A texture is a plain value here: nothing is drawn. */
public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
        @Override
        public String toString() {
            return "IGuiTexture.EMPTY";
        }
    };

    default IGuiTexture copy() {
        return this;
    }

    /** Named stand-in texture, used for the library's built-in icons and sprites. */
    static IGuiTexture named(String name) {
        return new Named(name);
    }

    record Named(String name) implements IGuiTexture {
    }
}
