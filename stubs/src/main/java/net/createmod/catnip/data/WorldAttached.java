// Stand-in for Catnip's net.createmod.catnip.data.WorldAttached: a plain replacement written from this program's callers.
package net.createmod.catnip.data;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.world.level.LevelAccessor;

/** One value per level, made on first use; forgotten when the level is gone. */
public class WorldAttached<T> {
    /**
     * Weak synchronized map: a value goes once its level is collected, whereas Catnip keeps a
     * plain map cleared by an explicit level-unload call.
     */
    private final Map<LevelAccessor, T> attached = Collections.synchronizedMap(new WeakHashMap<>());
    private final Function<LevelAccessor, T> factory;

    public WorldAttached(Function<LevelAccessor, T> factory) {
        this.factory = factory;
    }

    public T get(LevelAccessor level) {
        synchronized (attached) {
            T value = attached.get(level);
            if (value == null) {
                value = factory.apply(level);
                attached.put(level, value);
            }
            return value;
        }
    }

    public void put(LevelAccessor level, T value) {
        attached.put(level, value);
    }

    public T remove(LevelAccessor level) {
        return attached.remove(level);
    }

    public void empty(BiConsumer<LevelAccessor, T> finalizer) {
        synchronized (attached) {
            attached.forEach(finalizer);
            attached.clear();
        }
    }

    public void forEach(BiConsumer<LevelAccessor, T> consumer) {
        synchronized (attached) {
            attached.forEach(consumer);
        }
    }
}
