/*
 * Holds back drawing of contraption entities whose removal status is not ALIVE. At the head of
 * render it reads the status stored by the entity mixin. Nothing is cancelled until the level
 * renderer has compiled the section at the entity's block position; until then the contraption
 * keeps drawing through Create's renderer. After that, an entity still in MARKED_FOR_REMOVAL is
 * taken out of Flywheel visualization and moved to DO_REMOVE, and rendering is cancelled for both
 * non-ALIVE states.
 */
package org.pribevo.pr.mixin.Create.ContraptionFix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.visualization.VisualizationEventHandler;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.pribevo.pr.Content.Compact.Create.ContraptionFix.ClientContraptionStatus;
import org.pribevo.pr.Content.Compact.Create.ContraptionFix.IRemovable;
import org.pribevo.pr.mixin.Accessors.ClientLevelAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ContraptionEntityRenderer.class, remap = false)
public abstract class ContraptionEntityRendererMixin<C extends AbstractContraptionEntity> {
    @Inject(method = "render(Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void onRender(C entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int overlay, CallbackInfo ci) {
        ClientContraptionStatus removeType = ((IRemovable) entity).c6c$getMarkedForRemoval();
        if (removeType != ClientContraptionStatus.ALIVE) {
            // The level renderer comes from an accessor mixin on the client level, so
            // entity.level() must be that client level type for this cast to succeed.
            LevelRenderer levelRenderer = ((ClientLevelAccessor) entity.level()).c6c$getLevelRenderer();
            if (levelRenderer.isSectionCompiled(entity.blockPosition())) {
                // The leave event fires only on the MARKED_FOR_REMOVAL to DO_REMOVE step, so it is
                // sent once per entity; later frames see DO_REMOVE and only cancel.
                if (removeType == ClientContraptionStatus.MARKED_FOR_REMOVAL) {
                    if (VisualizationManager.supportsVisualization(entity.level())) {
                        VisualizationEventHandler.onEntityLeaveLevel(entity.level(), entity);
                    }
                    ((IRemovable) entity).c6c$setMarkedForRemoval(ClientContraptionStatus.DO_REMOVE);
                }
                ci.cancel();
            }
        }
    }
}
