/*
 * Carries the block entity a state operation acts on and, when one is known, the player behind it;
 * internal builds a context with no player.
 */
package com.brabefen.synaxis.foundation.state;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record StateContext(
        NetworkBlockEntityAccess blockEntity,
        @Nullable Player player
)
{

    public static StateContext internal(NetworkBlockEntityAccess blockEntity)
    {
        return new StateContext(blockEntity, null);
    }

    public @Nullable Level level()
    {
        return blockEntity.getLevel();
    }

    public boolean isClientSide()
    {
        Level level = this.level();
        // A block entity with no level yet counts as not client side.
        return level != null && level.isClientSide();
    }

    public @Nullable Player player()
    {
        return player;
    }
}
