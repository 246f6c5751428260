/*
 * A wand mode that links a hydraulic linear actuator or joint motor (the owner) to an oriented
 * target on another physics body using two further clicks. The inherited owner step is limited to
 * those block entities through canSelectOwner, ownerFace and ownerAlignmentFace. The first target
 * click stores a yellow face, and its opposite becomes the companion direction. The second click
 * must hit the same body on a face whose axis differs from that direction. Only then is the intent
 * sent through SynaxisPackets. The three target fields persist between clicks and drive the HUD,
 * the previews and which click handler runs.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.DynamicJointMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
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

final class CompanionOrientedConnectMode extends CompanionConnectMode {
    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "companion_oriented_connect",
            Component.translatable("gui.synaxis.awe_in_wand.mode.companion_oriented_connect.name"),
            List.of(Component.translatable("gui.synaxis.awe_in_wand.mode.companion_oriented_connect.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.companion_oriented_connect.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.companion_oriented_connect.description.2")),
            null
    );

    /**
     * Null means no yellow target has been chosen yet. This null check is what switches
     * handleTargetClick and renderTargetPreview between their first and second stage.
     */
    private BlockPos primaryTarget;
    private Direction primaryTargetFace = Direction.UP;
    /**
     * Once a target is picked, this is always the opposite of primaryTargetFace. For example,
     * clicking an UP face stores DOWN, and DOWN is the direction later sent in the packet.
     */
    private Direction companionDirection = Direction.UP;

    @Override
    public AweInWandModeDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected void clearTargetState() {
        // Both faces reset to UP rather than null, so the face fields are never null.
        primaryTarget = null;
        primaryTargetFace = Direction.UP;
        companionDirection = Direction.UP;
    }

    @Override
    protected boolean canSelectOwner(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof HydraulicLinearActuatorBlockEntity
                || level.getBlockEntity(pos) instanceof DynamicJointMotorBlockEntity;
    }

    @Override
    protected Direction ownerFace(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof HydraulicLinearActuatorBlockEntity actuator) {
            return actuator.getDirection();
        }
        // This check covers any AbstractDynamicMotorBlockEntity, which is broader than the
        // DynamicJointMotorBlockEntity accepted in canSelectOwner. Anything else falls back to UP.
        if (level.getBlockEntity(pos) instanceof AbstractDynamicMotorBlockEntity motor) {
            return motor.renderAxis();
        }
        return Direction.UP;
    }

    @Override
    protected Direction ownerAlignmentFace(Level level, BlockPos pos) {
        // Actuators report their own left direction. Every other owner derives the alignment from
        // its primary face through defaultAlignment.
        if (level.getBlockEntity(pos) instanceof HydraulicLinearActuatorBlockEntity actuator) {
            return actuator.leftDirection();
        }
        Direction primary = ownerFace(level, pos);
        return defaultAlignment(primary);
    }

    @Override
    protected String ownerPrompt() {
        return "Pick an actuator or joint motor first.";
    }

    @Override
    protected String ownerSelectedMessage() {
        return "Oriented mechanical owner selected: " + AweInWandClientServices.compact(owner);
    }

    @Override
    protected List<AweInWandHudLine> modeHudLines() {
        // The first line turns from grey to yellow once a target is stored. The other colours
        // match the yellow and green faces drawn in the world.
        return List.of(
                new AweInWandHudLine("yellow target " + (primaryTarget == null ? "none" : AweInWandClientServices.compact(primaryTarget)),
                        primaryTarget == null ? 0xBFC8D8 : 0xFFD37A),
                new AweInWandHudLine("Right Click Actuator/Joint Motor: owner", 0xBFC8D8),
                new AweInWandHudLine("Right Click Yellow Target Face: target/opposed", 0xFFD37A),
                new AweInWandHudLine("Right Click Green Alignment Face: same body/parallel", 0x44D17A)
        );
    }

    @Override
    protected void renderPersistentState(Level level, AABB ownerAabb) {
        // Only the yellow face is persisted. The green alignment face is never stored, because the
        // second click either fails or completes the connection.
        if (primaryTarget != null) {
            AABB primaryAabb = faceAabb(primaryTarget, primaryTargetFace);
            showFace("orientedOpposedTarget", primaryTarget, primaryTargetFace, primaryAabb, 0xFFD37A);
            spawnLinkParticle(level, ownerAabb, primaryAabb, 0xFFD37A);
        }
    }

    @Override
    protected void renderTargetPreview(Level level, BlockHitResult hitResult, AABB ownerAabb) {
        BlockPos target = hitResult.getBlockPos();
        Direction targetFace = hitResult.getDirection();
        AABB targetAabb = faceAabb(target, targetFace);

        // In stage two, companionDirection shares an axis with the yellow face. With a yellow UP
        // face, hovering NORTH on the same body is valid, while UP or DOWN shows red.
        boolean valid = primaryTarget == null
                ? canTarget(level, target)
                : sharesBody(level, primaryTarget, target) && targetFace.getAxis() != companionDirection.getAxis();
        // Red marks an invalid hover. Otherwise the colour is yellow before a target is stored and
        // green after it.
        int color = valid ? (primaryTarget == null ? 0xFFD37A : 0x44D17A) : 0xFF3B30;
        showFace(primaryTarget == null ? "orientedOpposedHover" : "orientedAlignmentHover", target, targetFace, targetAabb, color);
        spawnLinkParticle(level, ownerAabb, targetAabb, color);
    }

    @Override
    protected InteractionResult handleTargetClick(UseOnContext context, Player player, BlockPos clicked) {
        if (primaryTarget == null) {
            return selectPrimaryTarget(context, player, clicked);
        }
        return selectAlignmentTarget(context, player, clicked);
    }

    private InteractionResult selectPrimaryTarget(UseOnContext context, Player player, BlockPos clicked) {
        // A rejected click still returns SUCCESS and leaves the state untouched, so the player can
        // simply try again.
        if (!canTarget(context.getLevel(), clicked)) {
            AweInWandClientServices.notify(player, "Pick a target on a different loaded physics body.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        // The position is kept as an immutable copy because it must outlive this click.
        primaryTarget = clicked.immutable();
        primaryTargetFace = context.getClickedFace();
        companionDirection = primaryTargetFace.getOpposite();
        AweInWandClientServices.notify(player, "Yellow target face selected; now pick a perpendicular green alignment face on the same body.", ChatFormatting.AQUA);
        return InteractionResult.SUCCESS;
    }

    private InteractionResult selectAlignmentTarget(UseOnContext context, Player player, BlockPos clicked) {
        // The check is made against the stored yellow target, not against the owner.
        if (!sharesBody(context.getLevel(), primaryTarget, clicked)) {
            AweInWandClientServices.notify(player, "Pick the green alignment face on the same physics body as the yellow target.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }

        Direction alignmentDirection = context.getClickedFace();
        // This repeats the preview's axis rule, so a face shown red is also rejected here.
        if (alignmentDirection.getAxis() == companionDirection.getAxis()) {
            AweInWandClientServices.notify(player, "Alignment face must be perpendicular to the primary face.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }

        // The packet carries the opposite of the yellow face, not primaryTargetFace itself, along
        // with the green face as the alignment.
        SynaxisPackets.setCompanionConnectionIntent(
                owner,
                primaryTarget,
                companionDirection,
                alignmentDirection
        );
        AweInWandClientServices.notify(player,
                "Setting oriented target: " + AweInWandClientServices.compact(owner) + " -> " + AweInWandClientServices.compact(primaryTarget),
                ChatFormatting.GREEN);
        // clear() runs only after the packet is sent. The early returns above keep the yellow
        // target for another attempt.
        clear();
        return InteractionResult.SUCCESS;
    }
}
