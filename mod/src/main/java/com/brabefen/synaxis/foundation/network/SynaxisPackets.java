/*
 * Carries the mod's custom network traffic in both directions. A listener on the mod event bus
 * registers every payload type with its stream codec and handler. Static senders build
 * client-to-server requests, plus a few server-to-client replies. Received payloads go to block
 * entities, the per-level Cimulink runtime, session managers, the controller wire manager, or
 * client-side stores. Every server-bound handler except the align one first requires the context
 * player to be a ServerPlayer and drops the payload otherwise. Many of these handlers answer the
 * same player with a snapshot, an ack, a full sync or an action-bar message.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitWorldBlueprintCompiler;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryWatch;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientLuacuitDebugHudService;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.gizmo.server.EngageGizmoServerSessions;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.session.UiSessionType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SynaxisPackets {
    /**
     * Holds static members only, so it is never instantiated.
     */
    private SynaxisPackets() {}

    /**
     * Must run while the mod is being set up, before NeoForge fires RegisterPayloadHandlersEvent.
     * Otherwise registerPayloads never runs and none of the payload types below are registered.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(SynaxisPackets::registerPayloads);
    }

    /**
     * The server handles this in handleStateRequest, which passes it to the block entity at pos if
     * that block entity implements NetworkBlockEntityAccess.
     */
    public static void requestStateSnapshot(BlockPos pos, SyncTarget target) {
        PacketDistributor.sendToServer(new BlockStateRequestPayload(pos, target));
    }

    /**
     * The session type goes over the wire as its id only. The container id lets the server-side
     * block entity match the request to an open menu.
     */
    public static void requestUiSessionSnapshot(int containerId, BlockPos pos, UiSessionType<?> type) {
        PacketDistributor.sendToServer(new UiSessionRequestPayload(containerId, pos, type.id()));
    }

    /**
     * Uses -1 as the container id, the same sentinel the short form of sendCommand uses when no
     * container is involved.
     */
    public static void requestPendingUiSessionSnapshot(BlockPos pos, UiSessionType<?> type) {
        requestUiSessionSnapshot(-1, pos, type);
    }

    /**
     * Asks for a view focused on a block position. handleCimulinkViewRequest resolves the position
     * to an endpoint on the server.
     */
    public static void requestCimulinkView(ViewScope scope, BlockPos pos) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.focus(scope, pos));
    }

    /**
     * Sends both the endpoint id and the position. If the id is not loaded,
     * resolveRequestedEndpointId on the server can fall back to the endpoint provider at that
     * position.
     */
    public static void requestCimulinkView(ViewScope scope, EndpointId endpointId, BlockPos pos) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.focusEndpoint(scope, endpointId, pos));
    }

    /**
     * For BODY scope the server builds the snapshot from the body id alone. No focus position or
     * endpoint is needed.
     */
    public static void requestCimulinkBodyView(BodyId bodyId) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.body(bodyId));
    }

    /**
     * CLUSTER scope is keyed by the root body id and, like BODY, is answered before any focus
     * check.
     */
    public static void requestCimulinkClusterView(BodyId rootBodyId) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.cluster(rootBodyId));
    }

    /**
     * The server answers a clear with an empty snapshot for the scope, stamped with the current
     * runtime tick, rather than staying silent.
     */
    public static void clearCimulinkView(ViewScope scope) {
        PacketDistributor.sendToServer(CimulinkViewRequestPayload.clear(scope));
    }

    /**
     * The server registers the watch before it checks the endpoint. A request that gets an
     * "Endpoint is not loaded" reply still leaves a watch, and only unwatchCimulinkCircuitLayer
     * removes it.
     */
    public static void requestCimulinkCircuitLayer(EndpointId endpointId, CircuitLayerPath path) {
        PacketDistributor.sendToServer(new CimulinkCircuitLayerRequestPayload(endpointId, path));
    }

    /**
     * Removes the watch registered for this exact endpoint id and layer path pair.
     */
    public static void unwatchCimulinkCircuitLayer(EndpointId endpointId, CircuitLayerPath path) {
        PacketDistributor.sendToServer(new CimulinkCircuitLayerUnwatchPayload(endpointId, path));
    }

    /**
     * The whole list goes in one payload, and the server subscribes it together with the current
     * runtime tick.
     */
    public static void subscribeCimulinkTelemetry(java.util.List<CimulinkTelemetryWatch> watches) {
        PacketDistributor.sendToServer(new CimulinkTelemetrySubscribePayload(watches));
    }

    /**
     * The shared INSTANCE carries no data. The server passes the player and the current tick to
     * the telemetry service's heartbeat.
     */
    public static void heartbeatCimulinkTelemetry() {
        PacketDistributor.sendToServer(CimulinkTelemetryHeartbeatPayload.INSTANCE);
    }

    /**
     * Removes only the listed watch ids. clearCimulinkTelemetry below sends the clear-all form
     * instead.
     */
    public static void unsubscribeCimulinkTelemetry(java.util.List<Integer> watchIds) {
        PacketDistributor.sendToServer(CimulinkTelemetryUnsubscribePayload.watchIds(watchIds));
    }

    /**
     * Built from the clearAllWatches factory. The server forwards the clearAll flag and watch ids
     * to the telemetry service unchanged.
     */
    public static void clearCimulinkTelemetry() {
        PacketDistributor.sendToServer(CimulinkTelemetryUnsubscribePayload.clearAllWatches());
    }

    /**
     * The server replies to the requesting player alone with a ControllerWireFullSyncPayload
     * holding the level's whole network.
     */
    public static void requestControllerWireSync() {
        PacketDistributor.sendToServer(ControllerWireRequestSyncPayload.INSTANCE);
    }

    /**
     * On success the server sends a full sync back to this player only. On failure it shows the
     * result's description in red on the action bar.
     */
    public static void addControllerWireConnection(
        net.minecraft.core.BlockPos source,
        net.minecraft.core.BlockPos sink,
        net.minecraft.core.Direction direction,
        String channel
    ) {
        PacketDistributor.sendToServer(new ControllerWireAddConnectionPayload(source, sink, direction, channel));
    }

    /**
     * The server sends a full sync after a removal even when nothing matched, so the client's copy
     * is brought back in line either way.
     */
    public static void removeControllerWireConnection(
        net.minecraft.core.BlockPos source,
        net.minecraft.core.BlockPos sink,
        net.minecraft.core.Direction direction,
        String channel
    ) {
        PacketDistributor.sendToServer(new ControllerWireRemoveConnectionPayload(source, sink, direction, channel));
    }

    /**
     * Runs on the server. It saves the dimension's whole controller wire network into a fresh
     * CompoundTag and sends it to every player in that dimension, where
     * handleControllerWireFullSync passes it to the client manager's load.
     */
    public static void syncControllerWireInDimension(net.minecraft.server.level.ServerLevel level) {
        net.minecraft.nbt.CompoundTag tag = com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager.get(level)
            .save(new net.minecraft.nbt.CompoundTag());
        PacketDistributor.sendToPlayersInDimension(level, new ControllerWireFullSyncPayload(tag));
    }

    /**
     * The server hands the array to TweakControllerServerRecorder.receiveAxis together with the
     * sending player.
     */
    public static void sendTweakControllerFullAxis(float[] axisValues) {
        PacketDistributor.sendToServer(new TweakControllerFullAxisPayload(axisValues));
    }

    /**
     * The server checks that both endpoints are loaded, that fromPort is an output of the source
     * schema and that toPort is an input of the target schema, in that order.
     */
    public static void connectCimulink(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        PacketDistributor.sendToServer(new CimulinkConnectPayload(fromEndpointId, fromPort, toEndpointId, toPort));
    }

    /**
     * input true matches the port against each link's target side, and false matches it against
     * the source side. Every live link on that side is disconnected.
     */
    public static void disconnectCimulinkPort(EndpointId endpointId, String port, boolean input) {
        PacketDistributor.sendToServer(new CimulinkDisconnectPortPayload(endpointId, port, input));
    }

    /**
     * The server rejects an id whose link is missing or tombstoned with a "link not found"
     * message.
     */
    public static void disconnectCimulinkLink(LinkId linkId) {
        PacketDistributor.sendToServer(new CimulinkDisconnectLinkPayload(linkId));
    }

    /**
     * The two positions go to CircuitWorldBlueprintCompiler on the server. A non-empty result
     * comes back as a CircuitBlueprintDownloadPayload.
     */
    public static void requestCircuitBlueprintCompile(BlockPos first, BlockPos second) {
        PacketDistributor.sendToServer(new CircuitBlueprintCompileRequestPayload(first, second));
    }

    /**
     * The server handler passes these on to setConnectionIntent in the order target, alignment
     * direction, direction, body. That differs from the order of these parameters.
     */
    public static void setCompanionConnectionIntent(
        BlockPos owner,
        BlockPos target,
        Direction companionDirection,
        Direction companionAlignmentDirection
    ) {
        PacketDistributor.sendToServer(new CompanionConnectionIntentPayload(owner, target, companionDirection, companionAlignmentDirection));
    }

    /**
     * The server calls disconnectMotor on the companion-jointed block entity at owner, if one is
     * there.
     */
    public static void disconnectCompanion(BlockPos owner) {
        PacketDistributor.sendToServer(new CompanionDisconnectPayload(owner));
    }

    /**
     * Uses container id -1 for commands sent outside any open container.
     */
    public static <T> void sendCommand(BlockPos pos, CommandKey<T> command, T value, RegistryAccess registries) {
        sendCommand(-1, pos, command, value, registries);
    }

    /**
     * The value is encoded on the client with the command's own codec and registry access. Only
     * the command id and the raw bytes travel, so the reader must decode with the codec of the
     * same CommandKey.
     */
    public static <T> void sendCommand(int containerId, BlockPos pos, CommandKey<T> command, T value, RegistryAccess registries) {
        PacketDistributor.sendToServer(new BlockCommandPayload(containerId, pos, command.id(), encodeCommandData(command, value, registries)));
    }

    /**
     * A server-to-client reply. The client gives it to the block entity's UI sessions in
     * handleCommandResult.
     */
    public static void sendCommandResult(ServerPlayer player, BlockCommandResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * A null message is sent as an empty string, so the payload never carries null text.
     */
    public static void sendCameraSessionAck(ServerPlayer player, BlockPos pos, boolean accepted, String message) {
        PacketDistributor.sendToPlayer(player, new CameraSessionAckPayload(pos, accepted, message == null ? "" : message));
    }

    /**
     * The server answers every request from a ServerPlayer with an ack: accepted if a
     * CameraBlockEntity stands at a loaded pos, otherwise refused with "Camera unavailable".
     */
    public static void requestCameraSession(BlockPos pos) {
        PacketDistributor.sendToServer(new CameraSessionRequestPayload(pos));
    }

    /**
     * With no captured input, this sends FOLLOW_BODY with zero yaw and pitch. Captured yaw and
     * pitch are narrowed from double to float for the wire.
     */
    public static void sendCameraViewInput(BlockPos pos, long sequence, ViewPoseResolver.CapturedViewInput viewInput, boolean active) {
        PacketDistributor.sendToServer(new CameraViewInputPayload(
            pos,
            sequence,
            viewInput == null ? ViewRotationMode.FOLLOW_BODY : viewInput.mode(),
            viewInput == null ? 0F : (float) viewInput.yaw(),
            viewInput == null ? 0F : (float) viewInput.pitch(),
            active
        ));
    }

    /**
     * The server turns this into an input via toInput and passes it to
     * ControlChairInputManager.acceptView with the level's game time.
     */
    public static void sendControlChairViewInput(BlockPos pos, long sequence, boolean active, boolean thirdPersonView, ViewRotationMode mode, float yaw, float pitch) {
        PacketDistributor.sendToServer(new ControlChairViewInputPayload(pos, sequence, active, thirdPersonView, mode, yaw, pitch));
    }

    /**
     * The server refuses start=true with an ack whose accepted and active flags are both false.
     * Only start=false reaches EngageGizmoServerSessions.stop.
     */
    public static void requestEngageGizmoSession(boolean start) {
        PacketDistributor.sendToServer(new EngageGizmoSessionPayload(start));
    }

    /**
     * Sent as given. The server forwards body id, position, orientation and resetVelocity to
     * EngageGizmoServerSessions.transform.
     */
    public static void sendEngageGizmoTransform(EngageGizmoTransformPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * The server-side handler for this payload does nothing with it.
     */
    public static void sendEngageGizmoAlign(BodyId bodyId) {
        PacketDistributor.sendToServer(new EngageGizmoAlignPayload(bodyId));
    }

    /**
     * The server starts a weld session for the player from the two selection points.
     */
    public static void requestWeldGizmoStart(WeldSelectionPoint pointA, WeldSelectionPoint pointB) {
        PacketDistributor.sendToServer(new WeldGizmoStartPayload(pointA, pointB));
    }

    /**
     * Sent as given. The server passes the whole payload to EngageGizmoServerSessions.applyWeld.
     */
    public static void sendWeldConstraintApply(WeldConstraintApplyPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Sends a gizmo session ack to one player. A null message is replaced with an empty string.
     */
    public static void sendEngageGizmoSessionAck(ServerPlayer player, boolean accepted, boolean active, String message) {
        PacketDistributor.sendToPlayer(
            player,
            new EngageGizmoSessionAckPayload(accepted, active, message == null ? "" : message)
        );
    }

    /**
     * Pairs each payload TYPE with its STREAM_CODEC and a handler. playToServer entries are read
     * from clients and playToClient entries from the server. A payload missing here cannot be sent
     * or received.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the version string NeoForge attaches to this registrar's payloads and compares
        // between the two sides when they connect.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(BlockStateRequestPayload.TYPE, BlockStateRequestPayload.STREAM_CODEC, SynaxisPackets::handleStateRequest);
        registrar.playToServer(UiSessionRequestPayload.TYPE, UiSessionRequestPayload.STREAM_CODEC, SynaxisPackets::handleUiSessionRequest);
        registrar.playToServer(BlockCommandPayload.TYPE, BlockCommandPayload.STREAM_CODEC, SynaxisPackets::handleCommand);
        registrar.playToServer(ControlChairInputPayload.TYPE, ControlChairInputPayload.STREAM_CODEC, SynaxisPackets::handleControlChairInput);
        registrar.playToServer(
            ControlChairViewInputPayload.TYPE,
            ControlChairViewInputPayload.STREAM_CODEC,
            SynaxisPackets::handleControlChairViewInput
        );
        registrar.playToServer(CameraSessionRequestPayload.TYPE, CameraSessionRequestPayload.STREAM_CODEC, SynaxisPackets::handleCameraSessionRequest);
        registrar.playToServer(CameraViewInputPayload.TYPE, CameraViewInputPayload.STREAM_CODEC, SynaxisPackets::handleCameraViewInput);
        registrar.playToServer(EngageGizmoSessionPayload.TYPE, EngageGizmoSessionPayload.STREAM_CODEC, SynaxisPackets::handleEngageGizmoSession);
        registrar.playToServer(EngageGizmoTransformPayload.TYPE, EngageGizmoTransformPayload.STREAM_CODEC, SynaxisPackets::handleEngageGizmoTransform);
        registrar.playToServer(EngageGizmoAlignPayload.TYPE, EngageGizmoAlignPayload.STREAM_CODEC, SynaxisPackets::handleEngageGizmoAlign);
        registrar.playToServer(WeldGizmoStartPayload.TYPE, WeldGizmoStartPayload.STREAM_CODEC, SynaxisPackets::handleWeldGizmoStart);
        registrar.playToServer(WeldConstraintApplyPayload.TYPE, WeldConstraintApplyPayload.STREAM_CODEC, SynaxisPackets::handleWeldConstraintApply);
        registrar.playToServer(
            TweakControllerFullAxisPayload.TYPE,
            TweakControllerFullAxisPayload.STREAM_CODEC,
            SynaxisPackets::handleTweakControllerFullAxis
        );
        registrar.playToServer(CimulinkViewRequestPayload.TYPE, CimulinkViewRequestPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkViewRequest);
        registrar.playToServer(CimulinkCircuitLayerRequestPayload.TYPE, CimulinkCircuitLayerRequestPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkCircuitLayerRequest);
        registrar.playToServer(CimulinkCircuitLayerUnwatchPayload.TYPE, CimulinkCircuitLayerUnwatchPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkCircuitLayerUnwatch);
        registrar.playToServer(CimulinkTelemetrySubscribePayload.TYPE, CimulinkTelemetrySubscribePayload.STREAM_CODEC, SynaxisPackets::handleCimulinkTelemetrySubscribe);
        registrar.playToServer(CimulinkTelemetryHeartbeatPayload.TYPE, CimulinkTelemetryHeartbeatPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkTelemetryHeartbeat);
        registrar.playToServer(CimulinkTelemetryUnsubscribePayload.TYPE, CimulinkTelemetryUnsubscribePayload.STREAM_CODEC, SynaxisPackets::handleCimulinkTelemetryUnsubscribe);
        registrar.playToServer(CimulinkConnectPayload.TYPE, CimulinkConnectPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkConnect);
        registrar.playToServer(CimulinkDisconnectPortPayload.TYPE, CimulinkDisconnectPortPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkDisconnectPort);
        registrar.playToServer(CimulinkDisconnectLinkPayload.TYPE, CimulinkDisconnectLinkPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkDisconnectLink);
        registrar.playToServer(CircuitBlueprintCompileRequestPayload.TYPE, CircuitBlueprintCompileRequestPayload.STREAM_CODEC, SynaxisPackets::handleCircuitBlueprintCompileRequest);
        registrar.playToServer(CompanionConnectionIntentPayload.TYPE, CompanionConnectionIntentPayload.STREAM_CODEC, SynaxisPackets::handleCompanionConnectionIntent);
        registrar.playToServer(CompanionDisconnectPayload.TYPE, CompanionDisconnectPayload.STREAM_CODEC, SynaxisPackets::handleCompanionDisconnect);
        registrar.playToServer(ControllerWireAddConnectionPayload.TYPE, ControllerWireAddConnectionPayload.STREAM_CODEC, SynaxisPackets::handleControllerWireAddConnection);
        registrar.playToServer(ControllerWireRemoveConnectionPayload.TYPE, ControllerWireRemoveConnectionPayload.STREAM_CODEC, SynaxisPackets::handleControllerWireRemoveConnection);
        registrar.playToServer(ControllerWireRequestSyncPayload.TYPE, ControllerWireRequestSyncPayload.STREAM_CODEC, SynaxisPackets::handleControllerWireRequestSync);

        // Client-bound registrations. Their handlers reach into client-side managers and stores.
        registrar.playToClient(BlockStateSnapshotPayload.TYPE, BlockStateSnapshotPayload.STREAM_CODEC, SynaxisPackets::handleStateSnapshot);
        registrar.playToClient(BlockStateDeltaPayload.TYPE, BlockStateDeltaPayload.STREAM_CODEC, SynaxisPackets::handleStateDelta);
        registrar.playToClient(UiSessionSnapshotPayload.TYPE, UiSessionSnapshotPayload.STREAM_CODEC, SynaxisPackets::handleUiSessionSnapshot);
        registrar.playToClient(BlockCommandResultPayload.TYPE, BlockCommandResultPayload.STREAM_CODEC, SynaxisPackets::handleCommandResult);
        registrar.playToClient(CameraSessionAckPayload.TYPE, CameraSessionAckPayload.STREAM_CODEC, SynaxisPackets::handleCameraSessionAck);
        registrar.playToClient(EngageGizmoSessionAckPayload.TYPE, EngageGizmoSessionAckPayload.STREAM_CODEC, SynaxisPackets::handleEngageGizmoSessionAck);
        registrar.playToClient(CimulinkViewSnapshotPayload.TYPE, CimulinkViewSnapshotPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkViewSnapshot);
        registrar.playToClient(CimulinkCircuitLayerSnapshotPayload.TYPE, CimulinkCircuitLayerSnapshotPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkCircuitLayerSnapshot);
        registrar.playToClient(CimulinkCircuitLayerInvalidPayload.TYPE, CimulinkCircuitLayerInvalidPayload.STREAM_CODEC, SynaxisPackets::handleCimulinkCircuitLayerInvalid);
        registrar.playToClient(CimulinkTelemetryValueFramePayload.TYPE, CimulinkTelemetryValueFramePayload.STREAM_CODEC, SynaxisPackets::handleCimulinkTelemetryValueFrame);
        registrar.playToClient(LuacuitDebugSnapshotPayload.TYPE, LuacuitDebugSnapshotPayload.STREAM_CODEC, SynaxisPackets::handleLuacuitDebugSnapshot);
        registrar.playToClient(CircuitBlueprintDownloadPayload.TYPE, CircuitBlueprintDownloadPayload.STREAM_CODEC, SynaxisPackets::handleCircuitBlueprintDownload);
        registrar.playToClient(ControllerWireFullSyncPayload.TYPE, ControllerWireFullSyncPayload.STREAM_CODEC, SynaxisPackets::handleControllerWireFullSync);
    }

    /**
     * hasChunkAt is checked first, so a position in an unloaded chunk is ignored instead of being
     * looked up. Block entities that do not implement NetworkBlockEntityAccess are ignored with no
     * reply.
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
     * Same guard as handleStateRequest. The request is handed to the block entity, which decides
     * how to answer.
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
     * Same loaded-chunk and NetworkBlockEntityAccess guard. The block entity gets the encoded
     * command bytes as sent.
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
     * Queues the decoded delta on the server worker under the player's UUID, stamped with the
     * level's current game time.
     */
    private static void handleControlChairInput(ControlChairInputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.input.ControlChairInputServerWorker.submit(
            player.getUUID(),
            payload.toDelta(),
            player.level().getGameTime()
        );
    }

    /**
     * WorldBlockPos pairs the player's level with the position, so the same coordinates in
     * different dimensions stay distinct.
     */
    private static void handleControlChairViewInput(ControlChairViewInputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ControlChairInputManager.acceptView(
            player.getUUID(),
            WorldBlockPos.of(player.level(), payload.pos()),
            payload.toInput(),
            player.level().getGameTime()
        );
    }

    /**
     * Binds the player's UUID to the camera's world position only after the chunk and block entity
     * checks pass. Both outcomes send an ack, which the client passes to ClientCameraManager.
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
        CameraSessionManager.bind(player.getUUID(), WorldBlockPos.of(level, pos));
        sendCameraSessionAck(player, pos, true, "");
    }

    /**
     * Passes mode, yaw, pitch and the active flag straight to CameraSessionManager.accept. Any
     * check against the bound session happens there.
     */
    private static void handleCameraViewInput(CameraViewInputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CameraSessionManager.accept(
            player.getUUID(),
            WorldBlockPos.of(player.level(), payload.pos()),
            payload.mode(),
            payload.yaw(),
            payload.pitch(),
            payload.active()
        );
    }

    /**
     * Only the stop direction is acted on. A start request gets a refusing ack with an explanatory
     * message and never reaches EngageGizmoServerSessions.
     */
    private static void handleEngageGizmoSession(EngageGizmoSessionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (payload.start()) {
            sendEngageGizmoSessionAck(player, false, false, "Legacy Engage Gizmo start is disabled. Use Blueprint Tool Weld mode.");
            return;
        }
        EngageGizmoServerSessions.stop(player);
    }

    /**
     * Forwards the client-chosen pose and the resetVelocity flag.
     * EngageGizmoServerSessions.transform does any session or ownership check.
     */
    private static void handleEngageGizmoTransform(EngageGizmoTransformPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        EngageGizmoServerSessions.transform(
            player,
            payload.bodyId(),
            payload.position(),
            payload.orientation(),
            payload.resetVelocity()
        );
    }

    /**
     * Deliberately a no-op with no player check. The payload is decoded and then dropped.
     */
    private static void handleEngageGizmoAlign(EngageGizmoAlignPayload payload, IPayloadContext context) {
        // Align requests are ignored.
    }

    /**
     * Hands both selection points to EngageGizmoServerSessions.startWeld for the sending player.
     */
    private static void handleWeldGizmoStart(WeldGizmoStartPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        EngageGizmoServerSessions.startWeld(player, payload.pointA(), payload.pointB());
    }

    /**
     * Passes the whole payload on. The session code reads whatever fields it needs.
     */
    private static void handleWeldConstraintApply(WeldConstraintApplyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        EngageGizmoServerSessions.applyWeld(player, payload);
    }

    /**
     * Records the player's full axis array with TweakControllerServerRecorder. No length or range
     * check is made here.
     */
    private static void handleTweakControllerFullAxis(
        TweakControllerFullAxisPayload payload,
        IPayloadContext context
    ) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.input.tweak.TweakControllerServerRecorder.receiveAxis(player, payload.axisValues());
    }

    /**
     * The checks run in this order: clear, BODY, CLUSTER, no focus at all, UI, NEARBY, then
     * focused scopes. BODY and CLUSTER are answered before the focus check because they need only
     * a body id. Every branch sends exactly one snapshot or empty snapshot back to the player.
     */
    private static void handleCimulinkViewRequest(CimulinkViewRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Looks up the per-level Cimulink runtime for the player's own level. Views are always
        // built from the level the player is in.
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        if (payload.clear()) {
            // An empty snapshot is stamped with the runtime's current tick, so the client can
            // order it against other snapshots.
            sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
            return;
        }
        if (payload.scope().kind() == ViewScope.Kind.BODY) {
            // A BODY scope without a body id passes null on to snapshotForBody.
            BodyId bodyId = payload.scope().bodyId().orElse(null);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new CimulinkViewSnapshotPayload(
                    com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder.snapshotForBody(levelRuntime, bodyId)
                )
            );
            return;
        }
        if (payload.scope().kind() == ViewScope.Kind.CLUSTER) {
            // The same pattern as BODY, but the id is the cluster's root body.
            BodyId rootBodyId = payload.scope().bodyId().orElse(null);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new CimulinkViewSnapshotPayload(
                    com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder.snapshotForCluster(levelRuntime, rootBodyId)
                )
            );
            return;
        }
        // Reached only by scopes other than BODY and CLUSTER. A request with neither a position
        // nor an endpoint id gets an empty view.
        if (payload.focusPos() == null && payload.focusEndpointId() == null) {
            sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
            return;
        }
        // UI scope builds a snapshot for the single endpoint. It uses whatever id
        // resolveRequestedEndpointId returns, including a requested id that is not loaded.
        if (payload.scope().kind() == ViewScope.Kind.UI) {
            EndpointId endpointId = resolveRequestedEndpointId(player, levelRuntime, payload);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new CimulinkViewSnapshotPayload(
                    com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder.snapshotForEndpointOnly(levelRuntime, endpointId, payload.scope())
                )
            );
            return;
        }
        // NEARBY is compared by identity against the constant. It needs a position, so a request
        // carrying only an endpoint id gets an empty view.
        if (payload.scope() == ViewScope.NEARBY) {
            if (payload.focusPos() == null) {
                sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
                return;
            }
            // Builds the nearby snapshot around focusPos, with the fixed 16 passed to
            // snapshotNearby.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new CimulinkViewSnapshotPayload(
                    com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder.snapshotNearby(levelRuntime, payload.focusPos(), 16)
                )
            );
            return;
        }
        // The remaining scopes need a resolved endpoint. A null id falls through to the empty
        // view.
        EndpointId endpointId = resolveRequestedEndpointId(player, levelRuntime, payload);
        if (endpointId != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new CimulinkViewSnapshotPayload(
                    com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewBuilder.snapshotForFocus(levelRuntime, endpointId, payload.scope())
                )
            );
        } else {
            sendEmptyCimulinkView(player, payload.scope(), levelRuntime.runtime().tick());
        }
    }

    /**
     * Registers the watch first and then checks the endpoint. Each failure returns an empty layer
     * view with its own reason: endpoint not loaded, endpoint not a Circuit, or invalid path. On
     * success the resolved layer is sent with its definition, layout and diagnostics.
     */
    private static void handleCimulinkCircuitLayerRequest(CimulinkCircuitLayerRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        // The tick is read once, so the watch registration and every reply carry the same tick.
        long tick = levelRuntime.runtime().tick();
        levelRuntime.runtime().circuitLayerWatchService().watch(player, payload.endpointId(), payload.path(), tick);
        com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint endpoint = levelRuntime.runtime().endpoints()
            .get(payload.endpointId())
            .orElse(null);
        if (endpoint == null) {
            sendCircuitLayer(player, com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView.empty(
                payload.endpointId(),
                payload.path(),
                tick,
                "Circuit",
                "Endpoint is not loaded"
            ));
            return;
        }
        // The component type must equal the Circuit default id and the config must be a
        // CircuitComponentConfig. The pattern binding supplies config for the code below.
        if (!com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType.DEFAULT_ID.equals(endpoint.definition().componentType())
            || !(endpoint.definition().config() instanceof com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig config)) {
            sendCircuitLayer(player, com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView.empty(
                endpoint.id(),
                payload.path(),
                tick,
                endpoint.displayName(),
                "Endpoint is not a Circuit"
            ));
            return;
        }
        // A fresh reader is built for each request, backed by the shared component registry.
        com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerReader reader =
            new com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerReader(com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.componentRegistry());
        com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition rootDefinition = config.definition();
        // resolveLayer walks the path from the root definition and layout. An empty Optional means
        // the path does not name a layer.
        var layer = reader.resolveLayer(rootDefinition, payload.path(), config.layout()).orElse(null);
        if (layer == null) {
            sendCircuitLayer(player, com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView.empty(
                endpoint.id(),
                payload.path(),
                tick,
                endpoint.displayName(),
                "Invalid circuit layer path: " + payload.path()
            ));
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerSnapshot snapshot =
            reader.snapshotOf(layer.definition(), payload.path(), layer.layout());
        // Copies the diagnostics into a new list owned by this view, separate from the snapshot's
        // list.
        java.util.List<String> diagnostics = new java.util.ArrayList<>(snapshot.diagnostics());
        // The title is the endpoint's display name at the root. Deeper down it is the last path
        // segment's value, so a path ending in "adder" is titled "adder", and the display name is
        // used again if there is no last segment.
        sendCircuitLayer(player, new com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView(
            endpoint.id(),
            payload.path(),
            tick,
            payload.path().isRoot() ? endpoint.displayName() : payload.path().lastSegment().map(segment -> segment.value()).orElse(endpoint.displayName()),
            layer.definition(),
            layer.layout(),
            diagnostics
        ));
    }

    /**
     * Wraps a layer view in a snapshot payload for a single player. It is used for failure and
     * success replies alike.
     */
    private static void sendCircuitLayer(ServerPlayer player, com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView view) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
            player,
            new CimulinkCircuitLayerSnapshotPayload(view)
        );
    }

    /**
     * Removes the player's watch for this endpoint and path pair from the runtime's watch service.
     */
    private static void handleCimulinkCircuitLayerUnwatch(CimulinkCircuitLayerUnwatchPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        levelRuntime.runtime().circuitLayerWatchService().unwatch(player, payload.endpointId(), payload.path());
    }

    /**
     * Passes the player's watch list and the current tick to the runtime's telemetry service.
     */
    private static void handleCimulinkTelemetrySubscribe(CimulinkTelemetrySubscribePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        levelRuntime.runtime().telemetryService().subscribe(player, payload.watches(), levelRuntime.runtime().tick());
    }

    /**
     * Refreshes the player's telemetry subscription at the current runtime tick.
     */
    private static void handleCimulinkTelemetryHeartbeat(CimulinkTelemetryHeartbeatPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        levelRuntime.runtime().telemetryService().heartbeat(player, levelRuntime.runtime().tick());
    }

    /**
     * The clearAll flag and the id list are both forwarded. The telemetry service decides between
     * clearing everything and removing the listed ids.
     */
    private static void handleCimulinkTelemetryUnsubscribe(CimulinkTelemetryUnsubscribePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        levelRuntime.runtime().telemetryService().unsubscribe(player, payload.clearAll(), payload.watchIds());
    }

    /**
     * Prefers the requested id if the runtime has it loaded. Otherwise it uses the endpoint of a
     * CimulinkEndpointProvider block entity at focusPos, and failing both it returns the requested
     * id as is, which may be null or unloaded. Example: an unloaded id plus a position holding a
     * provider yields the provider's endpoint id.
     */
    private static EndpointId resolveRequestedEndpointId(ServerPlayer player, com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime, CimulinkViewRequestPayload payload) {
        EndpointId requested = payload.focusEndpointId();
        if (requested != null && levelRuntime.runtime().endpoints().get(requested).isPresent()) {
            return requested;
        }
        if (payload.focusPos() != null && player.level().getBlockEntity(payload.focusPos()) instanceof com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider provider) {
            return provider.endpoint().id();
        }
        return requested;
    }

    /**
     * Sends an empty view snapshot for the scope, stamped with the given tick.
     */
    private static void sendEmptyCimulinkView(ServerPlayer player, ViewScope scope, long tick) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
            player,
            new CimulinkViewSnapshotPayload(com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot.empty(scope, tick))
        );
    }

    /**
     * Prefixes translation keys, so message("cimulink.connect.success", ...) looks up
     * "message.synaxis.cimulink.connect.success" with the given arguments.
     */
    private static net.minecraft.network.chat.MutableComponent message(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable("message.synaxis." + key, args);
    }

    /**
     * Checks that both endpoints are loaded, then that the source port is an output and the target
     * port is an input. Each failure shows a distinct action-bar message and stops. Only then is
     * the link created.
     */
    private static void handleCimulinkConnect(CimulinkConnectPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint source = levelRuntime.runtime().endpoints()
            .get(payload.fromEndpointId())
            .orElse(null);
        com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint target = levelRuntime.runtime().endpoints()
            .get(payload.toEndpointId())
            .orElse(null);
        if (source == null || target == null) {
            player.displayClientMessage(message("cimulink.connect.endpoints_unloaded"), true);
            return;
        }
        // Ports are checked against the endpoint definitions' schemas, so a typo in a port name is
        // reported before any link is created.
        if (!source.definition().schema().hasOutput(payload.fromPort())) {
            player.displayClientMessage(message("cimulink.connect.source_output_missing"), true);
            return;
        }
        if (!target.definition().schema().hasInput(payload.toPort())) {
            player.displayClientMessage(message("cimulink.connect.target_input_missing"), true);
            return;
        }
        var link = levelRuntime.connect(
            com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef.of(source.id(), payload.fromPort()),
            com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef.of(target.id(), payload.toPort())
        );
        // Links are resolved again against the loaded endpoints before reporting, so the
        // diagnostic read below reflects the new link.
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        // Re-reads the stored record by id to get its resolved state. If the graph has no record
        // under that id, the link returned by connect is used.
        com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord resolved = levelRuntime.runtime().savedGraph()
            .link(link.id())
            .orElse(link);
        // A diagnostic on the resolved link selects the success-with-diagnostic message, which
        // appends it as the last argument. Otherwise the plain success message is shown.
        player.displayClientMessage(resolved.diagnostic()
            .map(diagnostic -> message(
                "cimulink.connect.success_with_diagnostic",
                source.displayName(),
                payload.fromPort(),
                target.displayName(),
                payload.toPort(),
                diagnostic
            ))
            .orElseGet(() -> message(
                "cimulink.connect.success",
                source.displayName(),
                payload.fromPort(),
                target.displayName(),
                payload.toPort()
            )), true);
    }

    /**
     * Finds every non-tombstoned link attached to the named port on the chosen side, disconnects
     * each one, re-resolves the graph and reports how many were removed. Example: input=false and
     * port "out" removes every live link leaving this endpoint's "out".
     */
    private static void handleCimulinkDisconnectPort(CimulinkDisconnectPortPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint endpoint = levelRuntime.runtime().endpoints()
            .get(payload.endpointId())
            .orElse(null);
        if (endpoint == null) {
            player.displayClientMessage(message("cimulink.disconnect.endpoint_unloaded"), true);
            return;
        }
        // Tombstoned links are skipped as already removed. toList builds the list before any
        // disconnect, so the removal loop does not walk the records it is changing.
        var links = levelRuntime.runtime().savedGraph().linkRecords().stream()
            .filter(link -> link.state() != com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState.TOMBSTONED)
            .filter(link -> payload.input()
                ? link.to().endpointId().equals(payload.endpointId()) && link.to().port().equals(payload.port())
                : link.from().endpointId().equals(payload.endpointId()) && link.from().port().equals(payload.port()))
            .toList();
        // An endpoint that is loaded but has no live links on that port gets its own message
        // instead of a success count of zero.
        if (links.isEmpty()) {
            player.displayClientMessage(message("cimulink.disconnect.no_links_on_port"), true);
            return;
        }
        // Each link is disconnected by id. The graph is then resolved once for the whole batch.
        links.forEach(link -> levelRuntime.disconnect(link.id()));
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        player.displayClientMessage(message("cimulink.disconnect.port_success", links.size(), endpoint.displayName(), payload.port()), true);
    }

    /**
     * A missing link and a tombstoned one are treated the same and both get "link not found".
     */
    private static void handleCimulinkDisconnectLink(CimulinkDisconnectLinkPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime levelRuntime =
            com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes.forLevel(player.serverLevel());
        var link = levelRuntime.runtime().savedGraph().link(payload.linkId()).orElse(null);
        if (link == null || link.state() == com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState.TOMBSTONED) {
            player.displayClientMessage(message("cimulink.disconnect.link_not_found"), true);
            return;
        }
        // Disconnects by id, then re-resolves the saved graph against the loaded endpoints, as the
        // connect path does.
        levelRuntime.disconnect(payload.linkId());
        levelRuntime.runtime().savedGraph().resolveLinks(levelRuntime.runtime().endpoints());
        player.displayClientMessage(message("cimulink.disconnect.link_success"), true);
    }

    /**
     * Compiles the region between the two corners in the player's level. An empty result shows a
     * yellow action-bar note and sends nothing. Otherwise the blueprint goes to the client as a
     * tag together with the file name and compile messages.
     */
    private static void handleCircuitBlueprintCompileRequest(CircuitBlueprintCompileRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CircuitWorldBlueprintCompiler.Result result = CircuitWorldBlueprintCompiler.compile(
            CimulinkWorldRuntimes.forLevel(player.serverLevel()),
            payload.first(),
            payload.second()
        );
        if (result.empty()) {
            // Shows the compiler's first message if there is one, otherwise a generic
            // empty-compile message.
            var component = result.messages().isEmpty()
                ? message("circuit_blueprint.compile.empty")
                : net.minecraft.network.chat.Component.literal(result.messages().getFirst());
            player.displayClientMessage(component.copy().withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            return;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
            player,
            new CircuitBlueprintDownloadPayload(result.fileName(), result.blueprint().toTag(), result.messages())
        );
        // The success note reports the exported endpoint count in aqua on the action bar.
        player.displayClientMessage(message("circuit_blueprint.compile.success", result.exportedEndpointCount())
            .withStyle(net.minecraft.ChatFormatting.AQUA), true);
    }

    /**
     * Requires a companion-jointed block entity at owner and a physics body at target. It refuses
     * a target on the owner's own body. If the owner is not on any body, ownerBody is null and the
     * intent is accepted.
     */
    private static void handleCompanionConnectionIntent(CompanionConnectionIntentPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(payload.owner());
        if (!(blockEntity instanceof AbstractCompanionJointedBlockEntity jointed)) {
            player.displayClientMessage(message("companion.connect.owner_missing").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        BodyId targetBody = SynaxisPhysics.bodyAt(level, payload.target()).orElse(null);
        if (targetBody == null) {
            player.displayClientMessage(message("companion.connect.target_body_missing").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        BodyId ownerBody = SynaxisPhysics.bodyAt(level, payload.owner()).orElse(null);
        // targetBody is known to be non-null here, so equals is safe. A null ownerBody never
        // matches, so the request goes through.
        if (targetBody.equals(ownerBody)) {
            player.displayClientMessage(message("companion.connect.self_target").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            return;
        }
        // Stores the intent on the owner block entity, with the alignment direction before the
        // companion direction.
        jointed.setConnectionIntent(payload.target(), payload.companionAlignmentDirection(), payload.companionDirection(), targetBody);
        player.displayClientMessage(message(
            "companion.connect.success",
            payload.owner().toShortString(),
            payload.target().toShortString()
        ).withStyle(net.minecraft.ChatFormatting.GREEN), true);
    }

    /**
     * Only a companion-jointed block entity at owner is disconnected. Anything else gets a red
     * "owner missing" message.
     */
    private static void handleCompanionDisconnect(CompanionDisconnectPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(payload.owner());
        if (!(blockEntity instanceof AbstractCompanionJointedBlockEntity jointed)) {
            player.displayClientMessage(message("companion.disconnect.owner_missing").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        jointed.disconnectMotor();
        player.displayClientMessage(message("companion.disconnect.success").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
    }

    /**
     * On success only the requesting player receives a full sync, not the whole dimension. On
     * failure nothing is synced and the manager's description is shown in red.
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
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.description()).withStyle(net.minecraft.ChatFormatting.RED), true);
    }

    /**
     * A no-match removal shows a yellow notice but still sends the full sync.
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
            player.displayClientMessage(
                message("controller_wire.disconnect.no_connection").withStyle(net.minecraft.ChatFormatting.YELLOW),
                true
            );
        }
        sendControllerWireFullSync(player);
    }

    /**
     * Answers with the full network of the player's level.
     */
    private static void handleControllerWireRequestSync(ControllerWireRequestSyncPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        sendControllerWireFullSync(player);
    }

    /**
     * Saves the level's whole network into a fresh tag for a single player.
     * syncControllerWireInDimension does the same for every player in a dimension.
     */
    private static void sendControllerWireFullSync(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag tag = com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager
            .get(player.serverLevel())
            .save(new net.minecraft.nbt.CompoundTag());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ControllerWireFullSyncPayload(tag));
    }

    /**
     * Snapshots and deltas carry the same encoded field list and are applied by the same code.
     */
    private static void handleStateSnapshot(BlockStateSnapshotPayload payload, IPayloadContext context) {
        applyFields(payload.pos(), payload.fields(), context);
    }

    /**
     * A delta goes through applyFields like a snapshot. How partial fields merge is up to the
     * block entity's state.
     */
    private static void handleStateDelta(BlockStateDeltaPayload payload, IPayloadContext context) {
        applyFields(payload.pos(), payload.fields(), context);
    }

    /**
     * Ignores the payload when there is no player. A missing or non-network block entity at pos is
     * logged at debug level and the payload is dropped.
     */
    private static void handleUiSessionSnapshot(UiSessionSnapshotPayload payload, IPayloadContext context) {
        Player player = context.player();
        if (player == null) {
            return;
        }
        Level level = player.level();
        // The level's registry access is passed along, so the snapshot's encoded values can be
        // decoded.
        if (level.getBlockEntity(payload.pos()) instanceof NetworkBlockEntityAccess access) {
            access.uiSessions().applySnapshot(payload, level.registryAccess());
        } else {
            Synaxis.LOGGER.debug("Ignoring UI session payload for missing NetworkBlockEntityAccess at {}", payload.pos());
        }
    }

    /**
     * Routes the result to the block entity's UI sessions. An unmatched position is logged at
     * debug and dropped.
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
     * Passes the ack to ClientCameraManager.
     */
    private static void handleCameraSessionAck(CameraSessionAckPayload payload, IPayloadContext context) {
        ClientCameraManager.handleSessionAck(payload);
    }

    /**
     * Passes the ack to ClientEngageGizmoManager.
     */
    private static void handleEngageGizmoSessionAck(EngageGizmoSessionAckPayload payload, IPayloadContext context) {
        ClientEngageGizmoManager.handleSessionAck(payload);
    }

    /**
     * Replaces the client's stored view with the server's snapshot through
     * ClientCimulinkViewStore.
     */
    private static void handleCimulinkViewSnapshot(CimulinkViewSnapshotPayload payload, IPayloadContext context) {
        ClientCimulinkViewStore.update(payload.snapshot());
    }

    /**
     * Stores the layer view in ClientCimulinkCircuitLayerStore.
     */
    private static void handleCimulinkCircuitLayerSnapshot(CimulinkCircuitLayerSnapshotPayload payload, IPayloadContext context) {
        com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkCircuitLayerStore.update(payload.view());
    }

    /**
     * Passes the invalidation to ClientCimulinkCircuitLayerStore.
     */
    private static void handleCimulinkCircuitLayerInvalid(CimulinkCircuitLayerInvalidPayload payload, IPayloadContext context) {
        com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkCircuitLayerStore.invalidate(payload.invalidation());
    }

    /**
     * Hands the whole frame payload to ClientCimulinkTelemetryService.
     */
    private static void handleCimulinkTelemetryValueFrame(CimulinkTelemetryValueFramePayload payload, IPayloadContext context) {
        com.brabefen.synaxis.foundation.cimulink.telemetry.client.ClientCimulinkTelemetryService.acceptFrame(payload);
    }

    /**
     * Hands the debug snapshot to ClientLuacuitDebugHudService.
     */
    private static void handleLuacuitDebugSnapshot(LuacuitDebugSnapshotPayload payload, IPayloadContext context) {
        ClientLuacuitDebugHudService.acceptSnapshot(payload);
    }

    /**
     * Rebuilds the blueprint from its tag and saves it to the local blueprint files with true as
     * the third argument. It then reports the saved file name in chat, which may differ from the
     * requested one. Parse or save errors are logged and reported in red instead.
     */
    private static void handleCircuitBlueprintDownload(CircuitBlueprintDownloadPayload payload, IPayloadContext context) {
        Player player = context.player();
        try {
            var blueprint = com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint.fromTag(payload.blueprintTag());
            var entry = CircuitBlueprintFiles.local().save(payload.fileName(), blueprint, true);
            if (player != null) {
                player.displayClientMessage(message("circuit_blueprint.download.saved", entry.fileName())
                    .withStyle(net.minecraft.ChatFormatting.GREEN), false);
                // Shows at most four compile messages. With six messages only the first four
                // appear, in yellow chat lines.
                payload.messages().stream().limit(4).forEach(message -> player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal(message).withStyle(net.minecraft.ChatFormatting.YELLOW), false
                ));
            }
        } catch (java.io.IOException | RuntimeException exception) {
            Synaxis.LOGGER.warn("Failed to save downloaded Circuit blueprint", exception);
            if (player != null) {
                player.displayClientMessage(message("circuit_blueprint.download.failed", exception.getMessage())
                    .withStyle(net.minecraft.ChatFormatting.RED), false);
            }
        }
    }

    /**
     * Passes the server's tag to load on the client level's controller wire manager.
     */
    private static void handleControllerWireFullSync(ControllerWireFullSyncPayload payload, IPayloadContext context) {
        Player player = context.player();
        if (player == null) {
            return;
        }
        com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager.get(player.level()).load(payload.network());
    }

    /**
     * Shared by snapshot and delta handling. The fields are applied to the block entity's state
     * using the level's registry access, and a position without a NetworkBlockEntityAccess is
     * logged at debug and skipped.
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
     * Encodes the value into a temporary unpooled buffer wrapped as a RegistryFriendlyByteBuf, so
     * codecs that need registries can run. The readable bytes are then copied into an array of
     * exactly that size, so a codec that writes 5 bytes yields a 5-byte array.
     */
    private static <T> byte[] encodeCommandData(CommandKey<T> command, T value, RegistryAccess registries) {
        ByteBuf byteBuf = Unpooled.buffer();
        try {
            var registryBuf = new net.minecraft.network.RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
            command.codec().encode(registryBuf, value);
            byte[] data = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(data);
            return data;
        } finally {
            // Releases the buffer in finally, so it is released even when the codec throws. The
            // copied array does not depend on the buffer.
            byteBuf.release();
        }
    }
}
