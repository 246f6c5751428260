/*
 * Holds per-body runtime state keyed by BodyId in a concurrent map and serves both physics ports
 * from it. Submitting control creates a body's runtime on demand, while reads and control removal
 * only look up existing entries. Block positions resolve to bodies through a swappable lookup, and
 * wake-up requests go to a pluggable action.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class PhysicsRuntime implements PhysicsReadPort, PhysicsWritePort {
    private final ConcurrentMap<BodyId, BodyRuntime> bodies = new ConcurrentHashMap<>();
    private volatile PhysicsBodyLookup bodyLookup = PhysicsBodyLookup.EMPTY;
    /**
     * No-op until setWakeUpAction installs another; volatile so a swap made on one thread is seen
     * by others.
     */
    private volatile Consumer<BodyId> wakeUpAction = ignored -> {
    };

    public BodyRuntime body(BodyId bodyId) {
        // Creates and stores a BodyRuntime on first request, so later calls with the same id get
        // the same instance.
        return this.bodies.computeIfAbsent(bodyId, BodyRuntime::new);
    }

    public Collection<BodyRuntime> bodies() {
        // Live view of the map's values, not a copy.
        return this.bodies.values();
    }

    public Optional<PhysicsBodyView> readLatest(BodyId bodyId) {
        return Optional.ofNullable(this.bodies.get(bodyId)).map(BodyRuntime::view);
    }

    public void setBodyLookup(PhysicsBodyLookup bodyLookup) {
        this.bodyLookup = bodyLookup;
    }

    void setWakeUpAction(Consumer<BodyId> wakeUpAction) {
        this.wakeUpAction = Objects.requireNonNull(wakeUpAction, "wakeUpAction");
    }

    public void remove(BodyId bodyId) {
        BodyRuntime runtime = this.bodies.remove(bodyId);
        if (runtime != null) {
            runtime.close();
        }
    }

    @Override
    public PhysicsBodyView readSelf(Level level, BlockPos pos) {
        if (level == null) {
            return PhysicsBodyView.EMPTY;
        }
        // Falls back to the level's ground body when no body is at pos; if that id has no runtime
        // yet, the result is EMPTY.
        return this.bodyLookup.bodyAt(level, pos)
                .or(() -> Optional.of(this.bodyLookup.ground(level)))
                .flatMap(this::readLatest)
                .orElse(PhysicsBodyView.EMPTY);
    }

    @Override
    public Optional<PhysicsBodyView> read(BodyId bodyId) {
        return this.readLatest(bodyId);
    }

    @Override
    public void submitControl(BodyId targetBody, WorldBlockPos owner, PhysicsControl control) {
        this.body(targetBody).replaceControl(owner, control);
    }

    @Override
    public void removeControl(BodyId targetBody, WorldBlockPos owner) {
        Optional.ofNullable(this.bodies.get(targetBody))
                .ifPresent(runtime -> runtime.removeControl(owner));
    }

    @Override
    public void wakeUp(BodyId targetBody) {
        this.wakeUpAction.accept(Objects.requireNonNull(targetBody, "targetBody"));
    }
}
