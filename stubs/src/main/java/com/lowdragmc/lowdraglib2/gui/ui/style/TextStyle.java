// Stand-in for LDLib2's text style settings (the object handed to Label/Button.textStyle): a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;

/** Colour, shadow, size, alignment and wrapping of a text, kept as values. */
public class TextStyle {
    private int textColor = 0xFFFFFFFF;
    private boolean textShadow = true;
    private float fontSize = 9;
    private Horizontal textAlignHorizontal = Horizontal.LEFT;
    private Vertical textAlignVertical = Vertical.TOP;
    private boolean adaptiveWidth;
    private boolean adaptiveHeight;
    private TextWrap textWrap = TextWrap.NONE;
    private float rollSpeed = 1;
    private float lineSpacing;

    public TextStyle textColor(int color) { this.textColor = color; return this; }
    public TextStyle textShadow(boolean shadow) { this.textShadow = shadow; return this; }
    public TextStyle fontSize(float size) { this.fontSize = size; return this; }
    public TextStyle textAlignHorizontal(Horizontal align) { this.textAlignHorizontal = align; return this; }
    public TextStyle textAlignVertical(Vertical align) { this.textAlignVertical = align; return this; }
    public TextStyle adaptiveWidth(boolean adaptive) { this.adaptiveWidth = adaptive; return this; }
    public TextStyle adaptiveHeight(boolean adaptive) { this.adaptiveHeight = adaptive; return this; }
    public TextStyle textWrap(TextWrap wrap) { this.textWrap = wrap; return this; }
    public TextStyle rollSpeed(float speed) { this.rollSpeed = speed; return this; }
    public TextStyle lineSpacing(float spacing) { this.lineSpacing = spacing; return this; }

    public int textColor() { return textColor; }
    public boolean textShadow() { return textShadow; }
    public float fontSize() { return fontSize; }
    public Horizontal textAlignHorizontal() { return textAlignHorizontal; }
    public Vertical textAlignVertical() { return textAlignVertical; }
    public boolean adaptiveWidth() { return adaptiveWidth; }
    public boolean adaptiveHeight() { return adaptiveHeight; }
    public TextWrap textWrap() { return textWrap; }
    public float rollSpeed() { return rollSpeed; }
    public float lineSpacing() { return lineSpacing; }
}
