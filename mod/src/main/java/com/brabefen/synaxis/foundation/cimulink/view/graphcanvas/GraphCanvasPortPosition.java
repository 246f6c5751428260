/*
 * A port's position as two floats; the route code widens them to doubles.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public record GraphCanvasPortPosition(float x, float y) {
}
