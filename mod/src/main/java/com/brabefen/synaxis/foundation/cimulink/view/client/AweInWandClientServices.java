/*
 * Shared static helpers for the wand modes: wand detection, finding the Cimulink port under the
 * crosshair or on a clicked block, picking a port along a wire by eye ray, action-bar notices, HUD
 * text formatting and the HUD colors. Block hits go through CimulinkClientHitResolver, then
 * ClientCimulinkViewStore, and are kept only within a squared distance limit. Crosshair lookups
 * try a block port first and fall back to wires.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.registry.SynaxisItems;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class AweInWandClientServices {
    /**
     * Both limits are squared distances, compared directly against distanceSq.
     */
    static final double MAX_PORT_PICK_DISTANCE_SQ = 0.04000000000000001;
    static final double MAX_WIRE_PICK_DISTANCE_SQ = 0.0144;
    /**
     * Length of the eye ray used for wire picking, in world units.
     */
    private static final double WIRE_PICK_RANGE = 24.0;

    static final int TEXT = 0xF1F4FB;
    static final int SUBTEXT = 0xBFC8D8;
    static final int INPUT = 0x98E8A7;
    static final int OUTPUT = 0x79D5FF;
    static final int WARNING = 0xFFD37A;
    static final int SUCCESS_LIME = 0x44D17A;
    static final int ERROR_RED = 0xFF3B30;

    private AweInWandClientServices() {
    }

    static boolean isHoldingWand(Player player) {
        return player != null && (player.getMainHandItem().is(SynaxisItems.AWE_IN_WAND.get()) || player.getOffhandItem().is(SynaxisItems.AWE_IN_WAND.get()));
    }

    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return Optional.empty();
        }

        Optional<ClientCimulinkViewStore.HoveredPort> blockPort = minecraft.hitResult instanceof BlockHitResult hitResult
                ? hoveredPort(minecraft.level, hitResult)
                : Optional.empty();
        // or calls the wire lookup only when no block port was found.
        return blockPort.or(AweInWandClientServices::hoveredWirePort);
    }

    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort(Level level, BlockHitResult hitResult) {
        return CimulinkClientHitResolver.resolve(level, hitResult)
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()))
                .filter(hovered -> hovered.distanceSq() <= MAX_PORT_PICK_DISTANCE_SQ);
    }

    /**
     * The click variant tries a block port, then a wire port. If neither is found and the clicked
     * block has an endpoint provider, it requests views for that endpoint and for the area around
     * the player, then asks the player to click again. In that case it returns empty even though
     * the request was sent.
     */
    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort(UseOnContext context, Player player) {
        BlockHitResult hitResult = new BlockHitResult(
                context.getClickLocation(),
                context.getClickedFace(),
                context.getClickedPos(),
                context.isInside()
        );
        Optional<CimulinkClientHitResolver.ResolvedHit> resolvedHit = CimulinkClientHitResolver.resolve(context.getLevel(), hitResult);
        Optional<ClientCimulinkViewStore.HoveredPort> hovered = resolvedHit
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()))
                .filter(port -> port.distanceSq() <= MAX_PORT_PICK_DISTANCE_SQ);
        if (hovered.isPresent()) {
            return hovered;
        }
        hovered = hoveredWirePort(player);
        if (hovered.isPresent()) {
            return hovered;
        }
        Optional<CimulinkClientHitResolver.ResolvedHit> endpointHit = resolvedHit.filter(hit -> hit.endpointProvider().isPresent());
        if (endpointHit.isPresent()) {
            CimulinkClientHitResolver.ResolvedHit hit = endpointHit.get();
            // Expects every hit with an endpoint provider to carry an endpoint id; orElseThrow
            // throws otherwise.
            SynaxisPackets.requestCimulinkView(
                    ViewScope.LOOKING_AT,
                    hit.endpointId().orElseThrow(),
                    hit.modelPos()
            );
            SynaxisPackets.requestCimulinkView(
                    ViewScope.NEARBY,
                    player.blockPosition()
            );
            notify(player, "Cimulink port view is syncing, try right-clicking again.", ChatFormatting.YELLOW);
        } else {
            notify(player, "No Cimulink port is under the cursor.", ChatFormatting.YELLOW);
        }
        return Optional.empty();
    }

    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredWirePort() {
        return hoveredWirePort(Minecraft.getInstance().player);
    }

    static Optional<ClientCimulinkViewStore.HoveredPort> hoveredWirePort(Player player) {
        if (player == null || player.level() == null) {
            return Optional.empty();
        }
        Vec3 start = player.getEyePosition(1.0F);
        Vec3 direction = player.getViewVector(1.0F);
        // A near-zero view vector cannot be normalized, so no ray is cast.
        if (direction.lengthSqr() < 1.0e-12) {
            return Optional.empty();
        }

        Vec3 end = start.add(direction.normalize().scale(WIRE_PICK_RANGE));
        return ClientCimulinkViewStore.hoveredWirePort(start, end, 1.0F)
                .filter(hovered -> hovered.distanceSq() <= MAX_WIRE_PICK_DISTANCE_SQ);
    }

    static void notify(Player player, String message, ChatFormatting color) {
        // Passing true shows the message in the action bar instead of the chat log.
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    static String hoverPortValueLine(ClientCimulinkViewStore.HoveredPort hovered, boolean includeEndpoint) {
        if (hovered == null) {
            return "hover none";
        }
        String owner = includeEndpoint ? hovered.endpoint().displayName() + "." : "";
        // "in  " is padded to match the width of "out ". Example: an input port a on endpoint Gate
        // with a blank preview, with includeEndpoint set, gives "hover in  Gate.a = -".
        return "hover " + (hovered.port().input() ? "in  " : "out ") + owner + hovered.port().name()
                + " = " + portPreview(hovered);
    }

    static String compact(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static String portPreview(ClientCimulinkViewStore.HoveredPort hovered) {
        String preview = hovered.port().preview();
        return preview == null || preview.isBlank() ? "-" : preview;
    }
}
