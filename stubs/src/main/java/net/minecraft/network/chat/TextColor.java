// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: a plain replacement written from this program's callers.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public class TextColor {
    private final int value;
    private final String name;

    protected TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting == null ? null : formatting.getColor();
        return color == null ? null : new TextColor(color, formatting.getName());
    }

    public static TextColor parseColor(String text) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the RGB value, so a named legacy colour equals fromRgb of the same number,
        // unlike Minecraft, which also compares the name.
        return o instanceof TextColor other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
