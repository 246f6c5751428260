// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.LinkedHashMap;
import java.util.Map;

/** Looks up stylesheets by id; an unknown id gives an empty stylesheet of that id. */
public final class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();
    public static final String MC = "ldlib2:mc";
    public static final String ORE_MERGED = "ldlib2:ore_merged";
    public static final String GDP = "ldlib2:gdp";

    private final Map<String, Stylesheet> stylesheets = new LinkedHashMap<>();

    private StylesheetManager() {
    }

    public void register(Stylesheet stylesheet) {
        stylesheets.put(stylesheet.id(), stylesheet);
    }

    public Stylesheet getStylesheet(String id) {
        return stylesheets.get(id);
    }

    public Stylesheet getStylesheetSafe(String id) {
        return stylesheets.computeIfAbsent(id, key -> new Stylesheet(key, ""));
    }
}
