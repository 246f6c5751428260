/*
 * Replaces Lua's string.format with a Java implementation that walks the format string once.
 * Literal text is copied, and each % directive is parsed into a FormatSpec that consumes the next
 * argument in order. A spec holds flags, width, precision and a conversion letter; width and
 * precision are capped at 256, and a larger value raises a Lua error. Integer, character, string
 * and %q output is built by hand, while floating conversions are rebuilt as a Java pattern for
 * String.format with the root locale. install does nothing when the globals have no string table,
 * so it has to run after the string library is loaded.
 */
package com.brabefen.synaxis.foundation.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

import java.util.IllegalFormatException;
import java.util.Locale;

public final class SynaxisLuaStringFormat {
    private static final int MAX_WIDTH = 256;
    private static final int MAX_PRECISION = 256;
    /**
     * Set one past the cap, so parseNumber can saturate at 257 and the later checks still reject
     * it.
     */
    private static final int MAX_FORMAT_NUMBER = Math.max(MAX_WIDTH, MAX_PRECISION) + 1;
    /**
     * The accepted flags: left-justify, plus sign, space, alternate form and zero pad.
     */
    private static final String FLAGS = "-+ #0";

    private SynaxisLuaStringFormat() {
    }

    public static void install(Globals globals) {
        LuaValue stringTable = globals.get("string");
        if (stringTable == null || stringTable.isnil()) {
            return;
        }
        // Overwrites the table entry in place; code already holding the old function keeps it.
        stringTable.set("format", new FormatFunction());
    }

    private static final class FormatFunction extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            String format = args.checkjstring(1);
            StringBuilder result = new StringBuilder(format.length() + 16);
            // Lua argument 1 is the format string, so values start at argument 2. Each directive
            // advances by one.
            int argIndex = 2;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (c != '%') {
                    result.append(c);
                    continue;
                }
                // A % at the very end of the format, with nothing after it, is rejected.
                if (i + 1 >= format.length()) {
                    throw new LuaError("invalid option '%' to 'format'");
                }
                // %% emits a literal percent and consumes no argument.
                if (format.charAt(i + 1) == '%') {
                    result.append('%');
                    i++;
                    continue;
                }
                FormatSpec spec = FormatSpec.parse(format, i + 1);
                result.append(spec.format(args, argIndex));
                argIndex++;
                // endIndex points at the conversion letter, and the loop's i++ then steps past it.
                i = spec.endIndex();
            }
            return valueOf(result.toString());
        }
    }

    private static final class FormatSpec {
        private final String flags;
        private final int width;
        private final int precision;
        private final char conversion;
        private final int endIndex;

        private FormatSpec(String flags, int width, int precision, char conversion, int endIndex) {
            this.flags = flags;
            this.width = width;
            this.precision = precision;
            this.conversion = conversion;
            this.endIndex = endIndex;
        }

        private static FormatSpec parse(String format, int start) {
            int index = start;
            StringBuilder flags = new StringBuilder();
            // Flags may repeat in any order before the width and are kept once each, so "--5d"
            // yields flags "-" and width 5.
            while (index < format.length() && FLAGS.indexOf(format.charAt(index)) >= 0) {
                char flag = format.charAt(index++);
                if (flags.indexOf(Character.toString(flag)) < 0) {
                    flags.append(flag);
                }
            }

            NumberPart widthPart = parseNumber(format, index);
            int width = widthPart.value;
            index = widthPart.nextIndex;

            // -1 means no precision was given. A bare '.' with no digits makes parseNumber return
            // -1, which Math.max turns into 0, so "%.f" acts like "%.0f".
            int precision = -1;
            if (index < format.length() && format.charAt(index) == '.') {
                NumberPart precisionPart = parseNumber(format, index + 1);
                precision = Math.max(0, precisionPart.value);
                index = precisionPart.nextIndex;
            }

            // Text that ends before a conversion letter, such as "%5", is an error.
            if (index >= format.length()) {
                throw new LuaError("invalid option '%' to 'format'");
            }
            char conversion = format.charAt(index);
            if ("cdiouxXeEfgGqs".indexOf(conversion) < 0) {
                throw new LuaError("invalid option '%" + conversion + "' to 'format'");
            }
            // Runs after the letter check, so an unknown letter is reported first. Saturation
            // makes "%99999d" fail here with width 257.
            if (width > MAX_WIDTH) {
                throw new LuaError("format width exceeds " + MAX_WIDTH);
            }
            if (precision > MAX_PRECISION) {
                throw new LuaError("format precision exceeds " + MAX_PRECISION);
            }

            String normalizedFlags = flags.toString();
            // '-' overrides '0', so left-justified output is padded with spaces. Dropping '0' also
            // keeps the float pattern from combining two flags that java.util.Formatter rejects
            // together.
            if (normalizedFlags.indexOf('-') >= 0 && normalizedFlags.indexOf('0') >= 0) {
                normalizedFlags = normalizedFlags.replace("0", "");
            }

            return new FormatSpec(normalizedFlags, width, precision, conversion, index);
        }

        private int endIndex() {
            return endIndex;
        }

        private String format(Varargs args, int argIndex) {
            return switch (conversion) {
                // The int is narrowed to a single UTF-16 char.
                case 'c' -> formatChar(args.checkint(argIndex));
                case 'd', 'i' -> formatInteger(args.checklong(argIndex));
                // These print the unsigned 64-bit form, so %x of -1 gives ffffffffffffffff and %u
                // gives 18446744073709551615.
                case 'o', 'x', 'X', 'u' -> formatInteger(args.checklong(argIndex));
                case 'f', 'e', 'E', 'g', 'G' -> formatFloat(args.checkdouble(argIndex));
                case 's' -> formatString(args.checkjstring(argIndex));
                case 'q' -> quote(args.checkjstring(argIndex));
                default -> throw new LuaError("invalid option '%" + conversion + "' to 'format'");
            };
        }

        private String formatChar(int value) {
            String text = Character.toString((char) value);
            return padText(text);
        }

        private String formatInteger(long number) {
            boolean negative = number < 0 && (conversion == 'd' || conversion == 'i');
            String digits;
            // A zero value with precision 0 prints no digits at all, so "%.0d" of 0 is empty
            // unless a width pads it.
            if (number == 0 && precision == 0) {
                digits = "";
            } else {
                int radix = switch (conversion) {
                    case 'o' -> 8;
                    case 'x', 'X' -> 16;
                    default -> 10;
                };
                // A negative signed value keeps its '-' inside digits; that sign counts toward
                // minWidth but not toward digitCount.
                digits = negative ? Long.toString(number, radix) : Long.toUnsignedString(number, radix);
                if (conversion == 'X') {
                    digits = digits.toUpperCase(Locale.ROOT);
                }
            }

            int minWidth = digits.length();
            int digitCount = minWidth;
            if (negative) {
                digitCount--;
            } else if (flags.indexOf('+') >= 0 || flags.indexOf(' ') >= 0) {
                minWidth++;
            }
            String prefix = "";
            // # adds 0x or 0X to nonzero hex. For octal it adds a leading 0 only when the digits
            // lack one and precision will not supply zeros.
            if (flags.indexOf('#') >= 0) {
                if ((conversion == 'x' || conversion == 'X') && number != 0) {
                    prefix = conversion == 'x' ? "0x" : "0X";
                } else if (conversion == 'o' && !digits.startsWith("0") && precision <= digitCount) {
                    prefix = "0";
                }
            }
            minWidth += prefix.length();

            int zeroCount = 0;
            // Precision sets the minimum digit count, so "%.5d" of 42 adds 3 zeros for "00042".
            // The 0 flag pads to width only when no precision is given.
            if (precision > digitCount) {
                zeroCount = precision - digitCount;
            } else if (precision == -1 && flags.indexOf('0') >= 0 && width > minWidth) {
                zeroCount = width - minWidth;
            }

            minWidth += zeroCount;
            // For "%+08d" of 42, minWidth is 3 with the sign, zeroCount is 8 - 3 = 5 and
            // spaceCount is 0, giving "+0000042".
            int spaceCount = width > minWidth ? width - minWidth : 0;

            StringBuilder out = new StringBuilder(Math.max(width, minWidth));
            if (flags.indexOf('-') < 0) {
                appendRepeated(out, ' ', spaceCount);
            }
            if (negative) {
                // The sign is moved ahead of the zeros by stripping it from digits, so "%05d" of
                // -42 gives "-0042". With no zeros it stays inside digits.
                if (zeroCount > 0) {
                    out.append('-');
                    digits = digits.substring(1);
                }
            } else if (flags.indexOf('+') >= 0) {
                out.append('+');
            } else if (flags.indexOf(' ') >= 0) {
                out.append(' ');
            }
            out.append(prefix);
            appendRepeated(out, '0', zeroCount);
            out.append(digits);
            if (flags.indexOf('-') >= 0) {
                appendRepeated(out, ' ', spaceCount);
            }
            return out.toString();
        }

        private String formatFloat(double value) {
            char javaConversion = conversion;
            // Flags, width and precision carry over, so "%-8.2f" becomes the same Java pattern.
            // Combinations Java rejects, such as '0' without a width, are reported as an invalid
            // option.
            String javaFormat = "%" + javaFlagsForFloat() + widthText() + precisionText() + javaConversion;
            try {
                return String.format(Locale.ROOT, javaFormat, value);
            } catch (IllegalFormatException exception) {
                throw new LuaError("invalid option '%" + conversion + "' to 'format'");
            }
        }

        private String javaFlagsForFloat() {
            StringBuilder safe = new StringBuilder();
            for (int i = 0; i < flags.length(); i++) {
                char flag = flags.charAt(i);
                if (FLAGS.indexOf(flag) >= 0) {
                    safe.append(flag);
                }
            }
            return safe.toString();
        }

        private String formatString(String value) {
            String text = value;
            // Precision truncates before padding, so "%.3s" of "abcdef" gives "abc".
            if (precision >= 0 && precision < text.length()) {
                text = text.substring(0, precision);
            }
            return padText(text);
        }

        private String padText(String text) {
            int minWidth = text.length();
            int spaceCount = width > minWidth ? width - minWidth : 0;
            // With no width (-1), or a width no larger than the text, the text is returned
            // unchanged.
            if (spaceCount == 0) {
                return text;
            }
            StringBuilder out = new StringBuilder(width);
            if (flags.indexOf('-') >= 0) {
                out.append(text);
                appendRepeated(out, ' ', spaceCount);
            } else {
                appendRepeated(out, ' ', spaceCount);
                out.append(text);
            }
            return out.toString();
        }

        private String widthText() {
            return width < 0 ? "" : Integer.toString(width);
        }

        private String precisionText() {
            return precision < 0 ? "" : "." + precision;
        }
    }

    private record NumberPart(int value, int nextIndex) {
    }

    private static NumberPart parseNumber(String format, int start) {
        // -1 marks "no digits", which is distinct from an explicit 0.
        int value = -1;
        int index = start;
        while (index < format.length() && Character.isDigit(format.charAt(index))) {
            if (value < 0) {
                value = 0;
            }
            // Saturates instead of overflowing int: 99999 stops at 257, while every digit is still
            // consumed.
            if (value < MAX_FORMAT_NUMBER) {
                value = Math.min(MAX_FORMAT_NUMBER, value * 10 + (format.charAt(index) - '0'));
            }
            index++;
        }
        return new NumberPart(value, index);
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes and backslashes are escaped, \n, \r and \t use letter escapes, and other
            // control characters become a backslash plus their decimal code, so char 1 becomes \1.
            // All other characters are copied unchanged.
            switch (c) {
                case '"', '\\' -> {
                    out.append('\\');
                    out.append(c);
                }
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (Character.isISOControl(c)) {
                        out.append('\\').append((int) c);
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
        return out.toString();
    }

    private static void appendRepeated(StringBuilder out, char value, int count) {
        for (int i = 0; i < count; i++) {
            out.append(value);
        }
    }
}
