// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.config.types.ConfigEntry: a plain replacement written from this program's callers.
package com.seibel.distanthorizons.core.config.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** One setting: its value (the default until set) and listeners told of each change. */
public class ConfigEntry<T> {
    private final T defaultValue;
    private volatile T value;
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public ConfigEntry(T defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        T old = value;
        value = newValue;
        if (old == null ? newValue != null : !old.equals(newValue)) {
            for (Consumer<T> listener : listeners) {
                listener.accept(newValue);
            }
        }
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }
}
