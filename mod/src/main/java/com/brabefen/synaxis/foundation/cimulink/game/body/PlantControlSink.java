/*
 * Accepts a signal for one named input port of an endpoint, tagged with the execution domain it is
 * written from and a tick number.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantControlSink {
    void writeInput(ExecutionDomain domain, EndpointId endpointId, String portName, SignalValue signalValue, long tick);
}
