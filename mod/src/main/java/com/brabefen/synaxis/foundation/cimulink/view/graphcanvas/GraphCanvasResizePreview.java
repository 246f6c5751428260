/*
 * A proposed grid rectangle for a node, with a validity flag.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public record GraphCanvasResizePreview(String nodeId, GraphCanvasGridRect rect, boolean valid) {
}
