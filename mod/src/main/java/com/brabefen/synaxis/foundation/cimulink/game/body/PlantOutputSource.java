/*
 * Returns the signal on one named output port of an endpoint, for a read made in the given
 * execution domain.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantOutputSource {
    SignalValue readOutput(ExecutionDomain domain, EndpointId endpointId, String portName);
}
