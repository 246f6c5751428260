/*
 * Controller abstraction with a settable target, a current value, and a per-step output.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public interface DynamicControllerPort {
    double target();

    void setTarget(double target);

    double value();

    double step(DynamicControllerStep step);
}
