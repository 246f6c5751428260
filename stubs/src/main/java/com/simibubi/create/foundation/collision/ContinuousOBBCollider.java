// Stand-in for Create's com.simibubi.create.foundation.collision.ContinuousOBBCollider: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.collision;

import net.minecraft.world.phys.Vec3;

/** Collision of a moving oriented box with another. Nothing collides here: only what a mixin names is kept. */
public class ContinuousOBBCollider {
    /** What a separation test found: the separating axis and the collision normal. */
    public static class ContinuousSeparationManifold {
        Vec3 axis;
        Vec3 normalAxis;

        /** When, within the step, the boxes meet; nothing is computed here. */
        public double getTimeOfImpact() {
            return 0;
        }
    }
}
