/*
 * Gathers a fixed list of fifteen endpoint kinds from the builtin holder classes and the bus
 * holder class, and exposes it through all(). The list keeps the declared order and cannot be
 * changed after the class initializes.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ControlKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.FunctionDispatchKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.InertiaMeasurementUnitKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.LogicKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.RoutingKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.TemporalKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.WeightedSumKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;

import java.util.List;

public final class CimulinkKindRegistry {
    /**
     * List.of rejects null elements, so a holder field that is still null when this class
     * initializes makes initialization throw.
     */
    private static final List<CimulinkEndpointBlockKind> ALL = List.of(
            ScalarKinds.CONSTANT,
            WeightedSumKinds.WEIGHTED_SUM,
            FunctionDispatchKinds.FUNCTION_DISPATCH,
            ControlKinds.LOW_PASS,
            ControlKinds.PID_CONTROLLER,
            ScalarKinds.REAL_COMPARATOR,
            LogicKinds.FLEXIBLE_BOOLEAN,
            TemporalKinds.FLIP_FLOP,
            TemporalKinds.SHIFTER,
            RoutingKinds.MUX2,
            BusKinds.BUS,
            InertiaMeasurementUnitKinds.IMU,
            RoutingKinds.VECTOR_ADAPTER,
            ScalarKinds.INPUT_PORT,
            ScalarKinds.OUTPUT_PORT
    );

    /**
     * Private so the registry is only ever used through its static accessor.
     */
    private CimulinkKindRegistry() {
    }

    /**
     * Every call returns the same unmodifiable list, so callers that try to add or remove entries
     * get an UnsupportedOperationException.
     */
    public static List<CimulinkEndpointBlockKind> all() {
        return ALL;
    }

}
