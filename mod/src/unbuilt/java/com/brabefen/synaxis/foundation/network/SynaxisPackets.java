/*
 * Registers the mod's network payloads on the mod event bus and routes each one to the game system
 * that owns it. The public static methods are the sending side: most build a payload and send it
 * to the server, while a few send from server to players. Server-bound handlers return early
 * unless the sender is a ServerPlayer, then work through block entities, the per-level Cimulink
 * runtime, the camera session manager, the controller-wire network manager or the control-chair
 * worker, and often reply with a snapshot, an ack or an action-bar message. Client-bound handlers
 * apply those replies to block entities in the local level or to client-side stores.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.input.ControlChairInputServerWorker;
import com.brabefen.synaxis.foundation.input.tweak.TweakControllerServerRecorder;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.session.UiSessionType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SynaxisPackets {

    private SynaxisPackets() {
    }

    /**
     * Only adds a listener. Handlers exist only after the mod bus fires
     * RegisterPayloadHandlersEvent and registerPayloads runs, so nothing can be sent before that.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(SynaxisPackets::registerPayloads);
    }

    /**
     * The server answers through handleStateRequest, which passes the request to the
     * NetworkBlockEntityAccess at that position.
     */
    public static void requestStateSnapshot(BlockPos pos, SyncTarget target) {
        PacketDistributor.sendToServer(new BlockStateRequestPayload(pos, target));
    }

    /**
     * Only the session type's id goes on the wire, not the type object. The server side hands the
     * payload to the block entity in handleUiSessionRequest.
     */
    public static void requestUiSessionSnapshot(int containerId, BlockPos pos, UiSessionType<?> type) {
        PacketDistributor.sendToServer(new UiSessionRequestPayload(containerId, pos, type.id()));
    }

    /**
     * Passes -1 as the container id. sendCommand uses the same value when it is called without a
     * container id.
     */
    public static void requestPendingUiSessionSnapshot(BlockPos pos, UiSessionType<?> type) {
        requestUiSessionSnapshot(-1, pos, type);
    }

    /**
     * Each request helper builds its payload through a CimulinkViewRequestPayload factory. The
     * server picks a reply path from the scope and focus fields in handleCimulinkViewRequest.
     */
    public static void requestCimulinkView(ViewScope scope, BlockPos pos) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.focus(scope, pos));
    }

    public static void requestCimulinkView(ViewScope scope, EndpointId endpointId, BlockPos pos) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.focusEndpoint(scope, endpointId, pos));
    }

    public static void requestCimulinkBodyView(BodyId bodyId) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.body(bodyId));
    }

    public static void requestCimulinkClusterView(BodyId rootBodyId) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.cluster(rootBodyId));
    }

    /**
     * The server does not ignore a clear request: it replies with an empty snapshot for this scope
     * at the runtime's current tick.
     */
    public static void clearCimulinkView(ViewScope scope) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.clear(scope));
    }

    /**
     * The server replies with a full network sync to this player only, through
     * sendControllerWireFullSync.
     */
    public static void requestControllerWireSync() {
        PacketDistributor.sendToServer(ControllerWireRequestSyncPayload.INSTANCE);
    }

    /**
     * The server validates the connection through ControllerWireNetworkManager.createConnection.
     * On success it resyncs the whole network to the sender; on failure the player sees an error
     * message.
     */
    public static void addControllerWireConnection(BlockPos source, BlockPos sink, Direction direction, String channel) {
        PacketDistributor.sendToServer(new ControllerWireAddConnectionPayload(source, sink, direction, channel));
    }

    public static void removeControllerWireConnection(BlockPos source, BlockPos sink, Direction direction, String channel) {
        PacketDistributor.sendToServer(new ControllerWireRemoveConnectionPayload(source, sink, direction, channel));
    }

    /**
     * Saves the dimension's whole controller-wire network into a fresh tag and sends it to every
     * player in that dimension. sendControllerWireFullSync sends the same kind of payload to a
     * single player.
     */
    public static void syncControllerWireInDimension(ServerLevel level) {
        CompoundTag network = ControllerWireNetworkManager.get(level).save(new CompoundTag());
        PacketDistributor.sendToPlayersInDimension(level, new ControllerWireFullSyncPayload(network));
    }

    /**
     * The whole axis array is sent in one payload. The server forwards it unchanged to
     * TweakControllerServerRecorder.receiveAxis.
     */
    public static void sendTweakControllerFullAxis(float[] axisValues) {
        PacketDistributor.sendToServer(new TweakControllerFullAxisPayload(axisValues));
    }

    /**
     * The server checks that both endpoints are loaded, that the source has the named output and
     * that the target has the named input, in that order. It stops at the first check that fails.
     */
    public static void connectCimulink(
        EndpointId fromEndpointId,
        String fromPort,
        EndpointId toEndpointId,
        String toPort
    ) {
        PacketDistributor.sendToServer(new CimulinkConnectPayload(fromEndpointId, fromPort, toEndpointId, toPort));
    }

    /**
     * The input flag decides which end of a link is matched: true compares the link's target end,
     * false compares its source end.
     */
    public static void disconnectCimulinkPort(EndpointId endpointId, String port, boolean input) {
        PacketDistributor.sendToServer(new CimulinkDisconnectPortPayload(endpointId, port, input));
    }

    public static void disconnectCimulinkLink(LinkId linkId) {
        PacketDistributor.sendToServer(new CimulinkDisconnectLinkPayload(linkId));
    }

    /**
     * Uses -1 as the container id.
     */
    public static <T> void sendCommand(BlockPos pos, CommandKey<T> command, T value, RegistryAccess registries) {
        sendCommand(-1, pos, command, value, registries);
    }

    /**
     * The value is encoded to bytes here on the client with the command's own codec. The payload
     * carries only the command id and those bytes.
     */
    public static <T> void sendCommand(int containerId, BlockPos pos, CommandKey<T> command, T value, RegistryAccess registries) {
        PacketDistributor.sendToServer(new BlockCommandPayload(containerId, pos, command.id(), encodeCommandData(command, value, registries)));
    }

    public static void sendCommandResult(ServerPlayer player, BlockCommandResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * A null message is sent as an empty string, so the payload always holds a non-null text.
     */
    public static void sendCameraSessionAck(ServerPlayer player, BlockPos pos, boolean accepted, String message) {
        PacketDistributor.sendToPlayer(player, new CameraSessionAckPayload(pos, accepted, message == null ? "" : message));
    }

    /**
     * The server replies with a CameraSessionAckPayload: accepted only when the chunk is loaded
     * and the position holds a CameraBlockEntity.
     */
    public static void requestCameraSession(BlockPos pos) {
        PacketDistributor.sendToServer(new CameraSessionRequestPayload(pos));
    }

    public static void sendCameraViewInput(BlockPos pos, long sequence, float yaw, float pitch, boolean active) {
        PacketDistributor.sendToServer(new CameraViewInputPayload(pos, sequence, yaw, pitch, active));
    }

    /**
     * Every payload is registered under the version string "1". Server-bound types use
     * playToServer and client-bound types use playToClient. A new payload type must be added here
     * or it can be neither sent nor received.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToServer(
                BlockStateRequestPayload.TYPE,
                BlockStateRequestPayload.STREAM_CODEC,
                SynaxisPackets::handleStateRequest
        );
        registrar.playToServer(
                UiSessionRequestPayload.TYPE,
                UiSessionRequestPayload.STREAM_CODEC,
                SynaxisPackets::handleUiSessionRequest
        );
        registrar.playToServer(
                BlockCommandPayload.TYPE,
                BlockCommandPayload.STREAM_CODEC,
                SynaxisPackets::handleCommand
        );
        registrar.playToServer(
                ControlChairInputPayload.TYPE,
                ControlChairInputPayload.STREAM_CODEC,
                SynaxisPackets::handleControlChairInput
        );
        registrar.playToServer(
                CameraSessionRequestPayload.TYPE,
                CameraSessionRequestPayload.STREAM_CODEC,
                SynaxisPackets::handleCameraSessionRequest
        );
        registrar.playToServer(
                CameraViewInputPayload.TYPE,
                CameraViewInputPayload.STREAM_CODEC,
                SynaxisPackets::handleCameraViewInput
        );
        registrar.playToServer(
                TweakControllerFullAxisPayload.TYPE,
                TweakControllerFullAxisPayload.STREAM_CODEC,
                SynaxisPackets::handleTweakControllerFullAxis
        );
        registrar.playToServer(
                CimulinkViewRequestPayload.TYPE,
                CimulinkViewRequestPayload.STREAM_CODEC,
                SynaxisPackets::handleCimulinkViewRequest
        );
        registrar.playToServer(
                CimulinkConnectPayload.TYPE,
                CimulinkConnectPayload.STREAM_CODEC,
                SynaxisPackets::handleCimulinkConnect
        );
        registrar.playToServer(
                CimulinkDisconnectPortPayload.TYPE,
                CimulinkDisconnectPortPayload.STREAM_CODEC,
                SynaxisPackets::handleCimulinkDisconnectPort
        );
        registrar.playToServer(
                CimulinkDisconnectLinkPayload.TYPE,
                CimulinkDisconnectLinkPayload.STREAM_CODEC,
                SynaxisPackets::handleCimulinkDisconnectLink
        );
        registrar.playToServer(
                ControllerWireAddConnectionPayload.TYPE,
                ControllerWireAddConnectionPayload.STREAM_CODEC,
                SynaxisPackets::handleControllerWireAddConnection
        );
        registrar.playToServer(
                ControllerWireRemoveConnectionPayload.TYPE,
                ControllerWireRemoveConnectionPayload.STREAM_CODEC,
                SynaxisPackets::handleControllerWireRemoveConnection
        );
        registrar.playToServer(
                ControllerWireRequestSyncPayload.TYPE,
                ControllerWireRequestSyncPayload.STREAM_CODEC,
                SynaxisPackets::handleControllerWireRequestSync
        );

        registrar.playToClient(
                BlockStateSnapshotPayload.TYPE,
                BlockStateSnapshotPayload.STREAM_CODEC,
                SynaxisPackets::handleStateSnapshot
        );
        registrar.playToClient(
                BlockStateDeltaPayload.TYPE,
                BlockStateDeltaPayload.STREAM_CODEC,
                SynaxisPackets::handleStateDelta
        );
        registrar.playToClient(
                UiSessionSnapshotPayload.TYPE,
                UiSessionSnapshotPayload.STREAM_CODEC,
                SynaxisPackets::handleUiSessionSnapshot
        );
        registrar.playToClient(
                BlockCommandResultPayload.TYPE,
                BlockCommandResultPayload.STREAM_CODEC,
                SynaxisPackets::handleCommandResult
        );
        registrar.playToClient(
                CameraSessionAckPayload.TYPE,
                CameraSessionAckPayload.STREAM_CODEC,
                SynaxisPackets::handleCameraSessionAck
        );
        registrar.playToClient(
                CimulinkViewSnapshotPayload.TYPE,
                CimulinkViewSnapshotPayload.STREAM_CODEC,
                SynaxisPackets::handleCimulinkViewSnapshot
        );
        registrar.playToClient(
                ControllerWireFullSyncPayload.TYPE,
                ControllerWireFullSyncPayload.STREAM_CODEC,
                SynaxisPackets::handleControllerWireFullSync
        );
    }

    /**
     * The hasChunkAt check limits the block-entity lookup to positions whose chunk is loaded. A
     * request for any other position, or for a block entity that is not a
     * NetworkBlockEntityAccess, is dropped with no reply.
     */
    private static void handleStateRequest(BlockStateRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Level level = player.level();
        if (level.hasChunkAt(payload.pos()) && level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.handleStateRequest(payload, player);
        }
    }

    /**
     * Follows the same loaded-chunk and NetworkBlockEntityAccess check as handleStateRequest. Only
     * a passing request reaches the block entity.
     */
    private static void handleUiSessionRequest(UiSessionRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Level level = player.level();
        if (level.hasChunkAt(payload.pos()) && level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.handleUiSessionRequest(payload, player);
        }
    }

    /**
     * Commands are dropped with no result payload when the check fails. Any
     * BlockCommandResultPayload comes from the block entity's own handling.
     */
    private static void handleCommand(BlockCommandPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Level level = player.level();
        if (level.hasChunkAt(payload.pos()) && level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.handleCommand(payload, player);
        }
    }

    /**
     * Only the player's UUID and the decoded delta go to the worker, so the delta is applied later
     * on the worker thread in submission order, not on the thread that runs this handler.
     */
    private static void handleControlChairInput(ControlChairInputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ControlChairInputServerWorker.submit(player.getUUID(), payload.toDelta());
    }

    /**
     * Fails closed. If the chunk is unloaded or the block entity is not a camera, the player gets
     * a rejecting ack with "Camera unavailable" and no binding is made. Otherwise the binding is
     * made before the accepting ack is sent.
     */
    private static void handleCameraSessionRequest(CameraSessionRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = payload.pos();
        Level level = player.level();
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof CameraBlockEntity)) {
            sendCameraSessionAck(player, pos, false, "Camera unavailable");
            return;
        }
        CameraSessionManager.bind(
                player.getUUID(),
                WorldBlockPos.of(level, pos)
        );
        sendCameraSessionAck(player, pos, true, "");
    }

    /**
     * Unlike the session request, this handler makes no chunk or block-entity check. The position
     * is paired with the player's own level and passed on with yaw, pitch and the active flag.
     */
    private static void handleCameraViewInput(CameraViewInputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CameraSessionManager.accept(
                player.getUUID(),
                WorldBlockPos.of(player.level(), payload.pos()),
                payload.yaw(),
                payload.pitch(),
                payload.active()
        );
    }

    private static void handleTweakControllerFullAxis(TweakControllerFullAxisPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        TweakControllerServerRecorder.receiveAxis(player, payload.axisValues());
    }

    private static void handleCimulinkViewRequest(CimulinkViewRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The runtime is looked up for the sender's server level, so views only cover the
        // dimension the player is in.
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(player.serverLevel());
        // Clear is checked before the scope kind, so a clear request gets an empty view whatever
        // its scope.
        if (payload.clear()) {
            sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
            return;
        }
        // For BODY and CLUSTER scopes only the scope's body id matters. It becomes null when the
        // optional is empty, and the focus fields are ignored.
        if (payload.scope().kind() == ViewScope.Kind.BODY) {
            BodyId bodyId = payload.scope().bodyId().orElse(null);
            PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                    CimulinkViewBuilder.snapshotForBody(levelRuntime, bodyId)
            ));
            return;
        }
        if (payload.scope().kind() == ViewScope.Kind.CLUSTER) {
            BodyId rootBodyId = payload.scope().bodyId().orElse(null);
            PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                    CimulinkViewBuilder.snapshotForCluster(levelRuntime, rootBodyId)
            ));
            return;
        }
        // Scopes that reach this point need a focus. With neither a position nor an endpoint id
        // the reply is an empty view.
        if (payload.focusPos() == null && payload.focusEndpointId() == null) {
            sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
            return;
        }
        // UI scope always gets a reply from snapshotForEndpointOnly, even when no endpoint id
        // could be resolved and a null id is passed.
        if (payload.scope().kind() == ViewScope.Kind.UI) {
            EndpointId endpointId = resolveRequestedEndpointId(player, levelRuntime, payload);
            PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                    CimulinkViewBuilder.snapshotForEndpointOnly(levelRuntime, endpointId, payload.scope())
            ));
            return;
        }
        // NEARBY uses only the focus position and a fixed radius of 16. A request with only an
        // endpoint id gets an empty view.
        if (payload.scope() == ViewScope.NEARBY) {
            if (payload.focusPos() == null) {
                sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
                return;
            }
            PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                    CimulinkViewBuilder.snapshotNearby(levelRuntime, payload.focusPos(), 16)
            ));
            return;
        }
        // Any other scope shows the resolved endpoint's focus view, or an empty view when neither
        // the id nor the position resolves.
        EndpointId endpointId = resolveRequestedEndpointId(player, levelRuntime, payload);
        if (endpointId != null) {
            PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                    CimulinkViewBuilder.snapshotForFocus(levelRuntime, endpointId, payload.scope())
            ));
            return;
        }
        sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
    }

    /**
     * Resolves in three steps. First, the requested id if that endpoint is loaded in the runtime.
     * Second, the id from a CimulinkEndpointProvider block entity at the focus position. Third,
     * the requested id anyway, which may be null. For example, an unloaded requested id with a
     * provider at the position yields the provider's id.
     */
    private static EndpointId resolveRequestedEndpointId(
        ServerPlayer player,
        CimulinkLevelRuntime levelRuntime,
        CimulinkViewRequestPayload payload
    ) {
        EndpointId requested = payload.focusEndpointId();
        if (requested != null && levelRuntime.runtime().endpoints().get(requested).isPresent()) {
            return requested;
        }
        if (payload.focusPos() != null && player.level().getBlockEntity(payload.focusPos()) instanceof CimulinkEndpointProvider provider) {
            return provider.endpoint().id();
        }
        return requested;
    }

    /**
     * Empty snapshots carry the scope and the runtime tick, so the client can tell which scope was
     * cleared and when.
     */
    private static void sendEmptyCimulinkView(ServerPlayer player, ViewScope scope, long tick) {
        PacketDistributor.sendToPlayer(player, new CimulinkViewSnapshotPayload(
                CimulinkViewSnapshot.empty(scope, tick)
        ));
    }

    /**
     * Both endpoints must be loaded in this level's runtime, and each port is checked against the
     * endpoint's current schema. A stale selection is reported rather than creating a link to a
     * port that is gone.
     */
    private static void handleCimulinkConnect(CimulinkConnectPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(player.serverLevel());
        var source = levelRuntime.runtime().endpoints().get(payload.fromEndpointId()).orElse(null);
        var target = levelRuntime.runtime().endpoints().get(payload.toEndpointId()).orElse(null);
        if (source == null || target == null) {
            player.displayClientMessage(Component.literal("Cimulink endpoints must be loaded before they can be connected."), true);
            return;
        }
        if (!source.definition().schema().hasOutput(payload.fromPort())) {
            player.displayClientMessage(Component.literal("The selected source output no longer exists."), true);
            return;
        }
        if (!target.definition().schema().hasInput(payload.toPort())) {
            player.displayClientMessage(Component.literal("The selected target input no longer exists."), true);
            return;
        }
        // After connecting, links are resolved against the loaded endpoints and the link is read
        // back by id, so the message reflects the resolved state. If the graph has no record under
        // that id, the record returned by connect is used. Any diagnostic is appended in
        // parentheses, giving for example "Connected A.out -> B.in (reason)".
        LinkRecord link = levelRuntime.connect(
                EndpointPortRef.of(source.id(), payload.fromPort()),
                EndpointPortRef.of(target.id(), payload.toPort())
        );
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        LinkRecord resolved = levelRuntime.runtime().savedGraph().link(link.id()).orElse(link);
        String suffix = resolved.diagnostic().map(diagnostic -> " (" + diagnostic + ")").orElse("");
        player.displayClientMessage(Component.literal(
                "Connected " + source.displayName() + "." + payload.fromPort() + " -> "
                        + target.displayName() + "." + payload.toPort() + suffix
        ), true);
    }

    private static void handleCimulinkDisconnectPort(CimulinkDisconnectPortPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(player.serverLevel());
        var endpoint = levelRuntime.runtime().endpoints().get(payload.endpointId()).orElse(null);
        if (endpoint == null) {
            player.displayClientMessage(Component.literal("That Cimulink endpoint is no longer loaded."), true);
            return;
        }
        // Tombstoned links are skipped. With input true, a link matches when its target endpoint
        // and port equal the payload's; with input false, its source end must match. For example,
        // disconnecting output "x" of endpoint E collects every live link whose source end is E.x.
        List<LinkRecord> matches = levelRuntime.runtime().savedGraph().linkRecords().stream()
                .filter(link -> link.state() != LinkState.TOMBSTONED)
                .filter(link -> payload.input()
                        ? link.to().endpointId().equals(payload.endpointId()) && link.to().port().equals(payload.port())
                        : link.from().endpointId().equals(payload.endpointId()) && link.from().port().equals(payload.port()))
                .toList();
        // With no live matches the graph is left untouched and links are not resolved.
        if (matches.isEmpty()) {
            player.displayClientMessage(Component.literal("No Cimulink links were attached to that port."), true);
            return;
        }
        // Every match is disconnected first and links are resolved once afterwards. The reported
        // count is the size of the match list.
        matches.forEach(link -> levelRuntime.disconnect(link.id()));
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        player.displayClientMessage(Component.literal(
                "Disconnected " + matches.size() + " link(s) from " + endpoint.displayName() + "." + payload.port()
        ), true);
    }

    private static void handleCimulinkDisconnectLink(CimulinkDisconnectLinkPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(player.serverLevel());
        // A link that is missing or already tombstoned is reported as unmatched, so disconnect
        // only runs on a live link.
        var link = levelRuntime.runtime().savedGraph().link(payload.linkId()).orElse(null);
        if (link == null || link.state() == LinkState.TOMBSTONED) {
            player.displayClientMessage(Component.literal("No Cimulink link matched that selection."), true);
            return;
        }
        levelRuntime.disconnect(payload.linkId());
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        player.displayClientMessage(Component.literal("Disconnected Cimulink link."), true);
    }

    /**
     * Only a successful connection triggers a full resync, and only to the requesting player. A
     * failure shows the result's description in red on the action bar.
     */
    private static void handleControllerWireAddConnection(ControllerWireAddConnectionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ControllerWireNetworkManager.ConnectionResult result = ControllerWireNetworkManager.createConnection(
                player.level(),
                payload.source(),
                payload.sink(),
                payload.direction(),
                payload.channel()
        );
        if (result.isSuccess()) {
            sendControllerWireFullSync(player);
            return;
        }
        player.displayClientMessage(Component.literal(result.description()).withStyle(ChatFormatting.RED), true);
    }

    /**
     * The resync runs whether or not anything was removed, so the client's copy is refreshed even
     * after a failed removal. The yellow warning is shown only in that case.
     */
    private static void handleControllerWireRemoveConnection(ControllerWireRemoveConnectionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        boolean removed = ControllerWireNetworkManager.removeConnection(
                player.level(),
                payload.source(),
                payload.sink(),
                payload.direction(),
                payload.channel()
        );
        if (!removed) {
            player.displayClientMessage(Component.literal("No controller wire connection was attached there.").withStyle(ChatFormatting.YELLOW), true);
        }
        sendControllerWireFullSync(player);
    }

    /**
     * Answers only a ServerPlayer sender. No other check is made before the full network is sent.
     */
    private static void handleControllerWireRequestSync(ControllerWireRequestSyncPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendControllerWireFullSync(player);
        }
    }

    /**
     * Serialises the whole network of the player's server level into a new tag each time, rather
     * than sending a change.
     */
    private static void sendControllerWireFullSync(ServerPlayer player) {
        CompoundTag network = ControllerWireNetworkManager.get(player.serverLevel()).save(new CompoundTag());
        PacketDistributor.sendToPlayer(player, new ControllerWireFullSyncPayload(network));
    }

    /**
     * Snapshots and deltas share one path: both carry a position and a list of encoded fields that
     * applyFields applies to the block entity's state.
     */
    private static void handleStateSnapshot(BlockStateSnapshotPayload payload, IPayloadContext context) {
        applyFields(payload.pos(), payload.fields(), context);
    }

    private static void handleStateDelta(BlockStateDeltaPayload payload, IPayloadContext context) {
        applyFields(payload.pos(), payload.fields(), context);
    }

    /**
     * The level's registry access is passed so the snapshot can be decoded. A payload for a
     * position without a NetworkBlockEntityAccess is logged at debug level and dropped.
     */
    private static void handleUiSessionSnapshot(UiSessionSnapshotPayload payload, IPayloadContext context) {
        Player player = context.player();
        if (player == null) {
            return;
        }
        Level level = player.level();
        if (level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.uiSessions().applySnapshot(payload, level.registryAccess());
        } else {
            Synaxis.LOGGER.debug("Ignoring UI session payload for missing NetworkBlockEntityAccess at {}", payload.pos());
        }
    }

    /**
     * Command results go to the block entity's UI sessions, not to the state. A missing block
     * entity is logged at debug level, as with UI snapshots.
     */
    private static void handleCommandResult(BlockCommandResultPayload payload, IPayloadContext context) {
        Player player = context.player();
        if (player == null) {
            return;
        }
        Level level = player.level();
        if (level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.uiSessions().applyCommandResult(payload);
        } else {
            Synaxis.LOGGER.debug("Ignoring command result payload for missing NetworkBlockEntityAccess at {}", payload.pos());
        }
    }

    /**
     * Camera acks and Cimulink view snapshots go straight to client-side managers without looking
     * up the player or the level.
     */
    private static void handleCameraSessionAck(CameraSessionAckPayload payload, IPayloadContext context) {
        ClientCameraManager.handleSessionAck(payload);
    }

    private static void handleCimulinkViewSnapshot(CimulinkViewSnapshotPayload payload, IPayloadContext context) {
        ClientCimulinkViewStore.update(payload.snapshot());
    }

    /**
     * Loads the received tag into the manager for the player's own level, the client counterpart
     * of sendControllerWireFullSync.
     */
    private static void handleControllerWireFullSync(ControllerWireFullSyncPayload payload, IPayloadContext context) {
        Player player = context.player();
        if (player != null) {
            ControllerWireNetworkManager.get(player.level()).load(payload.network());
        }
    }

    /**
     * Both snapshot and delta payloads end here. Fields are decoded with the level's registry
     * access, and positions with no NetworkBlockEntityAccess are logged at debug level and
     * skipped.
     */
    private static void applyFields(BlockPos pos, List<EncodedFieldDelta> fields, IPayloadContext context) {
        Player player = context.player();
        Level level = player.level();
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess access) {
            access.state().applyEncodedFields(fields, level.registryAccess());
        } else {
            Synaxis.LOGGER.debug("Ignoring state payload for missing NetworkBlockEntityAccess at {}", pos);
        }
    }

    /**
     * Wraps a fresh heap buffer in a RegistryFriendlyByteBuf so that codecs needing registries can
     * encode. It then copies exactly the readable bytes out; a codec that writes 5 bytes gives a
     * 5-byte array. The finally block releases the buffer even when encoding throws.
     */
    private static <T> byte[] encodeCommandData(CommandKey<T> command, T value, RegistryAccess registries) {
        ByteBuf buf = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(buf, registries, ConnectionType.OTHER);
            command.codec().encode(registryBuf, value);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }
}
