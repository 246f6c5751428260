/*
 * Mutable accumulator holding a fluid height, flow vector and block count, all starting at zero.
 */
package org.pribevo.pr.Content;

import net.minecraft.world.phys.Vec3;

public class InterimCalculation {
    public double fluidHeight;
    public Vec3 flowVector;
    public int blockCount;

    public InterimCalculation() {
        fluidHeight = 0.0d;
        flowVector = Vec3.ZERO;
        blockCount = 0;
    }
}
