/*
 * Wire model that carries the circuit LinkDef it draws; the constructor rejects a null link, so
 * link() never returns null.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;

public final class CimulinkCircuitLayerWireModel extends WireModel {
    private final LinkDef link;

    public CimulinkCircuitLayerWireModel(LinkDef link) {
        if (link == null) {
            throw new IllegalArgumentException("Circuit layer wire requires a link");
        }
        this.link = link;
    }

    public LinkDef link() {
        return link;
    }
}
