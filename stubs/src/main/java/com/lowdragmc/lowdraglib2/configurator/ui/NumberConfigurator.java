// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A number editor over a getter and setter. Its text field shows the value; entering a number
 * parses it by the number type, clamps it to the range and passes it to the setter.
 */
public class NumberConfigurator extends Configurator {
    public final TextField textField = new TextField();
    private final Supplier<Number> getter;
    private final Consumer<Number> setter;
    private final Number defaultValue;
    private final boolean forceUpdate;
    private ConfigNumber.Type type = ConfigNumber.Type.DOUBLE;
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;
    private double wheel;

    public NumberConfigurator(String name, Supplier<Number> getter, Consumer<Number> setter, Number defaultValue, boolean forceUpdate) {
        super(name);
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
        this.forceUpdate = forceUpdate;
        addChild(textField);
        textField.setTextResponder(this::onText);
        refresh();
    }

    public NumberConfigurator setType(ConfigNumber.Type type) {
        this.type = type;
        refresh();
        return this;
    }

    public NumberConfigurator setRange(Number min, Number max) {
        this.min = min.doubleValue();
        this.max = max.doubleValue();
        return this;
    }

    public NumberConfigurator setWheel(Number wheel) {
        this.wheel = wheel.doubleValue();
        return this;
    }

    public double getWheel() {
        return wheel;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /** Shows the getter's current value (or the default) in the text field. */
    public void refresh() {
        Number value = getter.get();
        textField.setText(format(value == null ? defaultValue : value), false);
    }

    private String format(Number value) {
        if (value == null) {
            return "";
        }
        return switch (type) {
            case BYTE, SHORT, INTEGER, LONG -> Long.toString(value.longValue());
            default -> value.toString();
        };
    }

    private void onText(String text) {
        double parsed;
        try {
            parsed = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return;
        }
        double clamped = Math.max(min, Math.min(max, parsed));
        Number value = switch (type) {
            case BYTE -> (byte) clamped;
            case SHORT -> (short) clamped;
            case INTEGER -> (int) clamped;
            case LONG -> (long) clamped;
            case FLOAT -> (float) clamped;
            default -> clamped;
        };
        setter.accept(value);
    }
}
