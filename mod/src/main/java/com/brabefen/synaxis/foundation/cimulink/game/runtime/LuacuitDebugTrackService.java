/*
 * Tracks, per player, the one Luacuit endpoint whose debug state that player is watching, and
 * sends snapshot or clear payloads to them. toggle starts or stops a track and sends the first
 * snapshot at once. flushGameTick, called with a level and its runtime, throttles later snapshots
 * to at most one per two runtime ticks and drops tracks whose player left that level or whose
 * endpoint stopped being a Luacuit component. Snapshots read the Luacuit runtime of the network
 * that holds the endpoint. The track map is plain instance state with no locking.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionStatus;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitRuntimeSnapshot;
import com.brabefen.synaxis.foundation.network.LuacuitDebugSnapshotPayload;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LuacuitDebugTrackService {

    /**
     * This is the minimum gap in runtime ticks between snapshots to one player: sent at tick 10,
     * skipped at 11, sent again at 12.
     */
    private static final long SEND_INTERVAL_TICKS = 2L;

    /**
     * Insertion-ordered and keyed by player UUID, with one track per player, so tracking a
     * different endpoint replaces the previous track.
     */
    private final Map<UUID, PlayerTrack> tracks = new LinkedHashMap<>();

    public ToggleResult toggle(ServerPlayer player, CimulinkWorldRuntime runtime, EndpointId endpointId) {
        if (player == null || runtime == null || endpointId == null) {
            return ToggleResult.UNAVAILABLE;
        }
        PlayerTrack existing = tracks.get(player.getUUID());
        // Toggling the endpoint already being tracked turns tracking off and tells the client to
        // clear its view.
        if (existing != null && endpointId.equals(existing.endpointId())) {
            tracks.remove(player.getUUID());
            PacketDistributor.sendToPlayer(
                    player,
                    LuacuitDebugSnapshotPayload.clear(endpointId, existing.displayName(), runtime.tick())
            );
            return ToggleResult.DISABLED;
        }

        CimulinkEndpoint endpoint = runtime.endpoints().get(endpointId).orElse(null);
        if (!isLuacuit(endpoint)) {
            return ToggleResult.UNAVAILABLE;
        }

        // Long.MIN_VALUE marks "never sent", and the forced send below writes the real tick.
        // Without force, the interval check at tick 100 would compute 100 - Long.MIN_VALUE, which
        // wraps to a negative number below 2 and skips the send.
        PlayerTrack track = new PlayerTrack(endpointId, endpoint.displayName(), Long.MIN_VALUE);
        tracks.put(player.getUUID(), track);
        sendSnapshot(player, runtime, track, true);
        return ToggleResult.ENABLED;
    }

    /**
     * Every track is checked against the given level. A player who is offline or in another level
     * loses the track without a clear payload. Removal goes through the iterator so the walk over
     * the map can continue.
     */
    public void flushGameTick(ServerLevel level, CimulinkWorldRuntime runtime) {
        if (level == null || runtime == null || tracks.isEmpty()) {
            return;
        }
        long tick = runtime.tick();
        Iterator<Map.Entry<UUID, PlayerTrack>> iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerTrack> entry = iterator.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.serverLevel() != level) {
                iterator.remove();
                continue;
            }
            PlayerTrack track = entry.getValue();
            if (tick - track.lastSentTick() < SEND_INTERVAL_TICKS) {
                continue;
            }
            // If the endpoint is gone or is no longer a Luacuit component, the client is told to
            // clear its view and the track ends.
            if (!runtime.endpoints().get(track.endpointId()).map(LuacuitDebugTrackService::isLuacuit).orElse(false)) {
                PacketDistributor.sendToPlayer(
                        player,
                        LuacuitDebugSnapshotPayload.clear(track.endpointId(), track.displayName(), tick)
                );
                iterator.remove();
                continue;
            }
            sendSnapshot(player, runtime, track, false);
        }
    }

    public int trackCount() {
        return tracks.size();
    }

    /**
     * force skips the interval check, and lastSentTick changes only when a payload is actually
     * sent.
     */
    private void sendSnapshot(ServerPlayer player, CimulinkWorldRuntime runtime, PlayerTrack track, boolean force) {
        if (player == null || runtime == null || track == null) {
            return;
        }
        long tick = runtime.tick();
        if (!force && tick - track.lastSentTick() < SEND_INTERVAL_TICKS) {
            return;
        }
        LuacuitDebugSnapshotPayload payload = snapshot(runtime, track, tick);
        PacketDistributor.sendToPlayer(player, payload);
        track.lastSentTick(tick);
    }

    private static LuacuitDebugSnapshotPayload snapshot(CimulinkWorldRuntime runtime, PlayerTrack track, long tick) {
        LuacuitRuntimeSnapshot runtimeSnapshot = runtime.networkContaining(track.endpointId())
                .flatMap(network -> network.luacuitRuntime(track.endpointId()))
                .orElse(null);
        // A missing network or Luacuit runtime still produces an active payload, marked DISABLED
        // with a runtime-error diagnostic and with no console lines or watch values.
        if (runtimeSnapshot == null) {
            return LuacuitDebugSnapshotPayload.active(
                    track.endpointId(),
                    track.displayName(),
                    tick,
                    LuacuitExecutionStatus.DISABLED,
                    new LuacuitDiagnostic(LuacuitDiagnosticKind.RUNTIME_ERROR, "Luacuit runtime is unavailable"),
                    List.of(),
                    Map.of()
            );
        }
        return LuacuitDebugSnapshotPayload.active(
                track.endpointId(),
                track.displayName(),
                tick,
                runtimeSnapshot.status(),
                runtimeSnapshot.diagnostic(),
                runtimeSnapshot.consoleLines(),
                runtimeSnapshot.watchValues()
        );
    }

    private static boolean isLuacuit(CimulinkEndpoint endpoint) {
        // An endpoint counts as Luacuit when its definition's component type equals
        // LuacuitComponent.ID; a null endpoint never does.
        return endpoint != null && Objects.equals(endpoint.definition().componentType(), LuacuitComponent.ID);
    }

    /**
     * toggle returns UNAVAILABLE for null arguments and for endpoints that are missing or not
     * Luacuit.
     */
    public enum ToggleResult {
        ENABLED,
        DISABLED,
        UNAVAILABLE
    }

    /**
     * Per-player mutable state: the endpoint, a display name fixed at creation, and the tick of
     * the last snapshot sent.
     */
    private static final class PlayerTrack {
        private final EndpointId endpointId;
        private final String displayName;
        private long lastSentTick;

        private PlayerTrack(EndpointId endpointId, String displayName, long lastSentTick) {
            this.endpointId = endpointId;
            // Null or blank names fall back to "Luacuit" so every payload carries a label.
            this.displayName = displayName == null || displayName.isBlank() ? "Luacuit" : displayName;
            this.lastSentTick = lastSentTick;
        }

        private EndpointId endpointId() {
            return endpointId;
        }

        private String displayName() {
            return displayName;
        }

        private long lastSentTick() {
            return lastSentTick;
        }

        private void lastSentTick(long lastSentTick) {
            this.lastSentTick = lastSentTick;
        }
    }
}
