/*
 * Implements Disconnect mode for the wand, which keeps no state and acts on whatever is under the
 * cursor at each right-click. useOn tries targets in a fixed order: a port within 0.2 of the hit
 * point, then a wire port found through the client services, then a mechanical companion block
 * entity. Last comes an endpoint with no matched port, for which it requests both views and asks
 * the player to click again.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

final class CimulinkDisconnectMode implements AweInWandMode {

    private static final AweInWandModeDescriptor DESCRIPTOR = new AweInWandModeDescriptor(
            "disconnect",
            Component.translatable("gui.synaxis.awe_in_wand.mode.disconnect.name"),
            List.of(
                    Component.translatable("gui.synaxis.awe_in_wand.mode.disconnect.description.0"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.disconnect.description.1"),
                    Component.translatable("gui.synaxis.awe_in_wand.mode.disconnect.description.2")), null);

    @Override public AweInWandModeDescriptor descriptor() { return DESCRIPTOR; }
    @Override public boolean usesCimulinkPorts() { return true; }

    /**
     * The second HUD line is a fixed usage hint, so only the hovered-port line changes.
     */
    @Override
    public List<AweInWandHudLine> hudLines() {
        return List.of(
                hoveredPort()
                        .map(hovered -> new AweInWandHudLine(AweInWandClientServices.hoverPortValueLine(hovered, true), hovered.port().input() ? 0x98E8A7 : 0x79D5FF))
                        .orElseGet(() -> new AweInWandHudLine("hover none", 0xBFC8D8)),
                new AweInWandHudLine("Right Click Port / Motor / Actuator: disconnect", 0xFFD37A));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        // Rebuilds a block hit from the use context so the resolver used for crosshair focus can
        // map the click to a model position and body.
        BlockHitResult hitResult = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside());
        Optional<CimulinkClientHitResolver.ResolvedHit> resolvedHit = CimulinkClientHitResolver.resolve(context.getLevel(), hitResult);
        Optional<ClientCimulinkViewStore.HoveredPort> hovered = resolvedHit
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()))
                .filter(port -> port.distanceSq() <= 0.2 * 0.2)
                .or(() -> AweInWandClientServices.hoveredWirePort(player));
        if (hovered.isPresent()) return disconnectPort(player, hovered.get());

        Optional<BlockEntity> blockEntity = resolvedHit.flatMap(CimulinkClientHitResolver.ResolvedHit::blockEntity);
        // Ports are checked first, so a click that resolves to a port disconnects the port even on
        // a companion block.
        if (blockEntity.filter(AbstractCompanionJointedBlockEntity.class::isInstance).isPresent()) {
            return disconnectCompanion(player, blockEntity.get().getBlockPos());
        }

        Optional<CimulinkClientHitResolver.ResolvedHit> endpointHit = resolvedHit
                .filter(hit -> hit.endpointProvider().isPresent());
        if (endpointHit.isPresent()) {
            CimulinkClientHitResolver.ResolvedHit hit = endpointHit.get();
            // Reaching this point means the block has an endpoint but no port was found, so both
            // LOOKING_AT and NEARBY views are requested at once rather than waiting for the
            // controller's next refresh.
            SynaxisPackets.requestCimulinkView(
                    ViewScope.LOOKING_AT,
                    hit.endpointId().orElseThrow(),
                    hit.modelPos());
            SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, player.blockPosition());
            AweInWandClientServices.notify(player, "Cimulink port view is syncing, try right-clicking again.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }

        AweInWandClientServices.notify(player, "No Cimulink port or mechanical companion is under the cursor.", ChatFormatting.YELLOW);
        return InteractionResult.SUCCESS;
    }

    private InteractionResult disconnectPort(Player player, ClientCimulinkViewStore.HoveredPort hovered) {
        // The server is given the endpoint, port name and direction, which together identify the
        // port to disconnect.
        SynaxisPackets.disconnectCimulinkPort(hovered.endpoint().endpointId(), hovered.port().name(), hovered.port().input());
        AweInWandClientServices.notify(player, "Disconnecting " + hovered.endpoint().displayName() + "." + hovered.port().name(), ChatFormatting.RED);
        return InteractionResult.SUCCESS;
    }

    private InteractionResult disconnectCompanion(Player player, BlockPos pos) {
        SynaxisPackets.disconnectCompanion(pos);
        AweInWandClientServices.notify(player, "Disconnecting companion joint at " + AweInWandClientServices.compact(pos), ChatFormatting.RED);
        return InteractionResult.SUCCESS;
    }
}
