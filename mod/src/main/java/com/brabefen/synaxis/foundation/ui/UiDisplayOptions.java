/*
 * Immutable display hints for a UI element: an optional numeric range, unit and format string,
 * plus per-value option labels and tooltips. Each with-method returns a new instance and leaves
 * the receiver unchanged, so shared instances such as DEFAULT are never altered.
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
    Map<Object, Component> optionLabels,
    Map<Object, Component> optionTooltips
) {
    /**
     * Starting point with no hints; builders derive every other instance from it through the
     * with-methods.
     */
    public static final UiDisplayOptions DEFAULT =
        new UiDisplayOptions(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Map.of(), Map.of());

    /**
     * Map.copyOf makes both maps unmodifiable and throws NullPointerException for a null map, key
     * or value, so a null option value or label fails here.
     */
    public UiDisplayOptions {
        optionLabels = Map.copyOf(optionLabels);
        optionTooltips = Map.copyOf(optionTooltips);
    }

    public UiDisplayOptions withRange(double min, double max) {
        // Equal bounds are accepted, so withRange(5, 5) works, while withRange(10, 0) throws.
        if (min > max) throw new IllegalArgumentException("UI range min must be <= max");
        return new UiDisplayOptions(Optional.of(min), Optional.of(max), unit, format, optionLabels, optionTooltips);
    }

    public UiDisplayOptions withUnit(String unit) {
        return withUnit(Component.literal(unit));
    }

    public UiDisplayOptions withUnit(Component unit) {
        return new UiDisplayOptions(min, max, Optional.of(unit), format, optionLabels, optionTooltips);
    }

    public UiDisplayOptions withFormat(String format) {
        return new UiDisplayOptions(min, max, unit, Optional.of(format), optionLabels, optionTooltips);
    }

    public UiDisplayOptions withOptionLabel(Object value, Component label) {
        // Copies the current map so the receiver stays unchanged; putting a value that is already
        // present replaces its label, so the last call for that value wins.
        Map<Object, Component> labels = new LinkedHashMap<>(optionLabels);
        labels.put(value, label);
        return new UiDisplayOptions(min, max, unit, format, labels, optionTooltips);
    }

    public UiDisplayOptions withOptionTooltip(Object value, Component tooltip) {
        Map<Object, Component> tooltips = new LinkedHashMap<>(optionTooltips);
        tooltips.put(value, tooltip);
        return new UiDisplayOptions(min, max, unit, format, optionLabels, tooltips);
    }

    /**
     * Empty when no label was registered for the value; the lookup matches through the value's
     * equals and hashCode.
     */
    public Optional<Component> optionLabel(Object value) {
        return Optional.ofNullable(optionLabels.get(value));
    }

    public Optional<Component> optionTooltip(Object value) {
        return Optional.ofNullable(optionTooltips.get(value));
    }
}
