package com.brabefen.synaxis.foundation.physics;

/**
 * Write entry point for submitting physics controls.
 */
public interface PhysicsWritePort {

    void submitControl(BodyId body, WorldBlockPos owner, PhysicsControl control);

    /**
     * This takes the same body and owner pair that submitControl takes.
     */
    void removeControl(BodyId body, WorldBlockPos owner);

    void wakeUp(BodyId body);
}
