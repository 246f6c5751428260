/*
 * Keeps the client-side view of telemetry watches. Callers register watches through track or
 * subscribe, which record them locally and ask the server to stream them. Value frames given to
 * acceptFrame are filtered against the registered watches, appended to a bounded per-watch history
 * and pushed to listeners. The three maps share the watch id as key and are emptied together by
 * unsubscribe, clear and clearLocal. tick keeps a throttled heartbeat going and drops all local
 * state whenever no level or player is present.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry.client;

import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryAddress;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryMode;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryWatch;
import com.brabefen.synaxis.foundation.network.CimulinkTelemetryValueFramePayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class ClientCimulinkTelemetryService {
    private static final int HEARTBEAT_INTERVAL_TICKS = 20;
    /**
     * Samples kept per watch; once the count goes over this, the oldest are discarded first.
     */
    private static final int MAX_HISTORY_PER_WATCH = 1200;
    private static final Map<Integer, CimulinkTelemetryWatch> WATCHES = new LinkedHashMap<>();
    private static final Map<Integer, ArrayDeque<CimulinkTelemetrySample>> HISTORY = new LinkedHashMap<>();
    private static final Map<Integer, List<Consumer<CimulinkTelemetrySample>>> LISTENERS = new LinkedHashMap<>();

    /**
     * Ids start at 1 and are never reset, not even by clear or clearLocal, so a later track never
     * reuses an earlier id.
     */
    private static int nextWatchId = 1;
    private static long lastHeartbeatTick = Long.MIN_VALUE;
    private static long lastServerTick = 0L;

    private ClientCimulinkTelemetryService() {
    }

    public static int track(CimulinkTelemetryAddress address, CimulinkTelemetryMode mode, int sampleIntervalTicks, int sendIntervalTicks) {
        int watchId = nextWatchId++;
        subscribe(List.of(new CimulinkTelemetryWatch(watchId, address, mode, sampleIntervalTicks, sendIntervalTicks)));
        return watchId;
    }

    /**
     * Null entries are dropped, and a watch whose id is already present replaces the earlier one.
     * The server is told about the new watches, and a forced heartbeat goes out without waiting
     * for the 20-tick throttle.
     */
    public static void subscribe(Collection<CimulinkTelemetryWatch> watches) {
        if (watches == null || watches.isEmpty()) {
            return;
        }
        List<CimulinkTelemetryWatch> safeWatches = watches.stream().filter(watch -> watch != null).toList();
        if (safeWatches.isEmpty()) {
            return;
        }
        for (CimulinkTelemetryWatch watch : safeWatches) {
            WATCHES.put(watch.watchId(), watch);
        }
        SynaxisPackets.subscribeCimulinkTelemetry(safeWatches);
        heartbeat(true);
    }

    public static void unsubscribe(int watchId) {
        unsubscribe(List.of(watchId));
    }

    /**
     * Ids that are null or not positive are skipped, since allocated ids start at 1. The history
     * and listeners of each id are removed along with its watch.
     */
    public static void unsubscribe(Collection<Integer> watchIds) {
        if (watchIds == null || watchIds.isEmpty()) {
            return;
        }
        List<Integer> safeWatchIds = watchIds.stream()
                .filter(watchId -> watchId != null && watchId > 0)
                .toList();
        if (safeWatchIds.isEmpty()) {
            return;
        }
        for (int watchId : safeWatchIds) {
            WATCHES.remove(watchId);
            HISTORY.remove(watchId);
            LISTENERS.remove(watchId);
        }
        SynaxisPackets.unsubscribeCimulinkTelemetry(safeWatchIds);
    }

    /**
     * A clear is sent to the server only while watches exist, so repeated calls send at most one
     * request. Unlike clearLocal, this keeps lastServerTick.
     */
    public static void clear() {
        if (!WATCHES.isEmpty()) {
            SynaxisPackets.clearCimulinkTelemetry();
        }
        WATCHES.clear();
        HISTORY.clear();
        LISTENERS.clear();
        lastHeartbeatTick = Long.MIN_VALUE;
    }

    /**
     * With no level or player, state is dropped through clearLocal, and nothing is sent to the
     * server.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            clearLocal();
            return;
        }
        heartbeat(false);
    }

    /**
     * Samples for ids not in WATCHES, such as frames arriving after an unsubscribe, are ignored.
     * History is appended before listeners run, so latest called from inside a listener already
     * returns the current sample.
     */
    public static void acceptFrame(CimulinkTelemetryValueFramePayload payload) {
        if (payload == null) {
            return;
        }
        lastServerTick = payload.serverTick();
        for (CimulinkTelemetrySample sample : payload.samples()) {
            if (!WATCHES.containsKey(sample.watchId())) {
                continue;
            }
            ArrayDeque<CimulinkTelemetrySample> history = HISTORY.computeIfAbsent(sample.watchId(), ignored -> new ArrayDeque<>());
            history.addLast(sample);
            // With the cap at 1200, the 1201st sample for a watch pushes out the first.
            while (history.size() > MAX_HISTORY_PER_WATCH) {
                history.removeFirst();
            }
            notifyListeners(sample);
        }
    }

    public static Optional<CimulinkTelemetrySample> latest(int watchId) {
        ArrayDeque<CimulinkTelemetrySample> history = HISTORY.get(watchId);
        return history == null || history.isEmpty() ? Optional.empty() : Optional.of(history.getLast());
    }

    public static List<CimulinkTelemetrySample> history(int watchId) {
        ArrayDeque<CimulinkTelemetrySample> history = HISTORY.get(watchId);
        // Returns an immutable copy, oldest first, so a caller can keep it while new frames
        // arrive.
        return history == null ? List.of() : List.copyOf(history);
    }

    public static Optional<CimulinkTelemetryWatch> watch(int watchId) {
        return Optional.ofNullable(WATCHES.get(watchId));
    }

    public static List<CimulinkTelemetryWatch> watches() {
        return List.copyOf(WATCHES.values());
    }

    public static long lastServerTick() {
        return lastServerTick;
    }

    /**
     * Closing the returned handle removes this listener. Any stored latest sample is delivered at
     * once, and the watch id need not be registered yet. Invalid arguments get a handle that does
     * nothing.
     */
    public static AutoCloseable listen(int watchId, Consumer<CimulinkTelemetrySample> listener) {
        if (watchId <= 0 || listener == null) {
            return () -> {
            };
        }
        LISTENERS.computeIfAbsent(watchId, ignored -> new ArrayList<>()).add(listener);
        latest(watchId).ifPresent(listener);
        return () -> removeListener(watchId, listener);
    }

    /**
     * Sends at most one heartbeat per 20 game ticks of the current level unless force is set. No
     * heartbeat goes out while there are no watches or no level.
     */
    private static void heartbeat(boolean force) {
        if (WATCHES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        long tick = minecraft.level.getGameTime();
        if (!force && tick - lastHeartbeatTick < HEARTBEAT_INTERVAL_TICKS) {
            return;
        }
        lastHeartbeatTick = tick;
        SynaxisPackets.heartbeatCimulinkTelemetry();
    }

    private static void notifyListeners(CimulinkTelemetrySample sample) {
        List<Consumer<CimulinkTelemetrySample>> listeners = LISTENERS.get(sample.watchId());
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Looping over a copy lets a listener close its own handle during dispatch without a
        // ConcurrentModificationException on the live list.
        List<Consumer<CimulinkTelemetrySample>> snapshot = List.copyOf(listeners);
        for (Consumer<CimulinkTelemetrySample> listener : snapshot) {
            listener.accept(sample);
        }
    }

    /**
     * Removes one matching entry, then drops an emptied list so LISTENERS keeps no dead keys.
     */
    private static void removeListener(int watchId, Consumer<CimulinkTelemetrySample> listener) {
        List<Consumer<CimulinkTelemetrySample>> listeners = LISTENERS.get(watchId);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            LISTENERS.remove(watchId);
        }
    }

    private static void clearLocal() {
        WATCHES.clear();
        HISTORY.clear();
        LISTENERS.clear();
        lastHeartbeatTick = Long.MIN_VALUE;
        lastServerTick = 0L;
    }
}
