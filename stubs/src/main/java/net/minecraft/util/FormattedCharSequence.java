// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: a plain replacement written from this program's callers.
package net.minecraft.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Styled text laid out for drawing: the text and the style it is drawn in. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = of("", Style.EMPTY);

    String text();

    Style style();

    static FormattedCharSequence of(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public Style style() {
                return style;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static FormattedCharSequence forward(String text, Style style) {
        return of(text, style);
    }

    static FormattedCharSequence fromComponent(Component component) {
        return of(component.getString(), component.getStyle());
    }
}
