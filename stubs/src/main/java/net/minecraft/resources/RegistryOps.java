// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: a plain replacement written from this program's callers.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/** A format that also knows the registries, so codecs of registry elements can look them up. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    protected RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate instanceof RegistryOps<T> r ? r.delegate : delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }

    public <U> RegistryOps<U> withParent(DynamicOps<U> ops) {
        return ops == delegate ? (RegistryOps<U>) (RegistryOps<?>) this : new RegistryOps<>(ops, registries);
    }

    /**
     * Only the methods overridden below reach the delegate. Any other DynamicOps method runs as
     * the interface itself defines it, whereas the game's RegistryOps, through its delegating base
     * class, hands those to the delegate as well.
     */
    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createByte(byte value) {
        return delegate.createByte(value);
    }

    @Override
    public T createShort(short value) {
        return delegate.createShort(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createLong(long value) {
        return delegate.createLong(value);
    }

    @Override
    public T createFloat(float value) {
        return delegate.createFloat(value);
    }

    @Override
    public T createDouble(double value) {
        return delegate.createDouble(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createList(Stream<T> input) {
        return delegate.createList(input);
    }

    @Override
    public T createMap(Stream<Pair<T, T>> map) {
        return delegate.createMap(map);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }

    @Override
    public DataResult<T> mergeToMap(T map, Map<T, T> values) {
        return delegate.mergeToMap(map, values);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
