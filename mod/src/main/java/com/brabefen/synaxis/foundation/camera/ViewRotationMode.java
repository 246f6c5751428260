/*
 * Chooses whether stored view angles are body-relative or world-absolute.
 */
package com.brabefen.synaxis.foundation.camera;

public enum ViewRotationMode {
    FOLLOW_BODY,
    ABSOLUTE
}
