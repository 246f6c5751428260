/*
 * Keeps topology listeners in a list sorted by ascending priority, then by id text, and calls each
 * active one in that order from dispatch. Register and unregister are synchronized and rewrite the
 * copy-on-write list. Dispatch walks a snapshot without locking, so an entry removed during
 * dispatch is skipped through its active flag. A listener that throws a RuntimeException is
 * logged, and the remaining listeners still run.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.Synaxis;

import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;

public final class ConstraintTopologyEventBus implements ConstraintTopologyEvents {
    private final CopyOnWriteArrayList<Entry> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized ConstraintTopologySubscription register(
            ResourceLocation id,
            int priority,
            ConstraintTopologyListener listener
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(listener, "listener");
        // Registering an id again drops and deactivates the earlier entry, so each id appears at
        // most once in the list.
        unregister(id);
        Entry entry = new Entry(id, priority, listener);
        listeners.add(entry);
        // Lower priority runs first, and ties are ordered by the id string; for example, ids a:x
        // and b:y, both at priority 0, run a:x first.
        listeners.sort(Comparator.comparingInt(Entry::priority).thenComparing(e -> e.id().toString()));
        return entry;
    }

    @Override
    public synchronized void unregister(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        listeners.removeIf(entry -> {
            if (!entry.id().equals(id)) return false;
            entry.deactivate();
            return true;
        });
    }

    public void dispatch(ConstraintTopologyContext context) {
        Objects.requireNonNull(context, "context");
        for (Entry entry : listeners) {
            // The iteration snapshot can still hold entries that were closed or unregistered after
            // the loop began; the active flag filters them out.
            if (!entry.active()) continue;
            try {
                entry.listener().onTopologyChanged(context);
            } catch (RuntimeException e) {
                Synaxis.LOGGER.warn("Constraint topology listener {} failed for cause {} in {}",
                        entry.id(), context.cause(), context.level().dimension().location(), e);
            }
        }
    }

    /**
     * Serves as both the list element and the subscription handle returned to callers, so closing
     * the handle removes exactly this registration.
     */
    private final class Entry implements ConstraintTopologySubscription {
        private final ResourceLocation id;
        private final int priority;
        private final ConstraintTopologyListener listener;
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Entry(ResourceLocation id, int priority, ConstraintTopologyListener listener) {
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
            // Removes only this entry; a listener registered later under the same id stays.
            synchronized (ConstraintTopologyEventBus.this) {
                deactivate();
                listeners.remove(this);
            }
        }

        private int priority() {
            return priority;
        }

        private ConstraintTopologyListener listener() {
            return listener;
        }

        private void deactivate() {
            active.set(false);
        }
    }
}
