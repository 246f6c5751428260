/*
 * Builds translatable text whose keys carry the gui.synaxis. prefix; e.g. text("title", x)
 * translates gui.synaxis.title with argument x.
 */
package com.brabefen.synaxis.foundation.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SynaxisUiText {
    private static final String PREFIX = "gui.synaxis.";

    private SynaxisUiText() {
    }

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable(key(key), args);
    }

    public static String key(String key) {
        return PREFIX + key;
    }
}
