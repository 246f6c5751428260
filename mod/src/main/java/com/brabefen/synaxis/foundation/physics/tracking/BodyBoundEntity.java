/*
 * Lets an entity report the physics body it is tracking, if any.
 */
package com.brabefen.synaxis.foundation.physics.tracking;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

public interface BodyBoundEntity {
    Optional<BodyId> trackingBody();
}
