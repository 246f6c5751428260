/*
 * Marks whether a chair event was raised on the client or the server.
 */
package com.brabefen.synaxis.api.controlchair.event;

public enum ControlChairEventSource {
    CLIENT,
    SERVER
}
