package com.brabefen.synaxis.content.items;

import com.tterrag.registrate.providers.RegistrateLangProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Item tooltips live in the lang file under "<description id>.tooltip". Data generation writes an
 * empty entry for every item, to be filled in by hand; an empty or missing entry shows nothing.
 */
public final class SynaxisItemTooltipSupport {
    private static final String TOOLTIP_SUFFIX = ".tooltip";

    private SynaxisItemTooltipSupport() {
    }

    public static String tooltipKey(String descriptionId) {
        return descriptionId + TOOLTIP_SUFFIX;
    }

    public static void addLangPlaceholder(RegistrateLangProvider provider, String descriptionId) {
        provider.add(tooltipKey(descriptionId), "");
    }

    /**
     * Adds the item's tooltip line in gray, unless its translation is blank or missing (a missing
     * key translates to itself).
     */
    public static void appendTooltip(String descriptionId, List<Component> tooltip) {
        String key = tooltipKey(descriptionId);
        Component line = Component.translatable(key);
        String text = line.getString();
        if (!text.isBlank() && !text.equals(key)) {
            tooltip.add(line.copy().withStyle(ChatFormatting.GRAY));
        }
    }
}
