/*
 * Describes a fixed list of choices of one type and how each choice is labelled. of() wraps an
 * unmodifiable copy of the given values and calls the label function again on every label()
 * request, caching nothing. enumOf() fills the list from an enum's constants in declaration order,
 * labelled by their literal constant names.
 */
package com.brabefen.synaxis.foundation.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public interface OptionSet<T> {
    Class<T> type();

    List<T> values();

    Component label(T value);

    static <T> OptionSet<T> of(Class<T> type, List<T> values, Function<T, Component> labelFactory) {
        Objects.requireNonNull(type, "type");
        // List.copyOf throws on a null list or null entries, so values() never holds nulls.
        List<T> copiedValues = List.copyOf(values);
        Objects.requireNonNull(labelFactory, "labelFactory");
        return new OptionSet<>() {
            public Class<T> type() {
                return type;
            }

            public List<T> values() {
                return copiedValues;
            }

            public Component label(T value) {
                return labelFactory.apply(value);
            }
        };
    }

    static <T extends Enum<T>> OptionSet<T> enumOf(Class<T> enumClass) {
        return OptionSet.of(enumClass, Arrays.asList(enumClass.getEnumConstants()), value -> Component.literal(value.name()));
    }
}
