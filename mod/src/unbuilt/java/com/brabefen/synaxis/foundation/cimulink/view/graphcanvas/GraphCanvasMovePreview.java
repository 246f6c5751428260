/*
 * A proposed grid column and row for a node, with a validity flag.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public record GraphCanvasMovePreview(String nodeId, int col, int row, boolean valid) {
}
