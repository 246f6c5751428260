// Stand-in for Minecraft's net.minecraft.nbt.TagParser: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads the SNBT text form written by {@link Tag#toString()}. */
public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String input;
    private int cursor;

    public TagParser(String input) {
        this.input = input;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return new TagParser(text).readSingleStruct();
    }

    CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = readStruct();
        skipWhitespace();
        if (cursor < input.length()) {
            throw error("Unexpected trailing data");
        }
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= input.length()) {
            throw error("Expected value");
        }
        char c = input.charAt(cursor);
        if (c == '{') {
            return readStruct();
        }
        if (c == '[') {
            return readListOrArray();
        }
        return readTypedValue();
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (cursor < input.length() && input.charAt(cursor) != '}') {
            int start = cursor;
            String key = readKey();
            if (key.isEmpty()) {
                cursor = start;
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (cursor >= input.length()) {
                throw error("Expected key");
            }
        }
        expect('}');
        return tag;
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= input.length()) {
            throw error("Expected key");
        }
        char c = input.charAt(cursor);
        if (c == '"' || c == '\'') {
            return readQuoted();
        }
        return readUnquoted();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        skipWhitespace();
        int start = cursor;
        char c = input.charAt(cursor);
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        String text = readUnquoted();
        if (text.isEmpty()) {
            cursor = start;
            throw error("Expected value");
        }
        return type(text);
    }

    private static Tag type(String text) {
        switch (text) {
            // Reads NaN and signed Infinity with a d or f suffix as floating tags; Minecraft's
            // parser keeps such text as a string tag.
            case "NaNd", "NaND":
                return DoubleTag.valueOf(Double.NaN);
            case "Infinityd", "InfinityD", "+Infinityd", "+InfinityD":
                return DoubleTag.valueOf(Double.POSITIVE_INFINITY);
            case "-Infinityd", "-InfinityD":
                return DoubleTag.valueOf(Double.NEGATIVE_INFINITY);
            case "NaNf", "NaNF":
                return FloatTag.valueOf(Float.NaN);
            case "Infinityf", "InfinityF", "+Infinityf", "+InfinityF":
                return FloatTag.valueOf(Float.POSITIVE_INFINITY);
            case "-Infinityf", "-InfinityF":
                return FloatTag.valueOf(Float.NEGATIVE_INFINITY);
            default:
                break;
        }
        try {
            if (FLOAT.matcher(text).matches()) {
                return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            }
            if (BYTE.matcher(text).matches()) {
                return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            }
            if (LONG.matcher(text).matches()) {
                return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            }
            if (SHORT.matcher(text).matches()) {
                return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            }
            if (INT.matcher(text).matches()) {
                return IntTag.valueOf(Integer.parseInt(text));
            }
            if (DOUBLE.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            }
            if (DOUBLE_NS.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text));
            }
            if ("true".equalsIgnoreCase(text)) {
                return ByteTag.ONE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return ByteTag.ZERO;
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        return StringTag.valueOf(text);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (cursor + 2 < input.length() && input.charAt(cursor + 2) == ';'
                && "BIL".indexOf(input.charAt(cursor + 1)) >= 0) {
            return readArray();
        }
        return readList();
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        if (cursor >= input.length()) {
            throw error("Expected value");
        }
        ListTag list = new ListTag();
        while (cursor < input.length() && input.charAt(cursor) != ']') {
            int start = cursor;
            Tag tag = readValue();
            if (!list.addTag(list.size(), tag)) {
                cursor = start;
                throw error("Can't insert tag of type " + tag.getId() + " into list of type " + list.getElementType());
            }
            if (!hasElementSeparator()) {
                break;
            }
            if (cursor >= input.length()) {
                throw error("Expected value");
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char type = input.charAt(cursor);
        cursor += 2;
        skipWhitespace();
        List<Number> values = new ArrayList<>();
        while (cursor < input.length() && input.charAt(cursor) != ']') {
            int start = cursor;
            Tag tag = readValue();
            // Accepts smaller integer tags in int and long arrays, so [L;1,2] gives a long array.
            // Minecraft requires every element to be of the array's own type and rejects [L;1].
            boolean ok = switch (type) {
                case 'B' -> tag instanceof ByteTag;
                case 'L' -> tag instanceof LongTag || tag instanceof IntTag || tag instanceof ShortTag || tag instanceof ByteTag;
                default -> tag instanceof IntTag || tag instanceof ShortTag || tag instanceof ByteTag;
            };
            if (!ok) {
                cursor = start;
                throw error("Can't insert tag of type " + tag.getId() + " into array of type " + type);
            }
            values.add(((NumericTag) tag).getAsNumber());
            if (!hasElementSeparator()) {
                break;
            }
            if (cursor >= input.length()) {
                throw error("Expected value");
            }
        }
        expect(']');
        switch (type) {
            case 'B': {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i).byteValue();
                }
                return new ByteArrayTag(data);
            }
            case 'L': {
                long[] data = new long[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i).longValue();
                }
                return new LongArrayTag(data);
            }
            default: {
                int[] data = new int[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i).intValue();
                }
                return new IntArrayTag(data);
            }
        }
    }

    private boolean hasElementSeparator() {
        skipWhitespace();
        if (cursor < input.length() && input.charAt(cursor) == ',') {
            cursor++;
            skipWhitespace();
            return true;
        }
        return false;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = input.charAt(cursor++);
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (cursor < input.length()) {
            char c = input.charAt(cursor++);
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + c + "' in quoted string");
                }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = cursor;
        while (cursor < input.length() && isAllowedInUnquoted(input.charAt(cursor))) {
            cursor++;
        }
        return input.substring(start, cursor);
    }

    private static boolean isAllowedInUnquoted(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-'
                || c == '.' || c == '+';
    }

    private void skipWhitespace() {
        while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) {
            cursor++;
        }
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= input.length() || input.charAt(cursor) != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, input, cursor);
    }
}
