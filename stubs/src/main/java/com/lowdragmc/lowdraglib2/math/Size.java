// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.math.Size: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.math;

/** A width and height. */
public record Size(int width, int height) {
    public static final Size ZERO = new Size(0, 0);

    public static Size of(int width, int height) {
        return new Size(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
