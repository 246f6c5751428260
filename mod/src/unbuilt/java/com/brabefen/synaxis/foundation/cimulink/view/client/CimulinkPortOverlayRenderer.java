/*
 * Draws port sockets and markers in the world while the player holds the wand. Each frame, at the
 * AFTER_PARTICLES stage, it gathers every port of the endpoint under the crosshair, the port the
 * wand would pick, and the port already selected for connecting. It draws these in that order in
 * one batch, each later group larger and tinted further toward a highlight. Port data comes from
 * ClientCimulinkViewStore and positions from CimulinkRenderAnchorResolver, so nothing is drawn for
 * ports the store does not know.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class CimulinkPortOverlayRenderer {

    private CimulinkPortOverlayRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; filtering to one stage draws the overlay
        // once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (minecraft.level == null || player == null || !AweInWandClientController.isHoldingWand(player)) {
            return;
        }

        Optional<CimulinkViewSnapshot.EndpointSummary> focusedEndpoint = focusedEndpoint(minecraft);
        // Taken from the controller, so it carries the controller's MAX_PORT_PICK_DISTANCE_SQ
        // cutoff.
        Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort = AweInWandClientController.hoveredPort();
        // The selection stores only an endpoint id and a port name. Looking it up again finds the
        // port's current data, and the selection drops out of the overlay when the store no longer
        // shows it.
        Optional<ClientCimulinkViewStore.VisiblePort> selectedPort = AweInWandClientController.sourceSelection()
                .flatMap(selection -> ClientCimulinkViewStore.visiblePort(selection.endpointId(), selection.port()));

        // A hovered port by itself draws nothing; drawing needs a focused endpoint or a selection.
        if (focusedEndpoint.isEmpty() && selectedPort.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // Read once per frame and passed to every anchor lookup below, so all sockets use the same
        // value.
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Translating by the negative camera position lets anchors given in world coordinates be
        // drawn relative to the camera. popPose at the end undoes this so later renderers see the
        // pose unchanged.
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        CimulinkRenderPrimitives.drawBatch(consumer -> {
            // Base layer: each port at scale 0.72, with the outer colour set by direction (input
            // or output) and the inner colour by signal type. The snapshot is fetched per port,
            // and a port with no anchor is skipped.
            focusedEndpoint.ifPresent(endpoint ->
                    endpoint.allPorts().forEach(port -> CimulinkRenderAnchorResolver.resolve(
                            ClientCimulinkViewStore.visibleSnapshot().orElse(null),
                            endpoint,
                            port,
                            partialTicks
                    ).ifPresent(anchor -> {
                        CimulinkRenderPrimitives.Color outerColor = port.input() ? CimulinkRenderPrimitives.inputColor() : CimulinkRenderPrimitives.outputColor();
                        CimulinkRenderPrimitives.Color innerColor = CimulinkRenderPrimitives.signalTypeColor(port.type());
                        CimulinkRenderPrimitives.renderSocket(poseStack, consumer, anchor, 0.72f, outerColor, innerColor);
                        CimulinkRenderPrimitives.drawPortMarker(
                                consumer,
                                poseStack.last().pose(),
                                anchor.worldPos(),
                                outerColor,
                                innerColor,
                                0.035d
                        );
                    }))
            );

            // Hover layer, drawn after the base for the same socket: scale 1.18, outer colour
            // blended with hoverColor at 0.72 and inner at 0.28, with a 0.055 marker instead of
            // the base 0.035.
            hoveredPort.ifPresent(hovered -> CimulinkRenderAnchorResolver.resolve(
                    hovered.snapshot(),
                    hovered.endpoint(),
                    hovered.port(),
                    partialTicks
            ).ifPresent(anchor -> {
                CimulinkRenderPrimitives.Color baseColor = hovered.port().input() ? CimulinkRenderPrimitives.inputColor() : CimulinkRenderPrimitives.outputColor();
                CimulinkRenderPrimitives.Color baseInnerColor = CimulinkRenderPrimitives.signalTypeColor(hovered.port().type());
                CimulinkRenderPrimitives.renderSocket(
                        poseStack,
                        consumer,
                        anchor,
                        1.18f,
                        CimulinkRenderPrimitives.lerp(baseColor, CimulinkRenderPrimitives.hoverColor(), 0.72f),
                        CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.hoverColor(), 0.28f)
                );
                CimulinkRenderPrimitives.drawPortMarker(
                        consumer,
                        poseStack.last().pose(),
                        anchor.worldPos(),
                        CimulinkRenderPrimitives.hoverColor(),
                        CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.hoverColor(), 0.38f),
                        0.055d
                );
            }));

            // Selection layer, drawn last and largest at 1.34, blended with selectedColor at 0.82
            // outer and 0.32 inner, so a port that is both hovered and selected gets the selection
            // style on top.
            selectedPort.ifPresent(visible -> CimulinkRenderAnchorResolver.resolve(
                    visible.snapshot(),
                    visible.endpoint(),
                    visible.port(),
                    partialTicks
            ).ifPresent(anchor -> {
                CimulinkRenderPrimitives.Color baseColor = visible.port().input() ? CimulinkRenderPrimitives.inputColor() : CimulinkRenderPrimitives.outputColor();
                CimulinkRenderPrimitives.Color baseInnerColor = CimulinkRenderPrimitives.signalTypeColor(visible.port().type());
                CimulinkRenderPrimitives.renderSocket(
                        poseStack,
                        consumer,
                        anchor,
                        1.34f,
                        CimulinkRenderPrimitives.lerp(baseColor, CimulinkRenderPrimitives.selectedColor(), 0.82f),
                        CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.selectedColor(), 0.32f)
                );
                CimulinkRenderPrimitives.drawPortMarker(
                        consumer,
                        poseStack.last().pose(),
                        anchor.worldPos(),
                        CimulinkRenderPrimitives.selectedColor(),
                        CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.selectedColor(), 0.42f),
                        0.055d
                );
            }));
        });
        poseStack.popPose();
    }

    /**
     * Looks in the LOOKING_AT scope first and falls back to NEARBY. So an endpoint is still shown
     * before its focused view arrives, as long as the nearby view covers it.
     */
    private static Optional<CimulinkViewSnapshot.EndpointSummary> focusedEndpoint(Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult hitResult)) {
            return Optional.empty();
        }
        return CimulinkClientHitResolver.resolve(minecraft.level, hitResult)
                .flatMap(hit -> ClientCimulinkViewStore.endpointAt(ViewScope.LOOKING_AT, hit.modelPos(), hit.bodyId())
                        .or(() -> ClientCimulinkViewStore.endpointAt(ViewScope.NEARBY, hit.modelPos(), hit.bodyId())));
    }
}
