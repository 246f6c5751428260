/*
 * Registry of per-body runtimes, serving both the read and write ports. Submitting a control
 * creates a BodyRuntime on first use, while removing a control never creates one. Reads resolve a
 * level position to a body through the installed lookup, fall back to the level's ground, and
 * return the latest published view. Wake-up requests go to a replaceable action that does nothing
 * until setWakeUpAction installs one.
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
    private volatile Consumer<BodyId> wakeUpAction = ignored -> {};

    public BodyRuntime body(BodyId bodyId) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one id share a
        // single runtime.
        return bodies.computeIfAbsent(bodyId, BodyRuntime::new);
    }

    public Collection<BodyRuntime> bodies() {
        return bodies.values();
    }

    /**
     * No snapshot is ever published for the ground, so it reads as the identity view, as in the
     * physics step.
     */
    public Optional<PhysicsBodyView> readLatest(BodyId bodyId) {
        if (bodyId.isGround()) {
            return Optional.of(PhysicsSnapshot.identity(bodyId, 1L));
        }
        // An unknown body gives an empty Optional and is not created.
        return Optional.ofNullable(bodies.get(bodyId)).map(BodyRuntime::view);
    }

    public void setBodyLookup(PhysicsBodyLookup bodyLookup) {
        this.bodyLookup = bodyLookup;
    }

    void setWakeUpAction(Consumer<BodyId> wakeUpAction) {
        this.wakeUpAction = Objects.requireNonNull(wakeUpAction, "wakeUpAction");
    }

    public void remove(BodyId bodyId) {
        // Removing from the map before closing means a later body(id) call creates a fresh runtime
        // instead of returning the closed one.
        BodyRuntime body = bodies.remove(bodyId);
        if (body != null) {
            body.close();
        }
    }

    public void clear() {
        for (BodyRuntime body : bodies.values()) {
            body.close();
        }
        bodies.clear();
    }

    @Override
    public PhysicsBodyView readSelf(Level level, BlockPos pos) {
        if (level == null) {
            return PhysicsBodyView.EMPTY;
        }
        // The or step applies only when no body is found, and the ground id then always yields the
        // identity view. EMPTY results only for a null level, or when a non-ground body is found
        // but has no runtime yet.
        return bodyLookup.bodyAt(level, pos)
                .or(() -> Optional.of(bodyLookup.ground(level)))
                .flatMap(this::readLatest)
                .orElse(PhysicsBodyView.EMPTY);
    }

    @Override
    public Optional<PhysicsBodyView> read(BodyId bodyId) {
        return readLatest(bodyId);
    }

    @Override
    public void submitControl(BodyId targetBody, Object ownerKey, PhysicsControl control) {
        body(targetBody).replaceControl(ownerKey, control);
    }

    @Override
    public void removeControl(BodyId targetBody, Object ownerKey) {
        // For a body with no runtime this does nothing, instead of creating one as submitControl
        // would.
        Optional.ofNullable(bodies.get(targetBody)).ifPresent(body -> body.removeControl(ownerKey));
    }

    @Override
    public void wakeUp(BodyId targetBody) {
        // Rejects null before handing the id to the installed action.
        wakeUpAction.accept(Objects.requireNonNull(targetBody, "targetBody"));
    }
}
