/*
 * Keeps an ordered set of lifecycle listeners keyed by id and delivers each context to them in
 * turn. Register and unregister are synchronized and rebuild the order, while dispatch takes no
 * lock and walks a copy-on-write snapshot, so listeners may register or close during delivery.
 * Each entry is also the caller's subscription handle, and its active flag lets a snapshot taken
 * earlier skip entries removed mid-dispatch.
 */
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.Synaxis;

import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;

public final class PhysicsBodyLifecycleEventBus implements PhysicsBodyLifecycleEvents {

    private final CopyOnWriteArrayList<Entry> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized PhysicsBodyLifecycleSubscription register(
            ResourceLocation id,
            int priority,
            PhysicsBodyLifecycleListener listener
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(listener, "listener");
        // An earlier entry under the same id is deactivated and dropped, so one id never holds two
        // listeners and the old handle then reports inactive.
        unregister(id);
        Entry entry = new Entry(id, priority, listener);
        listeners.add(entry);
        // Ascending priority, so a listener at -10 runs before one at 0; equal priorities fall
        // back to the id's string form, which keeps the order the same from run to run.
        listeners.sort(Comparator.comparingInt(Entry::priority)
                .thenComparing(entryToSort -> entryToSort.id().toString()));
        return entry;
    }

    @Override
    public synchronized void unregister(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        listeners.removeIf(entry -> {
            if (!entry.id().equals(id)) {
                return false;
            }
            entry.deactivate();
            return true;
        });
    }

    public void dispatch(PhysicsBodyLifecycleContext context) {
        Objects.requireNonNull(context, "context");
        // The loop sees the list as it stood when iteration began, so entries closed meanwhile are
        // still visited, which is why the active check comes first.
        for (Entry entry : listeners) {
            if (!entry.active()) {
                continue;
            }
            // A failing listener is logged and skipped so the rest still receive the event; errors
            // that are not RuntimeException are not caught and end the dispatch.
            try {
                entry.listener().onBodyLifecycle(context);
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn(
                        "Physics body lifecycle listener {} failed for {} ({})",
                        entry.id(),
                        context.bodyId(),
                        context.reason(),
                        exception
                );
            }
        }
    }

    private final class Entry implements PhysicsBodyLifecycleSubscription {

        private final ResourceLocation id;
        private final int priority;
        private final PhysicsBodyLifecycleListener listener;
        /**
         * Starts true and only ever goes false, through unregister or close; the atomic lets
         * dispatch threads see the change without holding the bus lock.
         */
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Entry(ResourceLocation id, int priority, PhysicsBodyLifecycleListener listener) {
            this.id = id;
            this.priority = priority;
            this.listener = listener;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public boolean active() {
            return active.get();
        }

        @Override
        public void close() {
            // The flag is cleared first so a dispatch already walking an older snapshot skips this
            // entry; remove matches by identity, since Entry does not override equals, so a newer
            // entry under the same id is untouched.
            deactivate();
            listeners.remove(this);
        }

        private int priority() {
            return priority;
        }

        private PhysicsBodyLifecycleListener listener() {
            return listener;
        }

        private void deactivate() {
            active.set(false);
        }
    }

}
