// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.util.DirectionUtil: a plain replacement written from this program's callers.
package net.caffeinemc.mods.sodium.client.util;

import net.minecraft.core.Direction;

/** Direction helpers. */
public final class DirectionUtil {
    private DirectionUtil() {
    }

    public static Direction getOpposite(Direction direction) {
        return direction.getOpposite();
    }
}
