// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3dc: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

/** A read-only box in world space. */
public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    /** The same box as a Minecraft AABB. */
    default AABB toMojang() {
        return new AABB(minX(), minY(), minZ(), maxX(), maxY(), maxZ());
    }
}
