/*
 * Client-side linking tool that wires a controller signal source block to faces of other blocks
 * while the player holds the controller wire cable in the main hand. A main-hand right-click first
 * selects a source and its first channel. Later clicks on other blocks toggle a connection on the
 * current channel by sending add or remove packets, and scrolling cycles the channel. Each client
 * tick drops the selection when the cable is put away or the source block is gone. The tick also
 * asks the server for a network sync about every 20 ticks and draws the client copy of the network
 * as outlines and lines. All of this shares the static selection, channel and cooldown fields.
 */
package com.brabefen.synaxis.foundation.controllerwire.client;

import com.brabefen.synaxis.foundation.controllerwire.ControllerSignalSource;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireSink;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.registry.SynaxisItems;

import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class ControllerWireClientHandler {
    /**
     * Fallback box for drawOutline when the block at a position has an empty shape, so the outline
     * is still drawn as a full cube.
     */
    private static final AABB UNIT_CUBE = AABB.unitCubeFromLowerCorner(Vec3.ZERO);
    private static final int SOURCE_SELECTED_COLOR = 0x2F9BFF;
    private static final int SOURCE_NETWORK_COLOR = 0x5773D8;
    private static final int SINK_SELECTED_COLOR = 0x44D17A;
    private static final int SINK_OTHER_CHANNEL_COLOR = 0x555555;
    private static final int WIRE_SELECTED_COLOR = 0xFF3B30;
    private static final int WIRE_OTHER_CHANNEL_COLOR = 0x666666;

    /**
     * Null means no source is picked; while it is null the current channel is kept as the empty
     * string.
     */
    private static BlockPos selectedSource;
    private static String currentChannel = "";
    /**
     * Ticks left before the next sync request. requestSync sets it to 20, and clearSelection sets
     * it to 0 so the next tick with the cable held syncs at once.
     */
    private static int syncCooldown;

    private ControllerWireClientHandler() {
    }

    public static void onWorldUnload(LevelEvent.Unload event) {
        // Dropping the selection on unload keeps a position from one level from being reused in
        // the next.
        clearSelection();
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the client-side copy of the event acts; connection changes reach the server through
        // packets, not through this event.
        if (event.getSide().isServer())
            return;
        Player player = event.getEntity();
        if (player == null || player.isSpectator())
            return;
        // Off-hand clicks are ignored, so one click never toggles a connection twice.
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;

        ItemStack heldItem = event.getItemStack();
        if (!heldItem.is(SynaxisItems.CONTROLLER_WIRE_CABLE.get()))
            return;

        Direction face = event.getFace() == null ? Direction.UP : event.getFace();
        // handleCableUse returns true on every path, so a main-hand cable click on any block
        // always ends up cancelled below.
        if (!handleCableUse(player, event.getLevel(), event.getPos(), face))
            return;

        // Cancelling with CONSUME stops the clicked block's own interaction and the item use.
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        Player player = Minecraft.getInstance().player;
        Level level = Minecraft.getInstance().level;
        if (player == null || level == null)
            return;
        // Scrolling is taken over only while a source is selected and the cable is held; otherwise
        // the normal hotbar scroll goes through.
        if (selectedSource == null || !holdingCable(player))
            return;

        double delta = event.getScrollDeltaY();
        if (delta == 0)
            return;

        // Positive delta steps forward through the source's channels. Cancelling keeps the hotbar
        // slot from changing at the same time.
        changeChannel(level, delta > 0);
        event.setCanceled(true);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        Level level = minecraft.level;
        if (player == null || level == null)
            return;

        if (!holdingCable(player)) {
            clearSelection();
            return;
        }

        // If the selected source block was broken or replaced, the selection is dropped before
        // anything is drawn for it.
        if (selectedSource != null && !(level.getBlockEntity(selectedSource) instanceof ControllerSignalSource)) {
            clearSelection();
        }

        // Pre-decrement: after clearSelection the counter is 0, so it drops to -1 and a sync goes
        // out on the first tick. After requestSync sets it to 20, the next request goes out 20
        // ticks later.
        if (--syncCooldown <= 0) {
            requestSync();
        }

        if (selectedSource != null) {
            drawOutline(level, selectedSource, SOURCE_SELECTED_COLOR);
        }
        // Outlines are re-submitted every tick; the Outliner keys let each call refresh the same
        // entry instead of piling up new ones.
        drawNetwork(level, ControllerWireNetworkManager.get(level).getNetwork());
    }

    /**
     * Two-step use: the first click picks a source, a click on that source again clears it, and a
     * click on any other block toggles a wire to the clicked face on the current channel.
     */
    private static boolean handleCableUse(Player player, Level level, BlockPos pos, Direction face) {
        if (selectedSource == null) {
            return selectSource(player, level, pos);
        }

        if (selectedSource.equals(pos)) {
            clearSelection();
            notify(player, "Controller wire selection cleared.", ChatFormatting.YELLOW);
            return true;
        }

        if (currentChannel == null || currentChannel.isBlank()) {
            notify(player, "No controller wire channel is selected.", ChatFormatting.RED);
            return true;
        }

        ControllerWireNetworkManager manager = ControllerWireNetworkManager.get(level);
        // The toggle relies on the client copy of the network. A connection that matches source,
        // target, face and channel is removed; otherwise one is added.
        if (manager.containsConnection(selectedSource, pos, face, currentChannel)) {
            SynaxisPackets.removeControllerWireConnection(selectedSource, pos, face, currentChannel);
        } else {
            SynaxisPackets.addControllerWireConnection(selectedSource, pos, face, currentChannel);
        }
        // Syncing right after the packet lets the drawn network catch up with the change without
        // waiting for the cooldown.
        requestSync();
        return true;
    }

    /**
     * Returns true even when the block is rejected, so the click is still consumed and only the
     * action-bar message appears.
     */
    private static boolean selectSource(Player player, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ControllerSignalSource source) {
            String firstChannel = source.controllerWireFirstChannel();
            // A blank first channel is how the source reports that it has no channels, so nothing
            // is selected.
            if (firstChannel.isBlank()) {
                notify(player, "That source has no controller wire channels.", ChatFormatting.RED);
                return true;
            }

            // An immutable copy is stored so later changes to a mutable position passed in cannot
            // move the selection.
            selectedSource = pos.immutable();
            currentChannel = firstChannel;
            requestSync();
            notify(player, "Selected Channel: " + currentChannel, ChatFormatting.AQUA);
            return true;
        }

        notify(player, "That block is not a controller wire source.", ChatFormatting.RED);
        return true;
    }

    private static void changeChannel(Level level, boolean forward) {
        Player player = Minecraft.getInstance().player;
        // The source is looked up again because it may have been removed since it was selected; in
        // that case the selection is cleared instead of cycling.
        if (!(level.getBlockEntity(selectedSource) instanceof ControllerSignalSource source)) {
            clearSelection();
            if (player != null) {
                notify(player, "Controller wire source is no longer available.", ChatFormatting.YELLOW);
            }
            return;
        }

        currentChannel = source.controllerWireNextChannel(currentChannel, forward);
        if (player != null) {
            notify(player, "Selected Channel: " + currentChannel, ChatFormatting.AQUA);
        }
    }

    /**
     * Outer keys are packed block positions decoded with BlockPos.of, mapped to channel names and
     * then sink sets. Only the selected source draws its wires; every other source gets a plain
     * outline in the network colour.
     */
    private static void drawNetwork(Level level, Map<Long, Map<String, Set<ControllerWireSink>>> network) {
        for (Map.Entry<Long, Map<String, Set<ControllerWireSink>>> entry : network.entrySet()) {
            BlockPos source = BlockPos.of(entry.getKey());
            Map<String, Set<ControllerWireSink>> perChannel = entry.getValue();

            if (selectedSource != null && source.equals(selectedSource)) {
                drawSelectedSourceConnections(level, source, perChannel);
            } else {
                drawOutline(level, source, SOURCE_NETWORK_COLOR);
            }
        }
    }

    private static void drawSelectedSourceConnections(Level level, BlockPos source,
                                                      Map<String, Set<ControllerWireSink>> perChannel) {
        for (Map.Entry<String, Set<ControllerWireSink>> channelEntry : perChannel.entrySet()) {
            // Sinks on the current channel are drawn in the selected colours, and sinks on all
            // other channels are drawn grey.
            boolean active = channelEntry.getKey().equals(currentChannel);
            for (ControllerWireSink sink : channelEntry.getValue()) {
                // The sink stores its face as a 3D data value, which Direction.from3DDataValue
                // turns back into a Direction.
                drawConnection(source, BlockPos.of(sink.position()), Direction.from3DDataValue(sink.direction()),
                        active ? SINK_SELECTED_COLOR : SINK_OTHER_CHANNEL_COLOR,
                        active ? WIRE_SELECTED_COLOR : WIRE_OTHER_CHANNEL_COLOR);
            }
        }
    }

    private static void drawConnection(BlockPos start, BlockPos end, Direction direction, int faceColor, int wireColor) {
        drawOutlineFace(end, direction, faceColor);
        // The line ends half a block out from the target's centre along the face normal, which is
        // the middle of that face. For example, end (0,0,0) with UP gives (0.5,0.5,0.5)+(0,0.5,0)
        // = (0.5,1,0.5).
        Outliner.getInstance()
                .showLine(Pair.of("controllerWireConnection", Pair.of(end, direction)), Vec3.atCenterOf(start),
                        Vec3.atCenterOf(end).add(Vec3.atLowerCornerOf(direction.getNormal()).scale(0.5)))
                .colored(wireColor);
    }

    private static void drawOutlineFace(BlockPos pos, Direction direction, int color) {
        Outliner.getInstance()
                .showAABB(Pair.of("controllerWireFace", Pair.of(pos, direction)),
                        ControllerWireFaceOutlines.outline(direction).move(pos))
                .colored(color)
                .lineWidth(1 / 16f);
    }

    private static void drawOutline(Level level, BlockPos pos, int color) {
        BlockState state = level.getBlockState(pos);
        // Uses the bounds of the block's shape, so partial blocks get a tight box; empty shapes
        // fall back to the unit cube.
        AABB box = state.getShape(level, pos).isEmpty() ? UNIT_CUBE : state.getShape(level, pos).bounds();
        Outliner.getInstance().showAABB(Pair.of("controllerWireSource", pos), box.move(pos))
                .colored(color)
                .lineWidth(1 / 16f);
    }

    private static void requestSync() {
        SynaxisPackets.requestControllerWireSync();
        syncCooldown = 20;
    }

    private static void clearSelection() {
        selectedSource = null;
        currentChannel = "";
        syncCooldown = 0;
    }

    private static boolean holdingCable(Player player) {
        return player.getMainHandItem().is(SynaxisItems.CONTROLLER_WIRE_CABLE.get());
    }

    private static void notify(Player player, String message, ChatFormatting color) {
        // The true flag sends the message to the action bar instead of chat.
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }
}
