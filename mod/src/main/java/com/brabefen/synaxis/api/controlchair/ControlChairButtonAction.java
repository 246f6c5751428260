/*
 * Tells a button event whether its button went down or came back up.
 */
package com.brabefen.synaxis.api.controlchair;

public enum ControlChairButtonAction {
    PRESS,
    RELEASE
}
