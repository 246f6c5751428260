// Stand-in for Catnip's net.createmod.catnip.data.Couple: a plain replacement written from this program's callers.
package net.createmod.catnip.data;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** Two values of one type, compared by value. */
public class Couple<T> extends Pair<T, T> implements Iterable<T> {

    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public static <T> Couple<T> create(Supplier<T> factory) {
        return new Couple<>(factory.get(), factory.get());
    }

    public T get(boolean first) {
        return first ? getFirst() : getSecond();
    }

    public void set(boolean first, T value) {
        if (first) {
            setFirst(value);
        } else {
            setSecond(value);
        }
    }

    public <S> Couple<S> map(Function<T, S> function) {
        return create(function.apply(first), function.apply(second));
    }

    @Override
    public Couple<T> swap() {
        return create(second, first);
    }

    @Override
    public Couple<T> copy() {
        return create(first, second);
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Arrays.asList(first, second).iterator();
    }

    public List<T> asList() {
        return java.util.Arrays.asList(first, second);
    }
}
