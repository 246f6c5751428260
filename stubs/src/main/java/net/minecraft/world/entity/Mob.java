// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a plain replacement written from this program's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity that acts on its own. */
public class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** True when no block with a collision shape is inside the mob's box. */
    public boolean checkSpawnObstruction(Level level) {
        net.minecraft.world.phys.AABB box = getBoundingBox();
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX);
        int maxY = (int) Math.ceil(box.maxY);
        int maxZ = (int) Math.ceil(box.maxZ);
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    for (net.minecraft.world.phys.AABB part : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                        if (part.move(pos).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
