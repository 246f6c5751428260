/*
 * Immutable display hints for an element: an optional numeric range, unit text, a format string
 * and per-value option labels. Each with method returns a new copy with one hint changed and
 * leaves the receiver untouched. Builders can therefore start from the shared DEFAULT and keep
 * reassigning their display field.
 */
package com.brabefen.synaxis.foundation.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public record UiDisplayOptions(
        Optional<Double> min,
        Optional<Double> max,
        Optional<Component> unit,
        Optional<String> format,
        Map<Object, Component> optionLabels
) {
    public static final UiDisplayOptions DEFAULT = new UiDisplayOptions(
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of()
    );

    public UiDisplayOptions {
        // Map.copyOf makes the labels unmodifiable, rejects null keys or values and keeps no
        // insertion order.
        optionLabels = Map.copyOf(optionLabels);
    }

    public UiDisplayOptions withRange(double min, double max) {
        // Equal bounds are allowed: withRange(5, 5) succeeds, while withRange(6, 5) throws.
        if (min > max) {
            throw new IllegalArgumentException("UI range min must be <= max");
        }
        return new UiDisplayOptions(Optional.of(min), Optional.of(max), unit, format, optionLabels);
    }

    /**
     * A String unit becomes literal text, not a translation key.
     */
    public UiDisplayOptions withUnit(String unit) {
        return withUnit(Component.literal(unit));
    }

    public UiDisplayOptions withUnit(Component unit) {
        return new UiDisplayOptions(min, max, Optional.of(unit), format, optionLabels);
    }

    public UiDisplayOptions withFormat(String format) {
        return new UiDisplayOptions(min, max, unit, Optional.of(format), optionLabels);
    }

    /**
     * A value that already has a label gets the new one, matched by equals.
     */
    public UiDisplayOptions withOptionLabel(Object value, Component label) {
        Map<Object, Component> labels = new LinkedHashMap<>(optionLabels);
        labels.put(value, label);
        return new UiDisplayOptions(min, max, unit, format, labels);
    }

    /**
     * Gives empty when no label was set for the value.
     */
    public Optional<Component> optionLabel(Object value) {
        return Optional.ofNullable(optionLabels.get(value));
    }
}
