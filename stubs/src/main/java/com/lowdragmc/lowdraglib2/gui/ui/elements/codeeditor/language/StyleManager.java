// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Style;

/** Maps token type names to the text style they are shown in. */
public class StyleManager {
    private final Map<String, Style> styleMap = new LinkedHashMap<>();
    private Style defaultStyle;

    public void setDefaultStyle(Style defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public Style getDefaultStyle() {
        return defaultStyle;
    }

    public Map<String, Style> getStyleMap() {
        return styleMap;
    }

    public Style getStyle(String tokenType) {
        return styleMap.getOrDefault(tokenType, defaultStyle);
    }
}
