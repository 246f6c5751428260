/*
 * Reads an endpoint's current input and output signals by port name, plus its typed memory, which
 * stays absent unless an implementation overrides memory.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Optional;

public interface EndpointSignalAccess {
    SignalValue input(String name);

    SignalValue output(String name);

    default <T extends ComponentMemory> Optional<T> memory(Class<T> type) {
        return Optional.empty();
    }
}
