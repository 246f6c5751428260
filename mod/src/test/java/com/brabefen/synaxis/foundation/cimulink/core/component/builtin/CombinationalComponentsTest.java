/*
 * Checks the stateless builtin components one node at a time. Each node is built through the
 * single-node circuit helper, and its inputs are set by position in its schema order. One tick is
 * run and the output is read. The cases cover comparator epsilon and NaN handling, gate and reduce
 * modes, the mux select, guarded math functions, vector and quaternion functions, and splitting
 * and composing vectors.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.F;
import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.T;
import static com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SingleNodeCircuit.single;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Stateless builtins, each as a node the circuit compiler builds, fed through public inputs. */
class CombinationalComponentsTest {
    /**
     * The registry is only used here to read each node's input schema, which gives the port order
     * that run follows.
     */
    private final ComponentRegistry registry = CoreComponentTypes.createRegistry();

    /** Wires every port of one node to a public port of the same name, sets the inputs in order, ticks once. */
    private CircuitRuntime run(ComponentTypeId type, ComponentConfig config, SignalValue... inputs) {
        // Inputs go by position: the i-th argument sets the i-th schema input. Arguments must
        // follow schema order, and inputs not given stay unset.
        CircuitRuntime runtime = single(type, config);
        List<PortDef> ports = registry.require(type).schema(config).inputs();
        for (int i = 0; i < inputs.length; i++) {
            runtime.setInput(ports.get(i).name(), inputs[i]);
        }
        runtime.tick(EvalContext.GAME_TICK);
        return runtime;
    }

    private static SignalValue.Real r(double value) {
        return new SignalValue.Real(value);
    }

    /**
     * The epsilon is 1e-9, so the 5e-10 difference in the next test falls inside it.
     */
    private SignalValue compare(ComparisonMode mode, double a, double b) {
        return run(RealComparatorComponent.ID, new RealComparatorConfig(mode, 1e-9), r(a), r(b)).output("out");
    }

    @Test
    void comparatorStrictModesIgnoreEpsilonAndNanIsNeverTrue() {
        // GREATER_OR_EQUAL treats the 5e-10 gap as equal and gives true. Strict LESS_THAN still
        // sees 1.0 below the other value and gives true. NOT_EQUAL treats the gap as equal and
        // gives false. A NaN operand makes NOT_EQUAL false as well.
        assertEquals(T, compare(ComparisonMode.GREATER_OR_EQUAL, 1.0, 1.0 + 5e-10));
        assertEquals(F, compare(ComparisonMode.GREATER_THAN, 1.0, 1.0 + 5e-10));
        assertEquals(T, compare(ComparisonMode.LESS_THAN, 1.0, 1.0 + 5e-10));
        assertEquals(F, compare(ComparisonMode.NOT_EQUAL, 1.0, 1.0 + 5e-10));
        assertEquals(T, compare(ComparisonMode.NOT_EQUAL, 1.0, 1.1));
        assertEquals(F, compare(ComparisonMode.NOT_EQUAL, Double.NaN, 1.0));
    }

    @Test
    void booleanGatesFollowTheirModes() {
        // NOT takes a single input, named in0.
        assertEquals(List.of("in0"), registry.require(LogicGateComponent.ID).schema(new LogicGateConfig(LogicGateMode.NOT))
                .inputs().stream().map(PortDef::name).toList());
        assertEquals(F, run(LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.NOT), T).output("out"));
        assertEquals(F, run(LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.XOR), T, T).output("out"));
        assertEquals(T, run(LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.OR), F, T).output("out"));

        // OR over (in0, !in1, in2), then inverted.
        FlexibleBooleanConfig flexible = new FlexibleBooleanConfig(3, BooleanReduceMode.OR, List.of(false, true, false), true);
        // F,T,F with in1 negated becomes F,F,F; OR gives F, and inverting gives T. In the next
        // case, F,F,F becomes F,T,F, so OR gives T and the result is F.
        assertEquals(T, run(FlexibleBooleanComponent.ID, flexible, F, T, F).output("out"));
        assertEquals(F, run(FlexibleBooleanComponent.ID, flexible, F, F, F).output("out"));
        // An empty negation list negates no input, so AND is true only when all four inputs are
        // high.
        FlexibleBooleanConfig and = new FlexibleBooleanConfig(4, BooleanReduceMode.AND, List.of(), false);
        assertEquals(F, run(FlexibleBooleanComponent.ID, and, T, T, T, F).output("out"));
        assertEquals(T, run(FlexibleBooleanComponent.ID, and, T, T, T, T).output("out"));
    }

    @Test
    void muxPassesBWhenSelectIsHighAndAOtherwise() {
        // In schema order the select input comes first, then a, then b.
        Mux2Config vectors = new Mux2Config(GenericSignalMode.VEC3);
        SignalValue a = new SignalValue.Vec3(1, 2, 3);
        SignalValue b = new SignalValue.Vec3(4, 5, 6);
        assertEquals(a, run(Mux2Component.ID, vectors, F, a, b).output("out"));
        assertEquals(b, run(Mux2Component.ID, vectors, T, a, b).output("out"));
    }

    @Test
    void functionKindsGuardTheirEdgeCases() {
        // Division by zero gives 0 rather than infinity or NaN.
        assertEquals(r(0.0), run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.DIV, 2), r(3), r(0)).output("out"));
        // -8 to the power 1/3 gives the real cube root, -2, instead of NaN.
        assertEquals(-2.0, ((SignalValue.Real) run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.POWER, 2),
                r(-8), r(1.0 / 3.0)).output("out")).value(), 1e-9);
        // An exponent a hair below an even integer still counts as that integer.
        assertEquals(9.0, ((SignalValue.Real) run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.POWER, 2),
                r(-3), r(2.3 - 0.3)).output("out")).value(), 1e-9);
        // A variadic kind clamps its count to 2..6 ports.
        FunctionDispatchConfig min = new FunctionDispatchConfig(FunctionKind.MIN, 9);
        // A count of 9 is clamped to the maximum of 6 inputs.
        assertEquals(6, registry.require(FunctionDispatchComponent.ID).schema(min).inputs().size());
        assertEquals(r(-2), run(FunctionDispatchComponent.ID, min, r(4), r(1), r(7), r(-2), r(0), r(3)).output("out"));
        // V_REJECT removes the part of (3,4,0) that lies along (2,0,0), which is (3,0,0), and
        // leaves (0,4,0).
        assertEquals(new SignalValue.Vec3(0, 4, 0), run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.V_REJECT, 2),
                new SignalValue.Vec3(3, 4, 0), new SignalValue.Vec3(2, 0, 0)).output("out"));
        // The angle from +X to +Y is pi/2. Measured about the axis (0,0,-1), which points opposite
        // their cross product +Z, the sign is negative.
        assertEquals(-Math.PI / 2, ((SignalValue.Real) run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.V_SIGNED_ANGLE, 3),
                new SignalValue.Vec3(1, 0, 0), new SignalValue.Vec3(0, 1, 0), new SignalValue.Vec3(0, 0, -1)).output("out")).value(), 1e-12);
        // Euler to quaternion and back gives the same three angles.
        SignalValue.Vec3 euler = (SignalValue.Vec3) run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.Q_TO_EULER, 1),
                run(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.Q_FROM_EULER, 1), new SignalValue.Vec3(0.3, 0.5, -0.7)).output("out")).output("out");
        assertArrayEquals(new double[] {0.3, 0.5, -0.7}, new double[] {euler.x(), euler.y(), euler.z()}, 1e-9);
    }

    @Test
    void vectorAdapterComposesAndSplits() {
        // Quaternion(1,2,3,4) splits into x, y, z, w in that order, so the constructor takes its
        // components in x, y, z, w order.
        CircuitRuntime split = run(VectorAdapterComponent.ID, new VectorAdapterConfig(VectorAdapterMode.SPLIT_QUATERNION),
                new SignalValue.Quaternion(1, 2, 3, 4));
        assertEquals(List.of(r(1), r(2), r(3), r(4)), List.of(split.output("x"), split.output("y"), split.output("z"), split.output("w")));
        // COMPOSE_VEC3 takes three real inputs as x, y and z.
        assertEquals(new SignalValue.Vec3(5, 6, 7), run(VectorAdapterComponent.ID, new VectorAdapterConfig(VectorAdapterMode.COMPOSE_VEC3),
                r(5), r(6), r(7)).output("out"));
    }
}
