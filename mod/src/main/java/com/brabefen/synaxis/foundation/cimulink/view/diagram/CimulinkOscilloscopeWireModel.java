/*
 * Wire model that records the scope id and channel it feeds; a null scope id is stored as an empty
 * string, so scopeId() never returns null.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

public final class CimulinkOscilloscopeWireModel extends WireModel {
    private final String scopeId;
    private final int channel;

    public CimulinkOscilloscopeWireModel(String scopeId, int channel) {
        this.scopeId = scopeId == null ? "" : scopeId;
        this.channel = channel;
    }

    public String scopeId() {
        return scopeId;
    }

    public int channel() {
        return channel;
    }
}
