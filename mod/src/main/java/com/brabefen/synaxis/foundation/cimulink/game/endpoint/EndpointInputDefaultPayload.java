/*
 * Builds and reads the compound that carries a single input default change: a port name and an
 * encoded signal value. The payload does not record the value's type. The caller must pass the
 * port's type to value so the encoded value can be decoded.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;

import net.minecraft.nbt.CompoundTag;

public final class EndpointInputDefaultPayload {
    private static final String KEY_PORT = "port";
    private static final String KEY_VALUE = "value";

    private EndpointInputDefaultPayload() {
    }

    public static CompoundTag of(
            String portName,
            SignalValue value
    ) {
        CompoundTag payload = new CompoundTag();
        // A null name is written as an empty string, which matches what portName returns for a
        // null payload.
        payload.putString(KEY_PORT, portName == null ? "" : portName);
        payload.put(KEY_VALUE, CimulinkCircuitNbt.signalValueToTag(value));
        return payload;
    }

    public static String portName(CompoundTag payload) {
        return payload == null ? "" : payload.getString(KEY_PORT);
    }

    public static SignalValue value(
            CompoundTag payload,
            SignalType type
    ) {
        // A null payload is read as an empty compound.
        CompoundTag safe = payload == null ? new CompoundTag() : payload;
        return CimulinkCircuitNbt.signalValueFromTag(
                safe.getCompound(KEY_VALUE),
                type
        );
    }
}
