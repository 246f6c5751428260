/*
 * Draws port highlights in world space once per frame while the player holds the wand. It gathers
 * three optional targets: the Cimulink endpoint under the crosshair (all its ports), the port the
 * wand services report as hovered, and the port in the wand controller's source selection. It
 * returns early when all three are empty. Each port is resolved to a world anchor for the current
 * partial tick, then drawn as a socket plus a marker into one shared triangle batch. Hovered and
 * selected ports are drawn larger and tinted toward the hover and selection colors.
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
        // The event fires once per render stage, so without this guard the overlay would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (minecraft.level == null || player == null || !AweInWandClientController.isHoldingWand(player)) {
            return;
        }
        // The controller's own level rendering runs before any port lookup, so it still happens
        // when no port overlay follows.
        AweInWandClientController.renderLevel(event);
        Optional<CimulinkViewSnapshot.EndpointSummary> focusedEndpoint = focusedEndpoint(minecraft);
        Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort = hoveredPort();
        // The selection is looked up again in the view store by endpoint id and port, so a
        // selection whose port is no longer visible draws no highlight.
        Optional<ClientCimulinkViewStore.VisiblePort> selectedPort = AweInWandClientController.sourceSelection()
                .flatMap(selection -> ClientCimulinkViewStore.visiblePort(selection.endpointId(), selection.port()));
        if (focusedEndpoint.isEmpty() && hoveredPort.isEmpty() && selectedPort.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // Used by the anchor resolver to interpolate anchor positions between game ticks.
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        poseStack.pushPose();
        // Shifting by the negative camera position lets every vertex below be given in absolute
        // world coordinates; this pose is popped after the batch closes.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        // The three passes write into one consumer in a fixed order: focused, then hovered, then
        // selected. A port that is both focused and hovered therefore gets both sets of geometry
        // at the same anchor, with the larger boxes added later.
        CimulinkRenderPrimitives.drawBatch(consumer -> {
            // Every port of the focused endpoint is drawn, not just one. The store's visible
            // snapshot, or null when there is none, is fetched again for each port.
            focusedEndpoint.ifPresent(endpoint -> endpoint.allPorts().forEach(port ->
                    CimulinkRenderAnchorResolver.resolve(
                                    ClientCimulinkViewStore.visibleSnapshot().orElse(null),
                                    endpoint,
                                    port,
                                    partialTicks)
                            .ifPresent(anchor -> {
                                CimulinkRenderPrimitives.Color outerColor = port.input()
                                        ? CimulinkRenderPrimitives.inputColor()
                                        : CimulinkRenderPrimitives.outputColor();
                                CimulinkRenderPrimitives.Color innerColor = CimulinkRenderPrimitives.signalTypeColor(port.type());
                                // Scale 0.72 keeps plain focused sockets smaller than hovered
                                // (1.18) and selected (1.34) ones.
                                CimulinkRenderPrimitives.renderSocket(poseStack, consumer, anchor, 0.72F, outerColor, innerColor);
                                CimulinkRenderPrimitives.drawPortMarker(consumer, poseStack.last().pose(), anchor.worldPos(), outerColor, innerColor, CimulinkRenderPrimitives.PORT_MARKER_RADIUS);
                            })));
            hoveredPort.ifPresent(hovered -> {
                CimulinkRenderAnchorResolver.resolve(hovered.snapshot(), hovered.endpoint(), hovered.port(), partialTicks)
                        .ifPresent(anchor -> {
                            CimulinkRenderPrimitives.Color baseColor = hovered.port().input()
                                    ? CimulinkRenderPrimitives.inputColor()
                                    : CimulinkRenderPrimitives.outputColor();
                            CimulinkRenderPrimitives.Color baseInnerColor = CimulinkRenderPrimitives.signalTypeColor(hovered.port().type());
                            // Outer color moves 72% toward hover white. An input port's red goes
                            // from 0.62 to 0.62 + 0.38 × 0.72 ≈ 0.894, while the inner signal
                            // color shifts only 28% so the type stays readable.
                            CimulinkRenderPrimitives.renderSocket(poseStack, consumer, anchor, 1.18F,
                                    CimulinkRenderPrimitives.lerp(baseColor, CimulinkRenderPrimitives.hoverColor(), 0.72F),
                                    CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.hoverColor(), 0.28F));
                            CimulinkRenderPrimitives.drawPortMarker(consumer, poseStack.last().pose(), anchor.worldPos(),
                                    CimulinkRenderPrimitives.hoverColor(),
                                    CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.hoverColor(), 0.38F),
                                    CimulinkRenderPrimitives.PORT_MARKER_RADIUS_HIGHLIGHT);
                        });
            });
            selectedPort.ifPresent(visible -> CimulinkRenderAnchorResolver.resolve(
                            visible.snapshot(),
                            visible.endpoint(),
                            visible.port(),
                            partialTicks)
                    .ifPresent(anchor -> {
                        CimulinkRenderPrimitives.Color baseColor = visible.port().input()
                                ? CimulinkRenderPrimitives.inputColor()
                                : CimulinkRenderPrimitives.outputColor();
                        CimulinkRenderPrimitives.Color baseInnerColor = CimulinkRenderPrimitives.signalTypeColor(visible.port().type());
                        // The selection uses the largest scale and the strongest tint (82% outer),
                        // so it reads above both focused and hovered ports.
                        CimulinkRenderPrimitives.renderSocket(poseStack, consumer, anchor, 1.34F,
                                CimulinkRenderPrimitives.lerp(baseColor, CimulinkRenderPrimitives.selectedColor(), 0.82F),
                                CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.selectedColor(), 0.32F));
                        CimulinkRenderPrimitives.drawPortMarker(consumer, poseStack.last().pose(), anchor.worldPos(),
                                CimulinkRenderPrimitives.selectedColor(),
                                CimulinkRenderPrimitives.lerp(baseInnerColor, CimulinkRenderPrimitives.selectedColor(), 0.42F),
                                CimulinkRenderPrimitives.PORT_MARKER_RADIUS_HIGHLIGHT);
                    }));
        });
        poseStack.popPose();
    }

    /**
     * Only block hits count. The hit is mapped to a model position and body id, then looked up
     * first among endpoints in the LOOKING_AT scope and, failing that, the NEARBY scope.
     */
    private static Optional<CimulinkViewSnapshot.EndpointSummary> focusedEndpoint(Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult hitResult)) {
            return Optional.empty();
        }
        return CimulinkClientHitResolver.resolve(minecraft.level, hitResult)
                .flatMap(hit -> ClientCimulinkViewStore.endpointAt(ViewScope.LOOKING_AT, hit.modelPos(), hit.bodyId())
                        .or(() -> ClientCimulinkViewStore.endpointAt(ViewScope.NEARBY, hit.modelPos(), hit.bodyId())));
    }

    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        return AweInWandClientServices.hoveredPort();
    }

}
