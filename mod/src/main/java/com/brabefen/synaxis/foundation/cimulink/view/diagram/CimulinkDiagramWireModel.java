/*
 * A graph wire that keeps the link summary it was built from, so the link id can be read back. The
 * constructor rejects null, so summary() and linkId() always have a summary to read.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

public final class CimulinkDiagramWireModel extends WireModel {
    private final CimulinkViewSnapshot.LinkSummary summary;

    public CimulinkDiagramWireModel(CimulinkViewSnapshot.LinkSummary summary) {
        if (summary == null) throw new IllegalArgumentException("Diagram wire requires a link summary");
        this.summary = summary;
    }

    public CimulinkViewSnapshot.LinkSummary summary() {
        return summary;
    }

    public LinkId linkId() {
        return summary.linkId();
    }
}
