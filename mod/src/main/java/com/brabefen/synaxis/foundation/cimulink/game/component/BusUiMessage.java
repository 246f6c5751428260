/*
 * Models one bus UI message that is either a translation key with string arguments or a literal
 * text, in a form the codec can encode and decode. The constructor replaces every null with an
 * empty value, so the later methods never have to check for null. component() renders the message
 * for display. cacheKey() reduces it to a single string, so two messages can be compared without
 * rendering them.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

public record BusUiMessage(String key, List<String> args, String literal) {
    public static final BusUiMessage EMPTY = literal("");
    public static final Codec<BusUiMessage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("key", "").forGetter(BusUiMessage::key),
            Codec.STRING.listOf().optionalFieldOf("args", List.of()).forGetter(BusUiMessage::args),
            Codec.STRING.optionalFieldOf("literal", "").forGetter(BusUiMessage::literal)
    ).apply(instance, BusUiMessage::new));

    /**
     * The key is trimmed but the literal is kept verbatim. A null argument becomes "", so
     * args.toArray() in component() never passes null.
     */
    public BusUiMessage {
        key = key == null ? "" : key.trim();
        args = args == null ? List.of() : args.stream()
                .map(value -> value == null ? "" : value)
                .toList();
        literal = literal == null ? "" : literal;
    }

    /**
     * Each argument goes through String.valueOf, so a null element becomes the text "null", while
     * a null varargs array becomes an empty list.
     */
    public static BusUiMessage text(String key, Object... args) {
        Object[] safeArgs = args == null ? new Object[0] : args;
        return new BusUiMessage(key, Arrays.stream(safeArgs).map(String::valueOf).toList(), "");
    }

    public static BusUiMessage literal(String literal) {
        return new BusUiMessage("", List.of(), literal);
    }

    /**
     * A non-blank key always wins over the literal. A whitespace-only literal with no key renders
     * as Component.empty().
     */
    public Component component() {
        if (key.isBlank()) {
            return literal.isBlank() ? Component.empty() : Component.literal(literal);
        }
        return SynaxisUiText.text(key, args.toArray());
    }

    public boolean isBlank() {
        return key.isBlank() && literal.isBlank();
    }

    /**
     * Separator characters keep the field boundaries apart, so key "a" with args ["b"] and key
     * "ab" with no args produce different strings.
     */
    public String cacheKey() {
        return key + '\u001F' + String.join("\u001E", args) + '\u001F' + literal;
    }
}
