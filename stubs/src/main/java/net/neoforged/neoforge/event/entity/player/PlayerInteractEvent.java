// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;

/**
 * A player using a hand on something, posted on both logical sides.
 */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private final ItemStack itemStack;
    private final LogicalSide side;
    private InteractionResult cancellationResult;

    protected PlayerInteractEvent(Player player, Level level, InteractionHand hand, BlockPos pos, Direction face, ItemStack itemStack, LogicalSide side) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.pos = pos;
        this.face = face;
        this.itemStack = itemStack;
        this.side = side;
    }

    public Level getLevel() {
        return level;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The face clicked, or null when there is none. */
    public Direction getFace() {
        return face;
    }

    /** The stack in the hand used. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public LogicalSide getSide() {
        return side;
    }

    /** The result handed back to the game when the event is cancelled. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** A right click on a block; cancelling it stops the block and the item from acting. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, BlockPos pos, Direction face, ItemStack itemStack, LogicalSide side) {
            super(player, level, hand, pos, face, itemStack, side);
        }
    }
}
