/*
 * Tests the motor's PID port and the force control that drives the motor with it. The port steps a
 * DynamicControllerStep of measured value, measured speed, angular flag and time step against a
 * set target, keeping its integral and previous error between steps. The force control feeds the
 * companion's measured speed to that port and applies the result as torque.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.RecordingStepContext;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The motor's PID port, and the force control that turns its output into torque. */
class SynchronizedDynamicControllerPortTest {
    @Test
    void linearModeSumsProportionalIntegralAndDerivativeTerms() {
        // Proportional 2, integral 0.5, derivative 0.1: the first step's terms are 2*6 = 12,
        // 0.5*0.6 = 0.3 and 0.1*60 = 6.
        SynchronizedDynamicControllerPort pid = new SynchronizedDynamicControllerPort(new DynamicControllerGains(2.0, 0.5, 0.1));
        pid.setTarget(10.0);
        // error 6, integral 0.6, derivative 6/0.1 = 60
        assertEquals(12.0 + 0.3 + 6.0, pid.step(new DynamicControllerStep(4.0, 0.0, false, 0.1)), 1e-9);
        // error 3, integral 0.9, derivative -3/0.1 = -30
        assertEquals(6.0 + 0.45 - 3.0, pid.step(new DynamicControllerStep(7.0, 0.0, false, 0.1)), 1e-9);
        // value() reports the last measured value, not the output.
        assertEquals(7.0, pid.value(), 0.0);
        // A null step yields 0 rather than failing.
        assertEquals(0.0, pid.step(null), 0.0);

        // The second argument bounds the integral by its magnitude: two one-second steps at error
        // 100 would accumulate 200, but the output stays at 1.
        SynchronizedDynamicControllerPort windup = new SynchronizedDynamicControllerPort(new DynamicControllerGains(0.0, 1.0, 0.0), -1.0);
        windup.setTarget(100.0);
        windup.step(new DynamicControllerStep(0.0, 0.0, false, 1.0));
        assertEquals(1.0, windup.step(new DynamicControllerStep(0.0, 0.0, false, 1.0)), 1e-9, "integral held at |limit| = 1");
        // A non-finite step falls back to 1/60 s.
        SynchronizedDynamicControllerPort integral = new SynchronizedDynamicControllerPort(new DynamicControllerGains(0.0, 1.0, 0.0));
        integral.setTarget(100.0);
        // With the 1/60 s fallback the integral after one step is 100/60, and gain 1 passes it
        // straight through.
        assertEquals(100.0 / 60.0, integral.step(new DynamicControllerStep(0.0, 0.0, false, Double.NaN)), 1e-9);
    }

    @Test
    void angularModeWrapsTheErrorAndDropsADerivativeTheSpeedCannotExplain() {
        SynchronizedDynamicControllerPort pid = new SynchronizedDynamicControllerPort(new DynamicControllerGains(10.0, 0.0, 5.0));
        pid.setTarget(3.1);
        // Going the short way across the seam, the error is about -0.083 rather than 6.2.
        double firstError = 6.2 - 2.0 * Math.PI; // 3.1 - (-3.1), wrapped across the seam
        // First step: the error jumps from 0 with no measured speed, so no derivative kick.
        assertEquals(10.0 * firstError, pid.step(new DynamicControllerStep(-3.1, 0.0, true, 0.05)), 1e-9);
        // The measured speed (1 rad/s * 0.05 s * 3 = 0.15) explains a 0.05 rad change: derivative kept.
        double secondError = 6.15 - 2.0 * Math.PI;
        double expected = 10.0 * secondError + 5.0 * (secondError - firstError) / 0.05;
        assertEquals(expected, pid.step(new DynamicControllerStep(-3.05, 1.0, true, 0.05)), 1e-9);
    }

    @Test
    void forceControlScalesByCompanionInertiaAddsLiveTorqueAndCountersOnTheMotorBody() {
        BodyId self = id(1);
        BodyId companion = id(2);
        var motorBody = body(self, new Vector3d(), new Quaterniond(), new Vector3d(), new Vector3d(), 5.0,
                new Vector3d(1, 1, 1), new Vector3d());
        var companionBody = body(companion, new Vector3d(0, 1, 0), new Quaterniond(), new Vector3d(),
                new Vector3d(0, 1, 0), 2.0, new Vector3d(7, 3, 7), new Vector3d());
        // Only a proportional gain: the target is a speed of 5, and the companion's angular
        // velocity about Y supplies the measured 1.
        SynchronizedDynamicControllerPort pid = new SynchronizedDynamicControllerPort(new DynamicControllerGains(2.0, 0.0, 0.0));
        pid.setTarget(5.0);
        SynchronizedDynamicMotorLiveInputs live = new SynchronizedDynamicMotorLiveInputs();
        // Live torque is added after the inertia scaling, not fed through the PID.
        live.setOutputTorque(1.0);
        AtomicReference<DynamicMotorTelemetry> telemetry = new AtomicReference<>();
        DynamicMotorForceControl control = new DynamicMotorForceControl(
                new AtomicReference<>(new DynamicMotorConfig(self, companion, Direction.UP, Direction.UP, false)),
                new AtomicReference<>(new DynamicMotorForceConfig(true, true)), live, pid, new RevoluteMotorKinematics(), telemetry);
        RecordingStepContext ctx = new RecordingStepContext(companionBody, 0.05, motorBody);

        control.tick(ctx);
        // speed error 5 - 1 = 4 -> output 8; inertia about Y is 3 -> 24; plus live torque 1.
        assertEquals(25.0, ctx.applied(companion, "torque").get(0).vector().y, 1e-9);
        // The motor body receives the full torque reversed.
        assertEquals(-25.0, ctx.applied(self, "torque").get(0).vector().y, 1e-9);
        // The companion also gets an upward force of 20, ten times its mass 2.
        assertEquals(20.0, ctx.applied(companion, "force").get(0).vector().y, 1e-9);
        // Telemetry reports the total torque applied, 25, not the PID output 8.
        assertEquals(25.0, telemetry.get().outputTorque(), 1e-9);
        assertEquals(1.0, telemetry.get().speed(), 1e-9);
    }
}
