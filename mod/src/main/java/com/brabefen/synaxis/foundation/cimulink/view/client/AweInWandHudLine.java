/*
 * One line of wand HUD text paired with its display color.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

public record AweInWandHudLine(String text, int color) {
}
