/*
 * Connects LDLib widgets to block-entity state keys in both directions. Each bind method registers
 * a listener through observe, which stores the returned handle in a UiSubscriptionBag so that it
 * closes with that bag; the listener writes each new state value into the widget. When the field
 * has a command, the user's edits become that command's value and are sent through
 * LdLibCommandBridge with the block entity and player. Without a command, the widget is made
 * inactive. Number fields pick their parser and input limits from the runtime type of the key's
 * fallback value, and text comes from formatValue or formatValueComponent.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.OptionSet;
import com.brabefen.synaxis.foundation.ui.UiDisplayOptions;
import com.brabefen.synaxis.foundation.ui.UiFieldElement;
import com.brabefen.synaxis.foundation.ui.vector.Vector3Access;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class LdLibStateBindings {

    private LdLibStateBindings() {
    }

    /**
     * Shows the value with its unit appended. For example, format "%.1f", value 2.345 and unit "m"
     * give "2.3 m". There is no command path, so the label only follows state.
     */
    public static void bindReadonly(
        UiSubscriptionBag subscriptions,
        Label label,
        NetworkBlockEntityAccess blockEntity,
        UiFieldElement field
    ) {
        observe(subscriptions, blockEntity, field.key(), value ->
            label.setText(formatValueComponent(value, field.display(), true))
        );
    }

    public static void bindText(
        UiSubscriptionBag subscriptions,
        TextField textField,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        Optional<CommandKey<?>> command = field.command();
        // String.valueOf turns a null state value into the text "null".
        observe(subscriptions, blockEntity, field.key(), value -> textField.setText(String.valueOf(value), false));
        if (command.isPresent()) {
            // The raw text is passed as the command value, with no parsing.
            textField.setTextResponder(value ->
                LdLibCommandBridge.invoke(blockEntity, player, command.get(), value)
            );
        } else {
            // Without a command the field shows state but accepts no edits.
            textField.setActive(false);
        }
    }

    public static void bindNumber(
        UiSubscriptionBag subscriptions,
        TextField textField,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        // Runs first because it throws IllegalArgumentException when the key's fallback is not one
        // of the six boxed number types, so a bad key fails at bind time rather than on the first
        // edit.
        configureNumberField(textField, field.key(), field.display());
        Optional<CommandKey<?>> command = field.command();
        // The unit is left off so that the text in the box stays parseable when it comes back
        // through parseNumber.
        observe(subscriptions, blockEntity, field.key(), value ->
            textField.setText(formatValue(value, field.display(), false), false)
        );
        if (command.isPresent()) {
            // Text that fails to parse for the key's type, such as "3.5" for an Integer key, gives
            // an empty Optional, and no command is sent.
            textField.setTextResponder(value ->
                parseNumber(field.key(), value).ifPresent(parsed ->
                    LdLibCommandBridge.invoke(blockEntity, player, command.get(), parsed)
                )
            );
        } else {
            textField.setActive(false);
        }
    }

    public static void bindToggle(
        UiSubscriptionBag subscriptions,
        Toggle toggle,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        // Throws if the key's fallback is not a Boolean, including when it is null.
        requireFallback(field.key(), Boolean.class);
        Optional<CommandKey<?>> command = field.command();
        // Boolean.TRUE.equals shows a null or non-Boolean value as off.
        observe(subscriptions, blockEntity, field.key(), value ->
            toggle.setOn(Boolean.TRUE.equals(value), false)
        );
        if (command.isPresent()) {
            toggle.setOnToggleChanged(value ->
                LdLibCommandBridge.invoke(blockEntity, player, command.get(), value)
            );
        } else {
            toggle.setActive(false);
        }
    }

    public static <T> void bindOption(
        UiSubscriptionBag subscriptions,
        Selector<T> selector,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        OptionSet<T> options
    ) {
        // Unchecked cast: the key's value type is assumed to match the selector's T, and nothing
        // here checks it.
        StateKey<T> key = typedKey(field.key());
        Optional<CommandKey<?>> command = field.command();
        observe(subscriptions, blockEntity, key, value -> selector.setSelected(value, false));
        if (command.isPresent()) {
            selector.setOnValueChanged(value -> {
                // A null selection is never sent as a command.
                if (value != null) {
                    LdLibCommandBridge.invoke(blockEntity, player, command.get(), value);
                }
            });
        } else {
            selector.setActive(false);
        }
    }

    public static <T> void bindVectorAxis(
        UiSubscriptionBag subscriptions,
        TextField textField,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        Vector3Access<T> access,
        LdLibBindingFactory.Axis axis
    ) {
        // An axis field always accepts doubles within the display bounds, whatever the vector's
        // component type is.
        textField.setNumbersOnlyDouble(
            field.display().min().orElse(-Double.MAX_VALUE),
            field.display().max().orElse(Double.MAX_VALUE)
        );
        StateKey<T> key = typedKey(field.key());
        Optional<CommandKey<?>> command = field.command();
        // Each state update reads only this axis out of the whole vector through axis.read.
        observe(subscriptions, blockEntity, key, value ->
            textField.setText(
                formatValue(axis.read(access, value), field.display(), false),
                false
            )
        );
        if (command.isPresent()) {
            textField.setTextResponder(value ->
                parseDouble(value).ifPresent(parsed -> {
                    // The vector is read at edit time, so the other two axes come from the latest
                    // state. For example, with state (1, 2, 3), typing 5 into Y sends (1, 5, 3).
                    T current = blockEntity.getState(key);
                    T updated = axis.write(access, current, parsed);
                    LdLibCommandBridge.invoke(blockEntity, player, command.get(), updated);
                })
            );
        } else {
            textField.setActive(false);
        }
    }

    public static <T> void observe(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        StateKey<T> key,
        Consumer<T> consumer
    ) {
        // Arguments are checked eagerly, so a null fails here with the parameter's name instead of
        // later inside a listener.
        Objects.requireNonNull(subscriptions, "subscriptions");
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(consumer, "consumer");
        // The handle returned by listen goes into the bag, which closes it when the bag is closed
        // or removed from the UI.
        subscriptions.add(blockEntity.state().listen(key, consumer, true));
    }

    public static String formatValue(Object value, UiDisplayOptions display, boolean includeUnit) {
        String text;
        if (display.format().isPresent()) {
            try {
                // Locale.ROOT makes the output independent of the player's locale, so "%.2f" on
                // 1.5 always gives "1.50" with a dot.
                text = String.format(Locale.ROOT, display.format().get(), value);
            } catch (IllegalFormatException exception) {
                // A pattern that does not fit the value, such as "%d" with a Double, throws an
                // IllegalFormatException, and the plain String.valueOf text is used instead.
                text = String.valueOf(value);
            }
        } else {
            text = String.valueOf(value);
        }
        if (includeUnit && display.unit().isPresent()) {
            // The unit is joined as plain text with one space, so "12" and unit "m" give "12 m".
            return text + " " + display.unit().get().getString();
        }
        return text;
    }

    public static Component formatValueComponent(Object value, UiDisplayOptions display, boolean includeUnit) {
        Component text = Component.literal(formatValue(value, display, false));
        if (includeUnit && display.unit().isPresent()) {
            // The unit is appended as its own Component rather than flattened with getString, so
            // that component is kept as it is.
            return Component.empty().append(text).append(" ").append(display.unit().get());
        }
        return text;
    }

    private static Optional<Object> parseNumber(StateKey<?> key, String value) {
        try {
            // The fallback's runtime type chooses the parser. A null or non-numeric fallback falls
            // through every check and reaches the throw after the try.
            Object fallback = key.fallback();
            if (fallback instanceof Integer) {
                return Optional.of(Integer.parseInt(value));
            }
            if (fallback instanceof Long) {
                return Optional.of(Long.parseLong(value));
            }
            if (fallback instanceof Float) {
                return Optional.of(Float.parseFloat(value));
            }
            if (fallback instanceof Double) {
                return Optional.of(Double.parseDouble(value));
            }
            if (fallback instanceof Short) {
                return Optional.of(Short.parseShort(value));
            }
            if (fallback instanceof Byte) {
                return Optional.of(Byte.parseByte(value));
            }
        } catch (NumberFormatException ignored) {
            // Unparseable text, including an empty field, gives empty, so the edit is ignored.
            return Optional.empty();
        }
        throw new IllegalArgumentException("State key " + key.id() + " is not numeric");
    }

    private static Optional<Double> parseDouble(String value) {
        try {
            // Vector axes always parse as double, whatever the key's component type is.
            return Optional.of(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static void configureNumberField(TextField textField, StateKey<?> key, UiDisplayOptions display) {
        // The bounds in UiDisplayOptions are doubles and are narrowed with Java's conversions, so
        // a min of 1.9 becomes 1 for an Integer key. A missing bound defaults to the full range of
        // the type.
        Object fallback = key.fallback();
        if (fallback instanceof Integer) {
            textField.setNumbersOnlyInt(
                display.min().map(Double::intValue).orElse(Integer.MIN_VALUE),
                display.max().map(Double::intValue).orElse(Integer.MAX_VALUE)
            );
        } else if (fallback instanceof Long) {
            textField.setNumbersOnlyLong(
                display.min().map(Double::longValue).orElse(Long.MIN_VALUE),
                display.max().map(Double::longValue).orElse(Long.MAX_VALUE)
            );
        } else if (fallback instanceof Float) {
            // -Float.MAX_VALUE is the lowest float, while Float.MIN_VALUE is the smallest positive
            // one. The same holds for the Double bounds below.
            textField.setNumbersOnlyFloat(
                display.min().map(Double::floatValue).orElse(-Float.MAX_VALUE),
                display.max().map(Double::floatValue).orElse(Float.MAX_VALUE)
            );
        } else if (fallback instanceof Double) {
            textField.setNumbersOnlyDouble(
                display.min().orElse(-Double.MAX_VALUE),
                display.max().orElse(Double.MAX_VALUE)
            );
        } else if (fallback instanceof Short) {
            textField.setNumbersOnlyShort(
                display.min().map(Double::shortValue).orElse(Short.MIN_VALUE),
                display.max().map(Double::shortValue).orElse(Short.MAX_VALUE)
            );
        } else if (fallback instanceof Byte) {
            textField.setNumbersOnlyByte(
                display.min().map(Double::byteValue).orElse(Byte.MIN_VALUE),
                display.max().map(Double::byteValue).orElse(Byte.MAX_VALUE)
            );
        } else {
            throw new IllegalArgumentException("State key " + key.id() + " is not numeric");
        }
    }

    private static void requireFallback(StateKey<?> key, Class<?> type) {
        if (!type.isInstance(key.fallback())) {
            throw new IllegalArgumentException("State key " + key.id() + " fallback is not " + type.getSimpleName());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> StateKey<T> typedKey(StateKey<?> key) {
        return (StateKey<T>) key;
    }
}
