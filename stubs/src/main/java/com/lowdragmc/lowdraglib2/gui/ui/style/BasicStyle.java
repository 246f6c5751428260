// Stand-in for LDLib2's element style settings (the object handed to UIElement.style): a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.data.Tooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Background, overflow, opacity and tooltips of one element, kept as values. */
public class BasicStyle {
    private IGuiTexture backgroundTexture = IGuiTexture.EMPTY;
    private IGuiTexture borderTexture = IGuiTexture.EMPTY;
    private boolean overflowVisible = true;
    private float opacity = 1f;
    private int zIndex;
    private final List<Component> tooltips = new ArrayList<>();

    public BasicStyle backgroundTexture(IGuiTexture texture) {
        this.backgroundTexture = texture == null ? IGuiTexture.EMPTY : texture;
        return this;
    }

    public BasicStyle borderTexture(IGuiTexture texture) {
        this.borderTexture = texture == null ? IGuiTexture.EMPTY : texture;
        return this;
    }

    public BasicStyle overflowVisible(boolean visible) {
        this.overflowVisible = visible;
        return this;
    }

    public BasicStyle opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public BasicStyle zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** Replaces the tooltip lines. */
    public BasicStyle tooltips(Component... lines) {
        tooltips.clear();
        for (Component line : lines) {
            if (line != null) {
                tooltips.add(line);
            }
        }
        return this;
    }

    public BasicStyle tooltips(Tooltips lines) {
        tooltips.clear();
        if (lines != null) {
            tooltips.addAll(lines.lines());
        }
        return this;
    }

    /** Adds tooltip lines after the present ones. */
    public BasicStyle appendTooltips(Component... lines) {
        for (Component line : lines) {
            if (line != null) {
                tooltips.add(line);
            }
        }
        return this;
    }

    public IGuiTexture backgroundTexture() {
        return backgroundTexture;
    }

    public IGuiTexture borderTexture() {
        return borderTexture;
    }

    public boolean overflowVisible() {
        return overflowVisible;
    }

    public float opacity() {
        return opacity;
    }

    public int zIndex() {
        return zIndex;
    }

    public Tooltips tooltips() {
        return new Tooltips(tooltips);
    }
}
