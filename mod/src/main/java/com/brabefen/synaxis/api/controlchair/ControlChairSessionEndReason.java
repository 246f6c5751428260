/*
 * Why a chair session ended, as carried by the session-ended event.
 */
package com.brabefen.synaxis.api.controlchair;

public enum ControlChairSessionEndReason {
    PLAYER_DISMOUNT,
    CHAIR_REMOVED,
    PLAYER_DISCONNECT,
    DIMENSION_CHANGED,
    SERVER_STOPPING,
    CHAIR_CHANGED,
    UNKNOWN
}
