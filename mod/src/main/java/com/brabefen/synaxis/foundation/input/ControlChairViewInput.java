/*
 * An immutable camera view update for a control chair session; a null rotation mode becomes
 * FOLLOW_BODY, so readers never see null.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

public record ControlChairViewInput(
        long sequence,
        boolean active,
        boolean thirdPersonView,
        ViewRotationMode mode,
        double yaw,
        double pitch
) {
    public ControlChairViewInput {
        mode = mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
    }
}
