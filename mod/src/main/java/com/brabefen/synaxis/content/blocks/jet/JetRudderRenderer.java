package com.brabefen.synaxis.content.blocks.jet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.foundation.physics.control.jet.JetVectoringMath;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Draws the rudder turned from its rest pose to the animated vectoring angles, and, while there is
 * thrust, the flame pointed along the interpolated exhaust direction.
 */
public class JetRudderRenderer extends SafeBlockEntityRenderer<JetRudderBlockEntity> {
    /**
     * Below this animated thrust the flame is not drawn.
     */
    private static final float FLAME_THRUST_EPSILON = 1.0e-3f;

    public JetRudderRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            JetRudderBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = blockEntity.getDirection();
        // At rest the exhaust leaves opposite the front, as in JetRudderBlockEntity.
        Vector3d rest = JetVectoringMath.directionVector(facing.getOpposite());
        // The animated angles (radians) go through the same mapping the block entity uses for the
        // exhaust, so the rudder leans the way the thrust is vectored.
        Vector3d rudderDirection = JetVectoringMath.thrustDirection(
                blockEntity.animatedHorizontalAngle(partialTicks),
                blockEntity.animatedVerticalAngle(partialTicks),
                JetVectoringMath.directionVector(JetVectoringMath.horizontalDirection(facing)),
                JetVectoringMath.directionVector(JetVectoringMath.verticalDirection(facing)),
                rest
        );
        VertexConsumer solid = buffer.getBuffer(RenderType.solid());
        renderTurned(SynaxisPartialModels.RUDDER, state, rest, rudderDirection, poseStack, solid, light, overlay);

        if (Math.abs(blockEntity.animatedThrust(partialTicks)) < FLAME_THRUST_EPSILON) {
            return;
        }
        renderTurned(SynaxisPartialModels.JET_RUDDER_FLAME, state, rest, blockEntity.renderDirection(partialTicks),
                poseStack, buffer.getBuffer(RenderType.translucent()), light, overlay);
    }

    /**
     * Draws the partial faced like the block, then turned about the block centre by the shortest
     * rotation from the rest direction to the given one.
     */
    private static void renderTurned(
            PartialModel model,
            BlockState state,
            Vector3dc rest,
            Vector3dc direction,
            PoseStack poseStack,
            VertexConsumer consumer,
            int light,
            int overlay
    ) {
        Quaternionf turn = new Quaternionf().rotationTo(rest.get(new Vector3f()),
                direction.get(new Vector3f()));
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(turn);
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        CachedBuffers.partialFacing(model, state)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, consumer);
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        // Kept at 1024 blocks so rudders and flames stay visible at range.
        return 1024;
    }
}
