// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: a plain replacement written from this program's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * One data format (NBT, for this program) seen as a tree of maps, lists, strings and numbers.
 * A format implements the abstract methods; everything codecs need beyond them has a default.
 *
 * <p>Abstract: {@link #empty()}, {@link #createNumeric}, {@link #createString}, {@link #createList},
 * {@link #createMap(Stream)}, {@link #getNumberValue}, {@link #getStringValue}, {@link #getStream},
 * {@link #getMapValues}. A format whose numbers come in several kinds (byte, int, double ...)
 * should make {@code createNumeric} keep the Number's kind, or override the typed create methods.
 */
public interface DynamicOps<T> {
    /** The value that stands for "nothing" (the prefix of a fresh encode). */
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> input);

    /** A map from the given key/value pairs; keys are values made with createString. */
    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements when input is a list, otherwise an error. */
    DataResult<Stream<T>> getStream(T input);

    /** The key/value pairs when input is a map, otherwise an error. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    /** Stored as a byte 1 or 0 unless the format overrides it. */
    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(entry -> Pair.of(entry.getKey(), entry.getValue())));
    }

    /** The map's pairs as a map keyed by string, in order; errors if input is not a map. */
    default DataResult<Map<String, T>> getMapEntries(T input) {
        return getMapValues(input).flatMap(pairs -> {
            Map<String, T> out = new LinkedHashMap<>();
            List<String> bad = new ArrayList<>();
            pairs.forEach(pair -> getStringValue(pair.getFirst()).result().ifPresentOrElse(
                    key -> out.put(key, pair.getSecond()),
                    () -> bad.add(String.valueOf(pair.getFirst()))));
            if (!bad.isEmpty()) {
                return DataResult.error(() -> "Map keys are not strings: " + bad, out);
            }
            return DataResult.success(out);
        });
    }

    /** The value under key when input is a map holding it. */
    default DataResult<T> get(T input, String key) {
        return getMapEntries(input).flatMap(entries -> entries.containsKey(key)
                ? DataResult.success(entries.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }

    /** A copy of map (or of an empty map, when map is empty()) with key set to value. */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        return mergeToMap(map, Map.of(key, value));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Map<T, T> merged = new LinkedHashMap<>();
        if (!Objects.equals(map, empty())) {
            DataResult<Stream<Pair<T, T>>> existing = getMapValues(map);
            if (existing.isError()) {
                return DataResult.error(() -> "Not a map: " + map, map);
            }
            existing.result().orElseThrow().forEach(pair -> merged.put(pair.getFirst(), pair.getSecond()));
        }
        merged.putAll(values);
        return DataResult.success(createMap(merged));
    }

    /**
     * Rebuilds input in another format: maps, lists, strings and numbers are carried over in
     * that order of checks; anything else becomes the other format's empty value.
     */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.result().orElseThrow()
                    .map(pair -> Pair.of(convertTo(outOps, pair.getFirst()), convertTo(outOps, pair.getSecond()))));
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return outOps.createString(string.result().orElseThrow());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return outOps.createList(list.result().orElseThrow().map(element -> convertTo(outOps, element)));
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            return outOps.createNumeric(number.result().orElseThrow());
        }
        return outOps.empty();
    }
}
