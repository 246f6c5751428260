// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A value held by a port (an embedded constant). trySetValue only takes values of the port's type
 * (numbers are converted between number types); setValue takes any value.
 */
public class Constant {
    private final TypeHandle type;
    private Object value;
    private boolean forceUpdate;
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    public Constant(TypeHandle type, Object value) {
        this.type = type;
        this.value = value;
    }

    public TypeHandle getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean trySetValue(Object value) {
        Object converted = convert(value);
        if (converted == null && value != null) {
            return false;
        }
        this.value = converted;
        return true;
    }

    private Object convert(Object value) {
        if (value == null || type == null || type.accepts(value)) {
            return value;
        }
        Class<?> target = type.getType();
        if (value instanceof Number number) {
            if (target == Double.class || target == double.class) return number.doubleValue();
            if (target == Float.class || target == float.class) return number.floatValue();
            if (target == Integer.class || target == int.class) return number.intValue();
            if (target == Long.class || target == long.class) return number.longValue();
            if (target == Short.class || target == short.class) return number.shortValue();
            if (target == Byte.class || target == byte.class) return number.byteValue();
        }
        if (target.isEnum() && value instanceof String name) {
            for (Object constant : target.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
        }
        return null;
    }

    public void addValueListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    /** Tells the listeners the value changed. */
    public void notifyValueChanged() {
        for (Consumer<Object> listener : List.copyOf(listeners)) {
            listener.accept(value);
        }
    }

    public boolean forceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public Constant copy() {
        return new Constant(type, value);
    }
}
