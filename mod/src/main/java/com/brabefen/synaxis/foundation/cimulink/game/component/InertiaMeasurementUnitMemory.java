/*
 * Holds the latest inertial sample between the component's step calls. sample() replaces all six
 * values at once, and writeTo() copies them to the output ports declared by
 * InertiaMeasurementUnitComponent. Until the first sample, the rotation is the identity quaternion
 * and every vector is zero.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

public final class InertiaMeasurementUnitMemory implements ComponentMemory {
    /**
     * The components are (x, y, z, w), so w = 1 is the identity rotation rather than a zero
     * quaternion.
     */
    private SignalValue.Quaternion rotation = new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
    private SignalValue.Vec3 velocity = new SignalValue.Vec3(0.0, 0.0, 0.0);
    private SignalValue.Vec3 position = new SignalValue.Vec3(0.0, 0.0, 0.0);
    private SignalValue.Vec3 positionCenterOfMass = new SignalValue.Vec3(0.0, 0.0, 0.0);
    private SignalValue.Vec3 velocityCenterOfMass = new SignalValue.Vec3(0.0, 0.0, 0.0);
    private SignalValue.Vec3 omega = new SignalValue.Vec3(0.0, 0.0, 0.0);

    /**
     * Each null argument falls back to its own default on its own, so one missing value does not
     * discard the others.
     */
    public void sample(
            SignalValue.Quaternion rotation,
            SignalValue.Vec3 velocity,
            SignalValue.Vec3 position,
            SignalValue.Vec3 positionCenterOfMass,
            SignalValue.Vec3 velocityCenterOfMass,
            SignalValue.Vec3 omega
    ) {
        this.rotation = rotation == null ? new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0) : rotation;
        this.velocity = velocity == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : velocity;
        this.position = position == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : position;
        this.positionCenterOfMass = positionCenterOfMass == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : positionCenterOfMass;
        this.velocityCenterOfMass = velocityCenterOfMass == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : velocityCenterOfMass;
        this.omega = omega == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : omega;
    }

    /**
     * Writes all six outputs on every call, so a reader always sees a complete set even when the
     * last sample used defaults.
     */
    public void writeTo(SignalWriter out) {
        out.write(InertiaMeasurementUnitComponent.ROTATION, rotation);
        out.write(InertiaMeasurementUnitComponent.VELOCITY, velocity);
        out.write(InertiaMeasurementUnitComponent.POSITION, position);
        out.write(InertiaMeasurementUnitComponent.POSITION_COM, positionCenterOfMass);
        out.write(InertiaMeasurementUnitComponent.VELOCITY_COM, velocityCenterOfMass);
        out.write(InertiaMeasurementUnitComponent.OMEGA, omega);
    }
}
