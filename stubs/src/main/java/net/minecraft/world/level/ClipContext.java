// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** The segment and the settings of a ray cast through blocks. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Block getBlockMode() {
        return block;
    }

    public Fluid getFluidMode() {
        return fluid;
    }

    public CollisionContext getCollisionContext() {
        return collisionContext;
    }

    /** Which block shape stops the ray. */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
