/*
 * Keeps, per player UUID, the telemetry watches that player subscribed to, and pushes sampled
 * values to them each game tick. subscribe, heartbeat and unsubscribe edit the sessions.
 * flushGameTick drops stale sessions, samples every ready watch from the world runtime and sends
 * the results as one frame packet per player. Each watch remembers its last sent tick and
 * signature, which throttle sends by interval and, in modes that do not resend unchanged samples,
 * suppress repeats. The session map has no locking of its own.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitRuntimeSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntime;
import com.brabefen.synaxis.foundation.network.CimulinkTelemetryValueFramePayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CimulinkTelemetryService {

    /**
     * A session is dropped once the flush tick exceeds its last heartbeat by more than this; a
     * heartbeat at tick 1000 keeps it through tick 1100, and it is dropped at 1101.
     */
    private static final int HEARTBEAT_TIMEOUT_TICKS = 100;
    private static final int MAX_WATCHES_PER_PLAYER = 256;
    private static final int MAX_SAMPLES_PER_PLAYER_TICK = 512;

    private final Map<UUID, PlayerTelemetrySession> sessions = new LinkedHashMap<>();

    public void subscribe(ServerPlayer player, List<CimulinkTelemetryWatch> watches, long tick) {
        if (player == null || watches == null || watches.isEmpty()) {
            return;
        }
        // Subscribing also counts as a heartbeat, for new and existing sessions alike.
        PlayerTelemetrySession session = this.sessions.computeIfAbsent(player.getUUID(), ignored -> new PlayerTelemetrySession(tick));
        session.lastHeartbeatTick = tick;
        for (CimulinkTelemetryWatch watch : watches) {
            // A full session ignores new watch ids but still replaces the ones it already has.
            if (session.watches.size() >= MAX_WATCHES_PER_PLAYER && !session.watches.containsKey(watch.watchId())) {
                continue;
            }
            // Replacing a watch resets its send state, so it becomes ready on the next flush.
            session.watches.put(watch.watchId(), new ServerWatch(watch));
        }
    }

    public void heartbeat(ServerPlayer player, long tick) {
        if (player == null) {
            return;
        }
        PlayerTelemetrySession session = this.sessions.get(player.getUUID());
        // A heartbeat for a player without a session does nothing; the client must subscribe
        // again.
        if (session != null) {
            session.lastHeartbeatTick = tick;
        }
    }

    public void unsubscribe(ServerPlayer player, boolean clearAll, List<Integer> watchIds) {
        if (player == null) {
            return;
        }
        PlayerTelemetrySession session = this.sessions.get(player.getUUID());
        if (session == null) {
            return;
        }
        // clearAll removes the session whatever watchIds holds.
        if (clearAll) {
            this.sessions.remove(player.getUUID());
            return;
        }
        if (watchIds != null) {
            watchIds.forEach(session.watches::remove);
        }
        // A session left without watches is removed.
        if (session.watches.isEmpty()) {
            this.sessions.remove(player.getUUID());
        }
    }

    public void flushGameTick(ServerLevel level, CimulinkWorldRuntime worldRuntime) {
        if (level == null || worldRuntime == null || this.sessions.isEmpty()) {
            return;
        }
        // The timeout compares this runtime tick with the ticks passed to subscribe and heartbeat,
        // so those must come from the same counter.
        long tick = worldRuntime.tick();
        // An explicit iterator lets stale sessions be removed during the walk.
        var iterator = this.sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PlayerTelemetrySession session = entry.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // Sessions of players who left, changed level, timed out or have no watches are dropped.
            if (player == null || player.serverLevel() != level || tick - session.lastHeartbeatTick > HEARTBEAT_TIMEOUT_TICKS || session.watches.isEmpty()) {
                iterator.remove();
                continue;
            }
            List<CimulinkTelemetrySample> samples = this.collectSamples(worldRuntime, session, tick);
            // No packet is sent on ticks where nothing is ready or changed.
            if (!samples.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new CimulinkTelemetryValueFramePayload(tick, samples));
            }
        }
    }

    public int sessionCount() {
        return this.sessions.size();
    }

    private List<CimulinkTelemetrySample> collectSamples(CimulinkWorldRuntime worldRuntime, PlayerTelemetrySession session, long tick) {
        List<CimulinkTelemetrySample> samples = new ArrayList<>();
        for (ServerWatch serverWatch : session.watches.values()) {
            if (samples.size() >= MAX_SAMPLES_PER_PLAYER_TICK) {
                break;
            }
            if (!serverWatch.ready(tick)) {
                continue;
            }
            // Empty when the network, signal or watch value is missing; the watch then keeps its
            // previous send state.
            Optional<CimulinkTelemetrySample> sampleOptional = this.sample(worldRuntime, serverWatch.watch, tick);
            if (sampleOptional.isEmpty()) {
                continue;
            }
            CimulinkTelemetrySample sample = sampleOptional.orElseThrow();
            // A watch never sent counts as changed, so its first available sample always goes out.
            boolean changed = serverWatch.lastSentTick == Long.MIN_VALUE || sample.signature() != serverWatch.lastSignature;
            // Skipping leaves lastSentTick alone: a LIVE_VALUE watch with interval 5 that was sent
            // at tick 100 and is unchanged at 105 stays ready and is checked every tick until its
            // value changes.
            if (!serverWatch.watch.mode().sendsUnchangedSamples() && !changed) {
                continue;
            }
            serverWatch.lastSentTick = tick;
            serverWatch.lastSignature = sample.signature();
            samples.add(sample);
        }
        return samples;
    }

    private Optional<CimulinkTelemetrySample> sample(CimulinkWorldRuntime worldRuntime, CimulinkTelemetryWatch watch, long tick) {
        CimulinkTelemetryAddress address = watch.address();
        CimulinkNetworkRuntime network = worldRuntime.networkContaining(address.rootEndpointId()).orElse(null);
        if (network == null) {
            return Optional.empty();
        }
        return switch (address.kind()) {
            // INPUT passes true and OUTPUT passes false as the third argument to signalAt.
            case INPUT -> network.signalAt(address.rootEndpointId(), address.path(), true, address.name())
                .map(value -> signalSample(watch.watchId(), tick, value));
            case OUTPUT -> network.signalAt(address.rootEndpointId(), address.path(), false, address.name())
                .map(value -> signalSample(watch.watchId(), tick, value));
            case LUACUIT_WATCH -> this.watchSample(network, watch, tick);
        };
    }

    private Optional<CimulinkTelemetrySample> watchSample(CimulinkNetworkRuntime network, CimulinkTelemetryWatch watch, long tick) {
        // Reads the named entry of the Luacuit runtime's watch values; no runtime or no such name
        // gives no sample.
        return network.luacuitRuntime(watch.address().rootEndpointId())
            .map(LuacuitRuntimeSnapshot::watchValues)
            .map(values -> values.get(watch.address().name()))
            .filter(Objects::nonNull)
            .map(value -> stringSample(watch.watchId(), tick, value));
    }

    private static CimulinkTelemetrySample signalSample(int watchId, long tick, SignalValue value) {
        CompoundTag tag = CimulinkCircuitNbt.signalValueToTag(value);
        String preview = CimulinkTelemetryFormat.format(value);
        return new CimulinkTelemetrySample(watchId, tick, tag, preview, signature(tag, preview));
    }

    private static CimulinkTelemetrySample stringSample(int watchId, long tick, String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", "string");
        tag.putString("value", value == null ? "" : value);
        String preview = value == null ? "" : value;
        return new CimulinkTelemetrySample(watchId, tick, tag, preview, signature(tag, preview));
    }

    private static long signature(CompoundTag tag, String preview) {
        // Objects.hash yields an int that is widened to long; equal tag and preview always give
        // equal signatures.
        return Objects.hash(tag, preview);
    }

    private static final class PlayerTelemetrySession {
        /**
         * The insertion order of watch ids sets the sampling order within a flush.
         */
        private final Map<Integer, ServerWatch> watches = new LinkedHashMap<>();
        private long lastHeartbeatTick;

        private PlayerTelemetrySession(long tick) {
            this.lastHeartbeatTick = tick;
        }
    }

    private static final class ServerWatch {
        private final CimulinkTelemetryWatch watch;
        /**
         * Long.MIN_VALUE marks a watch never sent, which ready and collectSamples treat as due and
         * changed.
         */
        private long lastSentTick = Long.MIN_VALUE;
        private long lastSignature = Long.MIN_VALUE;

        private ServerWatch(CimulinkTelemetryWatch watch) {
            this.watch = watch;
        }

        private boolean ready(long tick) {
            // Example: an interval of 20 with the last send at tick 100 makes the watch ready from
            // tick 120; an interval of 0 or less makes it ready on every call.
            return this.lastSentTick == Long.MIN_VALUE || tick - this.lastSentTick >= this.watch.sendIntervalTicks();
        }
    }
}
