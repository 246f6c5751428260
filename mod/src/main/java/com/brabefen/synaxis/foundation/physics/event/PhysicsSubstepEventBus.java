/*
 * Keeps, for each substep phase, an ordered list of id-named listeners and calls them in that
 * order when dispatch gets a context for that phase. Register and unregister are synchronized and
 * change a copy-on-write list, so dispatch iterates without a lock while others change the lists.
 * Each registration returns an Entry that is also its subscription handle; a deactivated entry is
 * skipped even if a dispatch's snapshot still holds it. A listener that throws a runtime exception
 * is logged and the rest still run.
 */
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.Synaxis;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;

public final class PhysicsSubstepEventBus implements PhysicsSubstepEvents {
    /**
     * The constructor puts one empty list per phase here, so listeners.get(phase) is never null.
     */
    private final EnumMap<PhysicsSubstepPhase, CopyOnWriteArrayList<Entry>> listeners = new EnumMap<>(PhysicsSubstepPhase.class);

    public PhysicsSubstepEventBus() {
        for (PhysicsSubstepPhase phase : PhysicsSubstepPhase.values()) {
            listeners.put(phase, new CopyOnWriteArrayList<>());
        }
    }

    @Override
    public synchronized PhysicsSubstepSubscription register(
            ResourceLocation id,
            PhysicsSubstepPhase phase,
            int priority,
            PhysicsSubstepListener listener
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(listener, "listener");
        // An id is unique within a phase: registering it again first removes and deactivates the
        // old entry, so the old handle then reports inactive.
        unregister(id, phase);
        Entry entry = new Entry(id, phase, priority, listener);
        CopyOnWriteArrayList<Entry> phaseListeners = listeners.get(phase);
        phaseListeners.add(entry);
        // Lower priority runs first; equal priorities fall back to the id string, so priority 0
        // "a:x" runs before priority 0 "b:y" whatever the registration order.
        phaseListeners.sort(Comparator.comparingInt(Entry::priority).thenComparing(entryToSort -> entryToSort.id().toString()));
        return entry;
    }

    @Override
    public synchronized void unregister(ResourceLocation id, PhysicsSubstepPhase phase) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(phase, "phase");
        listeners.get(phase).removeIf(entry -> {
            if (!entry.id().equals(id)) {
                return false;
            }
            entry.deactivate();
            return true;
        });
    }

    public void dispatch(PhysicsSubstepContext context) {
        Objects.requireNonNull(context, "context");
        // Walks the snapshot the list had when the loop began; entries added meanwhile wait for
        // the next dispatch.
        for (Entry entry : listeners.get(context.phase())) {
            if (!entry.active()) {
                continue;
            }
            try {
                entry.listener().onSubstep(context);
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn(
                        "Physics substep listener {} failed in phase {}",
                        entry.id(),
                        context.phase(),
                        exception
                );
            }
        }
    }

    private final class Entry implements PhysicsSubstepSubscription {
        private final ResourceLocation id;
        private final PhysicsSubstepPhase phase;
        private final int priority;
        private final PhysicsSubstepListener listener;
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Entry(ResourceLocation id, PhysicsSubstepPhase phase, int priority, PhysicsSubstepListener listener) {
            this.id = id;
            this.phase = phase;
            this.priority = priority;
            this.listener = listener;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public PhysicsSubstepPhase phase() {
            return phase;
        }

        @Override
        public boolean active() {
            return active.get();
        }

        @Override
        public void close() {
            deactivate();
            listeners.get(phase).remove(this);
        }

        private int priority() {
            return priority;
        }

        private PhysicsSubstepListener listener() {
            return listener;
        }

        private void deactivate() {
            active.set(false);
        }
    }
}
