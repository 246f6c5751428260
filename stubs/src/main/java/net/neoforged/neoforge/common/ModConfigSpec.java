// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.EnumGetMethod;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A config layout: named values with defaults and limits. Values read before the config is loaded
 * throw IllegalStateException; once loaded, each value holds what the file gave, or its default
 * when the file has no valid entry for it.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    @Override
    public synchronized void acceptConfig(UnmodifiableConfig data) {
        for (ConfigValue<?> value : values) {
            Object raw = data == null ? null : data.get(value.getPath());
            // A missing or invalid entry falls back to the default in memory only; NeoForge
            // instead corrects the loaded config with the default and saves the file again, which
            // this stub never does.
            value.load(raw);
        }
        loaded = true;
    }

    @Override
    public void writeDefaults(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            Object defaultValue = value.getDefault();
            config.set(value.getPath(), defaultValue instanceof Enum<?> constant ? constant.name() : defaultValue);
            if (value.comment.length > 0) {
                config.setComment(value.getPath(), String.join("\n", value.comment));
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The result is a flat list in the order the values were defined, while NeoForge's getValues
     * gives a nested config keyed by each value's path.
     */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Builds a spec: push/pop open and close sections, comment applies to the next value. */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<Integer> pushSizes = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] pendingComment = new String[0];

        public Builder comment(String... comment) {
            this.pendingComment = comment == null ? new String[0] : comment;
            return this;
        }

        /** Opens a section; a dotted path opens nested sections that one pop() closes again. */
        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            pushSizes.add(path.size());
            return this;
        }

        /** Closes the section opened by the last push. */
        public Builder pop() {
            return pop(1);
        }

        /** Closes the sections opened by the last count pushes. */
        public Builder pop(int count) {
            if (count > pushSizes.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " pushes when only " + pushSizes.size() + " are open");
            }
            for (int i = 0; i < count; i++) {
                int size = pushSizes.removeLast();
                for (int j = 0; j < size; j++) {
                    currentPath.removeLast();
                }
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(fullPath(path), () -> defaultValue, raw -> {
                @SuppressWarnings("unchecked")
                T cast = type.isInstance(raw) ? (T) raw : null;
                return cast;
            }));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(path, defaultValue, EnumGetMethod.NAME_IGNORECASE);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, EnumGetMethod method) {
            return defineEnum(path, defaultValue, method, defaultValue.getDeclaringClass().getEnumConstants());
        }

        @SafeVarargs
        public final <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, EnumGetMethod method, V... acceptableValues) {
            return add(new EnumValue<>(fullPath(path), defaultValue, method, Set.of(acceptableValues)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Sections still open at build: " + currentPath);
            }
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment;
            pendingComment = new String[0];
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return full;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** A value read from the config. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Function<Object, T> reader;
        ModConfigSpec spec;
        String[] comment = new String[0];
        private volatile T value;

        protected ConfigValue(List<String> path, Supplier<T> defaultSupplier, Function<Object, T> reader) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.reader = reader;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public List<String> getComment() {
            return Collections.unmodifiableList(Arrays.asList(comment));
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        /** Sets the value in memory; a value that the limits refuse is rejected. */
        public void set(T newValue) {
            // Only the in-memory value changes here; in NeoForge set also writes the value into
            // the loaded config, so that a later save puts it in the file.
            T checked = newValue == null ? null : reader.apply(newValue);
            if (checked == null) {
                throw new IllegalArgumentException("Invalid value for " + String.join(".", path) + ": " + newValue);
            }
            this.value = checked;
        }

        void load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            this.value = read != null ? read : getDefault();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> {
                Long whole = wholeNumber(raw);
                return whole != null && whole >= min && whole <= max ? (int) (long) whole : null;
            });
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, () -> defaultValue, raw -> {
                Long whole = wholeNumber(raw);
                return whole != null && whole >= min && whole <= max ? whole : null;
            });
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, raw -> {
                if (!(raw instanceof Number number)) {
                    return null;
                }
                double d = number.doubleValue();
                return d >= min && d <= max ? d : null;
            });
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, EnumGetMethod method, Set<T> acceptable) {
            super(path, () -> defaultValue, raw -> {
                Class<T> type = defaultValue.getDeclaringClass();
                if (type.isInstance(raw)) {
                    T direct = type.cast(raw);
                    return acceptable.contains(direct) ? direct : null;
                }
                try {
                    if (!method.validate(raw, type)) {
                        return null;
                    }
                    T parsed = method.get(raw, type);
                    return acceptable.contains(parsed) ? parsed : null;
                } catch (RuntimeException e) {
                    return null;
                }
            });
        }
    }

    private static Long wholeNumber(Object raw) {
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Number number) {
            double d = number.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return (long) d;
            }
        }
        return null;
    }
}
