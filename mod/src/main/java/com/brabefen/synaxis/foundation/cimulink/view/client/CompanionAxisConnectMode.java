/*
 * Wand mode that links a revolute motor to a target block on another physics body. Only a
 * DynamicRevoluteMotorBlockEntity can be the owner, and its highlighted face follows the motor's
 * render axis. While aiming, the hovered face is outlined yellow when canTarget accepts it and red
 * otherwise, and particles are drawn between owner and target. Clicking a valid target sends a
 * companion connection intent and clears the selection.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.content.blocks.motor.DynamicRevoluteMotorBlockEntity;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

final class CompanionAxisConnectMode extends CompanionConnectMode {
    /**
     * Mode id, translated name and three translated description lines; the last argument is null.
     */
    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "companion_axis_connect",
            Component.translatable("gui.synaxis.awe_in_wand.mode.companion_axis_connect.name"),
            List.of(
                    Component.translatable("gui.synaxis.awe_in_wand.mode.companion_axis_connect.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.companion_axis_connect.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.companion_axis_connect.description.2")
            ),
            null
    );

    @Override
    public AweInWandModeDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected boolean canSelectOwner(Level level, BlockPos pos) {
        // Also rechecked every tick by the base class, so the selection clears if the motor goes
        // away.
        return level.getBlockEntity(pos) instanceof DynamicRevoluteMotorBlockEntity;
    }

    @Override
    protected Direction ownerFace(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof DynamicRevoluteMotorBlockEntity motor){
            return motor.renderAxis();
        }
        // Fallback face for when the block is no longer a motor.
        return Direction.UP;
    }

    @Override
    protected String ownerPrompt() {
        return "Pick a revolute motor first.";
    }

    @Override
    protected String ownerSelectedMessage() {
        return "Revolute motor selected: " + AweInWandClientServices.compact(owner);
    }

    @Override
    protected List<AweInWandHudLine> modeHudLines() {
        return List.of(
                new AweInWandHudLine("Right Click Revolute Motor: owner", 0xBFC8D8),
                new AweInWandHudLine("Right Click Yellow Target Face: connect", 0xFFD37A)
        );
    }

    @Override
    protected void renderTargetPreview(Level level, BlockHitResult hitResult, AABB ownerAabb) {
        BlockPos target = hitResult.getBlockPos();
        Direction targetFace = hitResult.getDirection();
        AABB targetAabb = faceAabb(target, targetFace);
        // Valid only when the target sits on a loaded body different from the owner's, as decided
        // by canTarget.
        boolean valid = canTarget(level, target);
        int color = valid ? 0xFFD37A : 0xFF3B30;
        showFace("axisOpposedTarget", target, targetFace, targetAabb, color);
        spawnLinkParticle(level, ownerAabb, targetAabb, color);
    }

    @Override
    protected InteractionResult handleTargetClick(UseOnContext context, Player player, BlockPos clicked) {
        if (!canTarget(context.getLevel(), clicked)) {
            AweInWandClientServices.notify(player, "Pick a target on a different loaded physics body.", ChatFormatting.YELLOW);
            // An invalid target still consumes the click and keeps the owner selected.
            return InteractionResult.SUCCESS;
        }
        // The clicked face points out of the target block, so its opposite points into it from the
        // side the player clicked.
        Direction direction = context.getClickedFace().getOpposite();
        SynaxisPackets.setCompanionConnectionIntent(
                owner,
                clicked,
                direction,
                defaultAlignment(direction)
        );
        AweInWandClientServices.notify(
                player,
                "Setting revolute target from yellow face: "
                        + AweInWandClientServices.compact(owner)
                        + " -> " + AweInWandClientServices.compact(clicked),
                ChatFormatting.GREEN
        );
        // Clearing after sending means the next click starts a new owner selection.
        clear();
        return InteractionResult.SUCCESS;
    }
}
