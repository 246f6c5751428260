/*
 * Names the four analog control axes; every snapshot holds a value for each.
 */
package com.brabefen.synaxis.api.controlchair;

public enum ControlChairAxis {
    YAW,
    PITCH,
    ROLL,
    THRUST
}
