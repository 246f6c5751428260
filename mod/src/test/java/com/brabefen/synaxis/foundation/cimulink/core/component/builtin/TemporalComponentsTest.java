/*
 * Drives each temporal builtin through a single-node circuit and checks its output step by step.
 * Every check goes through the tick helper, which advances the runtime one game tick and then
 * reads a public output, so inputs set before a call take effect on that tick. The tests cover D
 * and T flip-flops under both clock modes, a shifter under both clock modes, a low-pass filter
 * with reset, a PID controller, and an input port node whose memory receives external values
 * directly.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.F;
import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.NODE;
import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.T;
import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.single;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Flip-flops, shifter, low-pass, PID and the input port, each as a node the circuit compiler builds. */
class TemporalComponentsTest {
    /**
     * Steps the whole circuit once in the game-tick domain, then reads the named output. The
     * returned value therefore reflects every input set before the call.
     */
    private static SignalValue tick(CircuitRuntime runtime, String output) {
        runtime.tick(EvalContext.GAME_TICK);
        return runtime.output(output);
    }

    @Test
    void flipFlopsSampleEveryTickOrOnlyOnARisingClockEdge() {
        FlipFlopComponent type = new FlipFlopComponent();
        // In EVERY_TICK mode the schema has no clock port, only "value".
        assertEquals(List.of("value"), type.schema(new FlipFlopConfig(FlipFlopMode.D, ClockMode.EVERY_TICK, false))
                .inputs().stream().map(PortDef::name).toList());

        CircuitRuntime edge = single(FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.D, ClockMode.RISING_EDGE, false));
        edge.setInput("value", T);
        assertEquals(F, tick(edge, "out"));          // clock low: holds the initial value
        edge.setInput("clk", T);
        assertEquals(T, tick(edge, "out"));          // rising edge: samples value
        edge.setInput("value", F);
        assertEquals(T, tick(edge, "out"));          // clock still high: no new edge
        edge.setInput("clk", F);
        tick(edge, "out");
        edge.setInput("clk", T);
        assertEquals(F, tick(edge, "out"));          // next edge samples the new value

        // Sampled every tick in T mode, a high value makes the output read F then T on successive
        // ticks, and a low value holds the last output of T.
        CircuitRuntime toggle = single(FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.T, ClockMode.EVERY_TICK, true));
        toggle.setInput("value", T);
        assertEquals(F, tick(toggle, "out"));
        assertEquals(T, tick(toggle, "out"));
        toggle.setInput("value", F);
        assertEquals(T, tick(toggle, "out"));
    }

    @Test
    void shifterDelaysByItsConfiguredCountOfShifts() {
        // Two shifts with every-tick clocking turn inputs 1, 2, 3, 4 into outputs 0, 0, 1, 2. Each
        // value appears two ticks after it was set, and the first two reads give the zero real.
        CircuitRuntime everyTick = single(ShifterComponent.ID, new ShifterConfig(GenericSignalMode.REAL, 2, ClockMode.EVERY_TICK));
        List<Double> seen = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            everyTick.setInput("value", new SignalValue.Real(i));
            seen.add(((SignalValue.Real) tick(everyTick, "out")).value());
        }
        assertEquals(List.of(0.0, 0.0, 1.0, 2.0), seen);

        // With zero shifts and rising-edge clocking, the output follows the value only on a clock
        // edge. T appears when clk rises, and switching the value to F while clk stays high leaves
        // T.
        CircuitRuntime clocked = single(ShifterComponent.ID, new ShifterConfig(GenericSignalMode.BOOLEAN, 0, ClockMode.RISING_EDGE));
        clocked.setInput("value", T);
        assertEquals(F, tick(clocked, "out"));
        clocked.setInput("clk", T);
        assertEquals(T, tick(clocked, "out"));
        clocked.setInput("value", F);
        assertEquals(T, tick(clocked, "out"));
    }

    @Test
    void lowPassApproachesItsInputAndResetReturnsToTheInitialValue() {
        // Tau is 0.25 and the initial value is 0.5, which is also where reset returns the output.
        // The step size of 0.05 per game tick comes from the alpha comment below.
        CircuitRuntime filter = single(LowPassFilterComponent.ID, new LowPassFilterConfig(0.25, 0.5));
        filter.setInput("in", new SignalValue.Real(2.0));
        // alpha = dt / (tau + dt) = 0.05 / 0.30 = 1/6
        double first = 0.5 + (2.0 - 0.5) / 6.0;
        // The first tick gives 0.5 + 1.5/6 = 0.75. The second gives 0.75 + 1.25/6 ≈ 0.9583, each
        // tick closing a sixth of the remaining gap to 2.0.
        assertEquals(first, ((SignalValue.Real) tick(filter, "out")).value(), 1e-12);
        assertEquals(first + (2.0 - first) / 6.0, ((SignalValue.Real) tick(filter, "out")).value(), 1e-12);
        // With reset high, the next tick returns exactly the initial 0.5 instead of filtering
        // further toward 2.0.
        filter.setInput("reset", T);
        assertEquals(new SignalValue.Real(0.5), tick(filter, "out"));
    }

    @Test
    void pidIntegratesClampsItsOutputAndHoldsWhileDisabled() {
        PidControllerConfig config = new PidControllerConfig(1.0, 2.0, 0.0, -1.0, 1.0, -1.0, 1.0, 0.0,
                PidDerivativeMode.MEASUREMENT, PidAntiWindupMode.CLAMP, 0.0, 0.0, 0.0);
        CircuitRuntime pid = single(PidControllerComponent.ID, config);
        pid.setInput("setpoint", new SignalValue.Real(0.5));
        // p = 0.5, integral = 0.5 * 0.05, i = 2 * integral
        assertEquals(new SignalValue.Real(0.55), tick(pid, "out"));
        assertEquals(new SignalValue.Real(0.6), tick(pid, "out"));
        assertEquals(F, pid.output("saturated"));

        pid.setInput("enable", F);
        // While disabled, out reads 0.0 but the i output stays at 0.1, so the integral term is
        // held, not cleared.
        assertEquals(new SignalValue.Real(0.0), tick(pid, "out"));
        assertEquals(new SignalValue.Real(0.1), pid.output("i"));

        pid.setInput("enable", T);
        pid.setInput("setpoint", new SignalValue.Real(5.0));
        // A setpoint of 5 would push the sum far above 1. Out stops at 1.0 and saturated reports
        // true.
        assertEquals(new SignalValue.Real(1.0), tick(pid, "out"));
        assertEquals(T, pid.output("saturated"));
    }

    @Test
    void anInputPortPublishesAnExternalValueOnlyAtTheNextStep() {
        CircuitRuntime port = single(InputPortComponent.ID, InputPortConfig.real(1.5));
        // The node's memory is fetched once and written to directly, standing in for an outside
        // source.
        GenericInputPortMemory memory = (GenericInputPortMemory) port.memory(NODE).orElseThrow();
        assertEquals(new SignalValue.Real(1.5), tick(port, "out"));
        memory.acceptExternal(new SignalValue.Real(4.0));
        // acceptExternal alone leaves the published output unchanged until the runtime ticks.
        assertEquals(new SignalValue.Real(1.5), port.output("out"));
        assertEquals(new SignalValue.Real(4.0), tick(port, "out"));
        // A value of the wrong kind or a non-finite one falls back to the configured value.
        memory.acceptExternal(new SignalValue.Bool(true));
        assertEquals(new SignalValue.Real(1.5), tick(port, "out"));
        memory.acceptExternal(new SignalValue.Real(Double.NaN));
        assertEquals(new SignalValue.Real(1.5), tick(port, "out"));
    }
}
