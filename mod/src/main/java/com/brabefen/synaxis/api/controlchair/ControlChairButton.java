/*
 * Lists the chair buttons whose held state a snapshot can report.
 */
package com.brabefen.synaxis.api.controlchair;

public enum ControlChairButton {
    PRIMARY,
    SECONDARY,
    ZOOM,
    MODE_SWITCH,
    AUX_1,
    AUX_2,
    AUX_3,
    AUX_4,
    AUX_5,
    AUX_6,
    AUX_7,
    AUX_8,
    AUX_9,
    AUX_10,
    AUX_11,
    AUX_12
}
