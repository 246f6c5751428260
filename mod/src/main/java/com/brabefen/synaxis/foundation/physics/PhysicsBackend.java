/*
 * Extends body lookup with a registration hook and three optional access points. A backend that
 * overrides none of the defaults returns each access type's EMPTY constant.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkAccess;
import com.brabefen.synaxis.foundation.physics.tracking.BodyTrackingAccess;

public interface PhysicsBackend extends PhysicsBodyLookup {
    void register();

    default BodyAttachmentAccess attachments() {
        return BodyAttachmentAccess.EMPTY;
    }

    default BodyChunkAccess bodyChunks() {
        return BodyChunkAccess.EMPTY;
    }

    default BodyTrackingAccess bodyTracking() {
        return BodyTrackingAccess.EMPTY;
    }
}
