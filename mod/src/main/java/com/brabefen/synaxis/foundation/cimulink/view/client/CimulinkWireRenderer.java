/*
 * Draws every link of the client's visible Cimulink snapshot as a wire between its two port
 * anchors, plus one socket at each distinct port those links touch. render runs once per frame at
 * the after-particles stage. It resolves each anchor through CimulinkRenderAnchorResolver using
 * the frame's partial tick, colours the wire by link state (baseColor), and pulls the colour
 * toward FLASH by the pulse intensity from CimulinkWirePulseTracker. All wires and sockets are
 * issued inside one drawBatch call.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class CimulinkWireRenderer {

    /**
     * Target colour that wires and sockets are interpolated toward as a link's pulse intensity
     * rises.
     */
    private static final CimulinkRenderPrimitives.Color FLASH = new CimulinkRenderPrimitives.Color(1.0F, 0.98F, 0.84F, 1.0F);

    private CimulinkWireRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        // This is called for every render stage, so all stages other than AFTER_PARTICLES return
        // here; without the check the wires would be drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        CimulinkViewSnapshot snapshot = ClientCimulinkViewStore.visibleSnapshot().orElse(null);
        // With no level loaded or no visible snapshot, nothing is pushed onto the pose stack and
        // nothing is drawn.
        if (minecraft.level == null || snapshot == null) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        poseStack.pushPose();
        // Anchors are in world coordinates, so shifting by the negative camera position makes them
        // camera-relative; the push/pop pair keeps this translation from leaking into later
        // rendering.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        CimulinkRenderPrimitives.drawBatch(consumer -> {
            // Each port socket is drawn once even when several links share it
            Set<PortKey> renderedSockets = new HashSet<>();
            for (CimulinkViewSnapshot.LinkSummary link : snapshot.links()) {
                var from = CimulinkRenderAnchorResolver.resolve(snapshot, link.fromEndpointId(), link.fromPort(), partialTicks);
                var to = CimulinkRenderAnchorResolver.resolve(snapshot, link.toEndpointId(), link.toPort(), partialTicks);
                // A link with an unresolvable end is skipped entirely, but its ports can still get
                // sockets through another link that resolves.
                if (from.isEmpty() || to.isEmpty()) {
                    continue;
                }
                float pulse = CimulinkWirePulseTracker.intensity(link.linkId());
                CimulinkRenderPrimitives.Color color = CimulinkRenderPrimitives.lerp(
                        baseColor(link.state()),
                        FLASH,
                        pulse
                );
                CimulinkRenderPrimitives.drawBezierWire(
                        consumer,
                        poseStack.last().pose(),
                        from.get(),
                        to.get(),
                        color
                );
                // A shared port is drawn with the pulse of the first link in snapshot order that
                // reaches it. For example, a pulse of 0.5 gives a scale of 1.09, and outline and
                // type colours moved 0.275 and 0.125 of the way to FLASH.
                if (renderedSockets.add(new PortKey(link.fromEndpointId(), link.fromPort()))) {
                    CimulinkRenderPrimitives.renderSocket(
                            poseStack,
                            consumer,
                            from.get(),
                            1.0F + pulse * 0.18F,
                            CimulinkRenderPrimitives.lerp(CimulinkRenderPrimitives.outputColor(), FLASH, pulse * 0.55F),
                            CimulinkRenderPrimitives.lerp(CimulinkRenderPrimitives.signalTypeColor(from.get().port().type()), FLASH, pulse * 0.25F)
                    );
                }
                // The key ignores direction, so a port already drawn as a source keeps the output
                // colour even when a later link targets it.
                if (renderedSockets.add(new PortKey(link.toEndpointId(), link.toPort()))) {
                    CimulinkRenderPrimitives.renderSocket(
                            poseStack,
                            consumer,
                            to.get(),
                            1.0F + pulse * 0.18F,
                            CimulinkRenderPrimitives.lerp(CimulinkRenderPrimitives.inputColor(), FLASH, pulse * 0.55F),
                            CimulinkRenderPrimitives.lerp(CimulinkRenderPrimitives.signalTypeColor(to.get().port().type()), FLASH, pulse * 0.25F)
                    );
                }
            }
        });
        poseStack.popPose();
    }

    /**
     * The switch expression has no default, so adding a LinkState constant without a case here
     * stops compilation. Tombstoned links also get half alpha, which fades them compared with the
     * 0.95 alpha of the other states.
     */
    private static CimulinkRenderPrimitives.Color baseColor(LinkState state) {
        return switch (state) {
            case RESOLVED -> new CimulinkRenderPrimitives.Color(0.32F, 0.96F, 0.86F, 0.95F);
            case INVALID, STALE_SCHEMA -> new CimulinkRenderPrimitives.Color(0.96F, 0.35F, 0.35F, 0.95F);
            case PENDING_BOTH, PENDING_SOURCE, PENDING_TARGET -> new CimulinkRenderPrimitives.Color(0.98F, 0.82F, 0.34F, 0.95F);
            case TOMBSTONED -> new CimulinkRenderPrimitives.Color(0.5F, 0.5F, 0.5F, 0.5F);
        };
    }

    /**
     * Deduplication relies on the record's generated equals over endpoint id and port name.
     */
    private record PortKey(
            EndpointId endpointId,
            String portName
    ) {
    }
}
