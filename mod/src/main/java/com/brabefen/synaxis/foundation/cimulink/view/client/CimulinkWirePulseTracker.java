/*
 * Keeps client-side flash timers for wire links, used through three calls. onSnapshotUpdated
 * compares two snapshots and starts a pulse on links whose end ports changed, tick counts the
 * pulses down, and intensity reads them for drawing. All state sits in two static, unsynchronized
 * maps keyed by link and shared by every caller.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Detects preview-signature changes between successive view snapshots and
 * provides a per-link intensity in [0, 1] that decays as the pulse counts down.
 */
public final class CimulinkWirePulseTracker {
    private static final int PULSE_TICKS = 8;

    private static final Map<LinkId, Integer> ACTIVE_PULSES = new HashMap<>();
    /**
     * Holds the server tick that last started a pulse on each link. Entries stay after the pulse
     * ends, so an older or repeated tick can't start it again.
     */
    private static final Map<LinkId, Long> LAST_TRIGGER_TICKS = new HashMap<>();

    private CimulinkWirePulseTracker() {
    }

    /** Counts every active pulse down by one and drops the ones that have run out. */
    public static void tick() {
        // setValue returns the old count, so an entry is dropped once it falls from 1 to 0; a
        // fresh pulse of 8 is removed on the eighth call.
        ACTIVE_PULSES.entrySet().removeIf(entry -> entry.setValue(entry.getValue() - 1) <= 1);
    }

    public static void onSnapshotUpdated(CimulinkViewSnapshot previous, CimulinkViewSnapshot next) {
        if (previous == null || next == null || previous.endpoints().isEmpty() || next.endpoints().isEmpty()) {
            return;
        }

        Map<PortKey, Long> previousPreviews = previewMap(previous);
        Map<PortKey, Long> nextPreviews = previewMap(next);
        if (previousPreviews.isEmpty() || nextPreviews.isEmpty()) {
            return;
        }

        for (CimulinkViewSnapshot.LinkSummary link : next.links()) {
            // The from end is keyed as an output (input=false) and the to end as an input (true),
            // the same way previewMap keys them, so an input and an output with the same name
            // never collide.
            boolean fromChanged = changed(previousPreviews, nextPreviews, new PortKey(link.fromEndpointId(), link.fromPort(), false));
            boolean toChanged = changed(previousPreviews, nextPreviews, new PortKey(link.toEndpointId(), link.toPort(), true));
            if (!fromChanged && !toChanged) {
                continue;
            }
            // A change at either end flashes the link, and the snapshot's tick lets flash ignore
            // triggers it has already seen.
            flash(link.linkId(), next.tick());
        }
    }

    public static float intensity(LinkId linkId) {
        if (linkId == null) {
            return 0f;
        }
        int ticks = ACTIVE_PULSES.getOrDefault(linkId, 0);
        if (ticks <= 0) {
            return 0f;
        }
        // The fall-off is squared: 8 ticks gives 1.0, 4 gives 0.25 and 1 gives about 0.016.
        float progress = ticks / (float) PULSE_TICKS;
        return progress * progress;
    }

    private static void flash(LinkId linkId, long serverTick) {
        long previousTick = LAST_TRIGGER_TICKS.getOrDefault(linkId, Long.MIN_VALUE);
        // Only a strictly newer server tick restarts the pulse; the Long.MIN_VALUE default lets a
        // link's first trigger through.
        if (serverTick <= previousTick) {
            return;
        }
        LAST_TRIGGER_TICKS.put(linkId, serverTick);
        ACTIVE_PULSES.put(linkId, PULSE_TICKS);
    }

    private static boolean changed(Map<PortKey, Long> previousPreviews, Map<PortKey, Long> nextPreviews, PortKey key) {
        Long previous = previousPreviews.get(key);
        Long next = nextPreviews.get(key);
        // A port missing from either snapshot never counts as changed, so added or removed ports
        // don't flash their links.
        return previous != null && next != null && !previous.equals(next);
    }

    private static Map<PortKey, Long> previewMap(CimulinkViewSnapshot snapshot) {
        Map<PortKey, Long> previews = new HashMap<>();
        snapshot.endpoints().forEach(endpoint -> {
            endpoint.inputs().forEach(port -> previews.put(new PortKey(endpoint.endpointId(), port.name(), true), preview(port)));
            endpoint.outputs().forEach(port -> previews.put(new PortKey(endpoint.endpointId(), port.name(), false), preview(port)));
        });
        return previews;
    }

    private static long preview(CimulinkViewSnapshot.PortSummary port) {
        return port == null ? 0L : port.previewSignature();
    }

    private record PortKey(EndpointId endpointId, String portName, boolean input) {
    }
}
