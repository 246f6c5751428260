/*
 * Client-side state machine for the wand: it keeps a Connect/Disconnect mode and at most one
 * pending port selection in static fields, and turns block clicks into connect or disconnect
 * packets. useOn resolves the click through CimulinkClientHitResolver and ClientCimulinkViewStore,
 * then passes the hovered port to connect or disconnect depending on the mode. use flips the mode
 * on a sneaking use in the air. tick must run every client tick to drop a selection left from
 * another world or dimension, and hoveredPort and sourceSelection feed the overlay renderer.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.registry.SynaxisItems;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class AweInWandClientController {

    /**
     * Compared with HoveredPort.distanceSq, so the overlay can pick a port only within a distance
     * of 0.2 of the hit point.
     */
    private static final double MAX_PORT_PICK_DISTANCE_SQ = 0.04000000000000001;
    /**
     * Static state: one mode and one selection for the whole client, kept between clicks until
     * cleared.
     */
    private static Mode mode = Mode.CONNECT;
    private static PortSelection portSelection;

    private AweInWandClientController() {
    }

    /**
     * Because PortSelection stores its dimension, a selection made in one dimension is discarded
     * as soon as the level's dimension differs.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            portSelection = null;
            return;
        }
        if (portSelection != null && !minecraft.level.dimension().equals(portSelection.dimension())) {
            portSelection = null;
        }
    }

    /**
     * Without sneaking, the use passes through to normal item handling. Switching to Disconnect
     * drops any half-made connection so it cannot be completed later.
     */
    public static InteractionResultHolder<ItemStack> use(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        mode = mode == Mode.CONNECT ? Mode.DISCONNECT : Mode.CONNECT;
        if (mode == Mode.DISCONNECT) {
            portSelection = null;
        }
        send(player, "Awe-In-Wand mode: " + mode.label(), ChatFormatting.AQUA);
        return InteractionResultHolder.success(stack);
    }

    public static InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Rebuilds a hit result from the click context so the same resolver used for the crosshair
        // can be applied to the click.
        BlockHitResult hitResult = new BlockHitResult(
                context.getClickLocation(),
                context.getClickedFace(),
                context.getClickedPos(),
                context.isInside()
        );
        Optional<CimulinkClientHitResolver.ResolvedHit> resolvedHit = CimulinkClientHitResolver.resolve(context.getLevel(), hitResult);
        Optional<ClientCimulinkViewStore.HoveredPort> hovered = resolvedHit
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()));
        // When no port is known at the clicked spot, the click is still consumed. If the block is
        // an endpoint, both the looking-at view for it and the nearby view around the player are
        // requested, because its port data may not have arrived yet.
        if (hovered.isEmpty()) {
            Optional<CimulinkClientHitResolver.ResolvedHit> endpointHit = resolvedHit.filter(hit -> hit.endpointProvider().isPresent());
            if (endpointHit.isPresent()) {
                CimulinkClientHitResolver.ResolvedHit hit = endpointHit.get();
                // The filter above guarantees that endpointProvider is present here.
                SynaxisPackets.requestCimulinkView(ViewScope.LOOKING_AT, hit.endpointId().orElseThrow(), hit.modelPos());
                SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, player.blockPosition());
                send(player, "Cimulink port view is syncing, try right-clicking again.", ChatFormatting.YELLOW);
            } else {
                send(player, "No Cimulink port is under the cursor.", ChatFormatting.YELLOW);
            }
            return InteractionResult.SUCCESS;
        }
        // Unlike hoveredPort(), no distance limit applies here, so any port the store reports for
        // the click is acted on.
        return mode == Mode.CONNECT ? connect(player, hovered.get()) : disconnect(player, hovered.get());
    }

    /**
     * True if either hand holds the wand; the overlay renderer uses this to decide whether to
     * draw.
     */
    public static boolean isHoldingWand(Player player) {
        return player != null
                && (player.getMainHandItem().is((Item) SynaxisItems.AWE_IN_WAND.get())
                || player.getOffhandItem().is((Item) SynaxisItems.AWE_IN_WAND.get()));
    }

    public static Mode mode() {
        return mode;
    }

    public static Optional<PortSelection> sourceSelection() {
        return Optional.ofNullable(portSelection);
    }

    /**
     * Resolves the crosshair's current block hit rather than a click, and keeps the port only if
     * it lies within MAX_PORT_PICK_DISTANCE_SQ.
     */
    public static Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !(minecraft.hitResult instanceof BlockHitResult hitResult)) {
            return Optional.empty();
        }
        return CimulinkClientHitResolver.resolve(minecraft.level, hitResult)
                .flatMap(hit -> ClientCimulinkViewStore.hoveredPort(hit.modelPos(), hit.bodyId(), hit.modelHitPos()))
                .filter(hovered -> hovered.distanceSq() <= MAX_PORT_PICK_DISTANCE_SQ);
    }

    /**
     * Two-click pairing. The first click selects a port, clicking the same port again clears it,
     * and clicking another port of the same role replaces the selection. Clicking a port of the
     * opposite role sends a connect with the output first and the input second, whichever was
     * clicked first.
     */
    private static InteractionResult connect(Player player, ClientCimulinkViewStore.HoveredPort hovered) {
        PortSelection clicked = PortSelection.from(hovered);
        if (portSelection == null) {
            portSelection = clicked;
            send(player, "Selected " + clicked.label() + " as " + clicked.roleLabel() + ".", ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        if (clicked.matches(portSelection)) {
            portSelection = null;
            send(player, "Port selection cleared.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        // Two outputs or two inputs cannot form a link, so the newer click simply becomes the
        // selection.
        if (clicked.input() == portSelection.input()) {
            portSelection = clicked;
            send(player, "Selection switched to " + clicked.label() + " as " + clicked.roleLabel() + ".", ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        // Orders the pair so the packet always runs from output to input, regardless of click
        // order.
        PortSelection output = clicked.input() ? portSelection : clicked;
        PortSelection input = clicked.input() ? clicked : portSelection;
        if (output.input() || !input.input()) {
            portSelection = clicked;
            send(player, "Pick one output port and one input port.", ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        SynaxisPackets.connectCimulink(output.endpointId(), output.port(), input.endpointId(), input.port());
        send(player, "Connecting " + output.label() + " -> " + input.label(), ChatFormatting.GREEN);
        // Cleared right after sending; the result of the connect is not waited on.
        portSelection = null;
        return InteractionResult.SUCCESS;
    }

    /**
     * Acts on a single port at once, and also drops any pending selection so a later Connect click
     * starts fresh.
     */
    private static InteractionResult disconnect(Player player, ClientCimulinkViewStore.HoveredPort hovered) {
        portSelection = null;
        SynaxisPackets.disconnectCimulinkPort(
                hovered.endpoint().endpointId(),
                hovered.port().name(),
                hovered.port().input()
        );
        send(player, "Disconnecting " + hovered.endpoint().displayName() + "." + hovered.port().name(), ChatFormatting.RED);
        return InteractionResult.SUCCESS;
    }

    private static void send(Player player, String message, ChatFormatting color) {
        // Passing true shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    public enum Mode {
        CONNECT("Connect"),
        DISCONNECT("Disconnect");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * The identity of the clicked port, stored with the dimension it was picked in so tick can
     * discard it later.
     */
    public record PortSelection(
            ResourceKey<Level> dimension,
            EndpointId endpointId,
            String port,
            String displayName,
            boolean input
    ) {
        /**
         * Reads the dimension from the client level, so it must only be called while a level is
         * loaded.
         */
        static PortSelection from(ClientCimulinkViewStore.HoveredPort hovered) {
            return new PortSelection(
                    Minecraft.getInstance().level.dimension(),
                    hovered.endpoint().endpointId(),
                    hovered.port().name(),
                    hovered.endpoint().displayName(),
                    hovered.port().input()
            );
        }

        /**
         * Ignores dimension and displayName: two selections are the same port when endpoint, port
         * name and role agree.
         */
        boolean matches(PortSelection other) {
            return other != null
                    && endpointId.equals(other.endpointId)
                    && port.equals(other.port)
                    && input == other.input;
        }

        String label() {
            return displayName + "." + port;
        }

        String roleLabel() {
            return input ? "input" : "output";
        }
    }
}
