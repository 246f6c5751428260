/*
 * Collects the built-in endpoint block kinds into one fixed, ordered list behind a static
 * accessor. The kinds are constants in the builtin and bus classes, and this class only references
 * them. It cannot be instantiated.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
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
     * List.of makes an unmodifiable list that keeps this order and throws on a null element, so
     * each referenced kind must already be initialised when this class is.
     */
    private static final List<CimulinkEndpointBlockKind> ALL = List.of(
            ScalarKinds.CONSTANT,
            WeightedSumKinds.WEIGHTED_SUM,
            FunctionDispatchKinds.FUNCTION_DISPATCH,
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

    private CimulinkKindRegistry() {
    }

    /**
     * Returns the same shared list on every call, and callers cannot add or remove kinds through
     * it.
     */
    public static List<CimulinkEndpointBlockKind> all() {
        return ALL;
    }
}
