// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A rounded rectangle texture: fill colour, border colour, radius and stroke, kept as values. */
public class SDFRectTexture implements IGuiTexture {
    /**
     * Only the values are kept and nothing is drawn, while LDLib2's SDFRectTexture renders a
     * rounded rectangle from them.
     */
    private int color;
    private int borderColor;
    private float radius;
    private float stroke;

    public SDFRectTexture(int color) {
        this.color = color;
    }

    public static SDFRectTexture of(int color) {
        return new SDFRectTexture(color);
    }

    public SDFRectTexture setColor(int color) {
        this.color = color;
        return this;
    }

    public SDFRectTexture setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public SDFRectTexture setRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public SDFRectTexture setStroke(float stroke) {
        this.stroke = stroke;
        return this;
    }

    public int getColor() {
        return color;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getRadius() {
        return radius;
    }

    public float getStroke() {
        return stroke;
    }

    @Override
    public SDFRectTexture copy() {
        return new SDFRectTexture(color).setBorderColor(borderColor).setRadius(radius).setStroke(stroke);
    }
}
