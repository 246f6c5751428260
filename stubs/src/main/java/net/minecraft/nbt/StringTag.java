// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");

    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof StringTag other && data.equals(other.data));
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    /** Quotes text for SNBT, choosing the quote that needs no escaping where possible. */
    public static String quoteAndEscape(String text) {
        // Uses the single quote only when the text has a double quote and no single quote;
        // Minecraft chooses by whichever quote comes first, so text with both can differ.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == quote) {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append(quote);
        return sb.toString();
    }
}
