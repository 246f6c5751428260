/*
 * Action of a raw key or mouse-button event, where REPEAT covers a key being held.
 */
package com.brabefen.synaxis.api.controlchair.raw;

public enum ControlChairRawInputAction {
    PRESS,
    RELEASE,
    REPEAT
}
