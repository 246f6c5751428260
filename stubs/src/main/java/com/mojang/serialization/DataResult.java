// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: a plain replacement written from this program's callers.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The outcome of an encode or decode: either a value, or an error message with an optional
 * partial value.
 */
public final class DataResult<R> {
    /**
     * Unlike DataFixerUpper, where DataResult is a sealed interface with Success and Error records
     * that also carry a Lifecycle, this stub is a single class with a success flag and keeps no
     * lifecycle.
     */
    private final R value;
    private final boolean success;
    private final Supplier<String> message;
    private final R partial;

    private DataResult(R value, boolean success, Supplier<String> message, R partial) {
        this.value = value;
        this.success = success;
        this.message = message;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, false, message, partial);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    /** The value when successful, otherwise empty. */
    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error message when failed, otherwise empty. */
    public Optional<String> errorMessage() {
        return success ? Optional.empty() : Optional.of(message.get());
    }

    /** The value, or on error the partial value (if any) after the message is passed to onError. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (success) {
            return Optional.ofNullable(value);
        }
        onError.accept(message.get());
        return Optional.ofNullable(partial);
    }

    public Optional<R> resultOrPartial() {
        return success ? Optional.ofNullable(value) : Optional.ofNullable(partial);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (success) {
            return success(function.apply(value));
        }
        return new DataResult<>(null, false, message, partial == null ? null : function.apply(partial));
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (success) {
            return function.apply(value);
        }
        if (partial == null) {
            return new DataResult<>(null, false, message, null);
        }
        DataResult<T> next = function.apply(partial);
        Supplier<String> combined = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(null, false, combined, next.success ? next.value : next.partial);
    }

    public DataResult<R> mapError(Function<String, String> function) {
        return success ? this : new DataResult<>(null, false, () -> function.apply(message.get()), partial);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (success) {
            return value;
        }
        throw exception.apply(message.get());
    }

    @Override
    public String toString() {
        return success ? "DataResult[" + value + "]" : "DataResult.Error[" + message.get() + "]";
    }
}
