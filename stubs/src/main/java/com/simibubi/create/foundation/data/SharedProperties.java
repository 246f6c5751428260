// Stand-in for Create's com.simibubi.create.foundation.data.SharedProperties: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** Starting block properties shared by many blocks. */
public final class SharedProperties {
    private SharedProperties() {
    }

    /** Stone-like: stone map colour, stone's hardness and blast resistance, drops only with the right tool. */
    public static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(1.5F, 6.0F)
                .requiresCorrectToolForDrops();
    }
}
