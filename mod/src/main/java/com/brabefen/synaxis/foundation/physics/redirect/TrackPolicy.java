/*
 * Choices for OwnerTrackSession.bind, where FOLLOW_REMAP is the default.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

public enum TrackPolicy {
    FOLLOW_REMAP,
    STAY_AT_COORDINATE
}
