/*
 * One no-contact pair with its active flag; construction throws IllegalArgumentException if either
 * body is null.
 */
package com.brabefen.synaxis.foundation.physics.nocontact;

import com.brabefen.synaxis.foundation.physics.BodyId;

public record NoContactRelation(BodyId bodyA, BodyId bodyB, boolean active) {

    public NoContactRelation {
        if (bodyA == null || bodyB == null) {
            throw new IllegalArgumentException("No-contact relation requires two bodies");
        }
    }
}
