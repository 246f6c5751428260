// Stand-in for Minecraft: net.minecraft.client.gui.Font, a plain replacement written from this program's callers.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Measures text with a fixed glyph table: most glyphs advance 6 pixels, a few narrow ones less.
 * Nothing is drawn.
 */
public class Font {
    public final int lineHeight = 9;

    public Font() {
    }

    /** Horizontal advance of one code point, in GUI pixels. */
    public int advance(int codePoint) {
        if ("!',.:;i|".indexOf(codePoint) >= 0) {
            return 2;
        }
        if ("`l".indexOf(codePoint) >= 0) {
            return 3;
        }
        if (" It[]".indexOf(codePoint) >= 0) {
            return 4;
        }
        if ("\"()*<>fk{}".indexOf(codePoint) >= 0) {
            return 5;
        }
        if ("@~".indexOf(codePoint) >= 0) {
            return 7;
        }
        return codePoint < 0x80 ? 6 : 9;
    }

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            if (codePoint == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            width += advance(codePoint);
        }
        return width;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.text());
    }

    /** Draws text with an outline around each glyph into the buffers; drawing does nothing here. */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource bufferSource, int packedLight) {
    }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            int next = end + Character.charCount(codePoint);
            width += advance(codePoint);
            if (width > maxWidth) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }
}
