/*
 * Holds, as an immutable record, everything a Luacuit evaluation reads: the evaluation context,
 * the named input signals, the state, bus and physics snapshots, the execution owner and the API
 * profile. The shorter constructors fill in EMPTY snapshots, an EMPTY owner and the ENDPOINT_FULL
 * profile. The compact constructor replaces every null component with its default, checks each
 * input name through CimulinkNames.requireName, rejects null values, and stores the inputs as an
 * immutable copy.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;

import java.util.LinkedHashMap;
import java.util.Map;

public record LuacuitInputFrame(
        EvalContext evalContext,
        Map<String, SignalValue> inputs,
        LuacuitStateSnapshot state,
        LuacuitBusSnapshot bus,
        LuacuitPhysSnapshot phys,
        CimulinkExecutionOwner owner,
        LuacuitApiProfile apiProfile
) {
    public LuacuitInputFrame(
            EvalContext evalContext,
            Map<String, SignalValue> inputs,
            LuacuitStateSnapshot state,
            LuacuitBusSnapshot bus,
            LuacuitPhysSnapshot phys,
            LuacuitApiProfile apiProfile
    ) {
        // Frames built without an owner get CimulinkExecutionOwner.EMPTY.
        this(evalContext, inputs, state, bus, phys, CimulinkExecutionOwner.EMPTY, apiProfile);
    }

    public LuacuitInputFrame(
            EvalContext evalContext,
            Map<String, SignalValue> inputs,
            LuacuitStateSnapshot state,
            LuacuitBusSnapshot bus,
            LuacuitPhysSnapshot phys
    ) {
        this(evalContext, inputs, state, bus, phys, CimulinkExecutionOwner.EMPTY, LuacuitApiProfile.ENDPOINT_FULL);
    }

    public LuacuitInputFrame(
            EvalContext evalContext,
            Map<String, SignalValue> inputs,
            LuacuitStateSnapshot state,
            LuacuitBusSnapshot bus
    ) {
        // Frames built without physics data get LuacuitPhysSnapshot.EMPTY.
        this(evalContext, inputs, state, bus, LuacuitPhysSnapshot.EMPTY);
    }

    public LuacuitInputFrame {
        evalContext = evalContext == null ? EvalContext.GAME_TICK : evalContext;
        // Map.copyOf does not keep the LinkedHashMap's order, so the stored inputs have no
        // guaranteed iteration order.
        Map<String, SignalValue> checked = new LinkedHashMap<>();
        if (inputs != null) {
            // A null map gives an empty input map. An invalid name or a null value throws, so no
            // frame is ever built with bad inputs.
            inputs.forEach((name, value) -> checked.put(CimulinkNames.requireName(name, "Luacuit input"), requireValue(name, value)));
        }
        inputs = Map.copyOf(checked);
        state = state == null ? LuacuitStateSnapshot.EMPTY : state;
        bus = bus == null ? LuacuitBusSnapshot.EMPTY : bus;
        phys = phys == null ? LuacuitPhysSnapshot.EMPTY : phys;
        owner = owner == null ? CimulinkExecutionOwner.EMPTY : owner;
        apiProfile = apiProfile == null ? LuacuitApiProfile.ENDPOINT_FULL : apiProfile;
    }

    /**
     * Gives a message naming the key, rather than the bare NullPointerException that Map.copyOf
     * would throw on a null value.
     */
    private static SignalValue requireValue(String key, SignalValue value) {
        if (value == null) {
            throw new IllegalArgumentException("Luacuit input value cannot be null for " + key);
        }
        return value;
    }
}
