// Stand-in for Minecraft's net.minecraft.network.chat.Component: a plain replacement written from this program's callers.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.ofTranslatable(key, fallback, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? CommonComponents.EMPTY : literal(text);
    }

    /** The text of this component alone, without siblings. */
    String getContentText();

    Style getStyle();

    List<Component> getSiblings();

    /** The translation key, or null for a literal. */
    String getTranslationKey();

    Object[] getArgs();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentText());
        for (Component sibling : getSiblings()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    default MutableComponent plainCopy() {
        if (getTranslationKey() != null) {
            // The fallback is dropped here, so a copy of a component made with
            // translatableWithFallback has none, unlike Minecraft, whose plainCopy keeps the
            // original contents.
            return MutableComponent.ofTranslatable(getTranslationKey(), null, getArgs());
        }
        return MutableComponent.ofLiteral(getContentText());
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.setStyle(getStyle());
        // Each sibling is deep-copied here, whereas Minecraft's copy puts the same sibling objects
        // into a new list.
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.fromComponent(this);
    }

    default MutableComponent withStyle(ChatFormatting... formats) {
        return copy().withStyle(formats);
    }
}
