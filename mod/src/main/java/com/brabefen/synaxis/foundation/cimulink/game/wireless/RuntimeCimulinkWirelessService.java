/*
 * Buffers wireless state writes and commands per channel and makes them visible only when
 * advanceGameTick is called with a new tick value. writeState and sendCommand append to pending
 * deques; advanceGameTick picks one state value per channel, copies each command queue and empties
 * the pending maps. readState and drainCommands read only the visible maps, so values written
 * after an advance stay unseen until the next one, and visible state lasts a single tick. Every
 * public method is synchronized on the instance, which guards all four maps and visibleTick.
 */
package com.brabefen.synaxis.foundation.cimulink.game.wireless;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class RuntimeCimulinkWirelessService implements CimulinkWirelessService {
    /**
     * Writes since the last advance, oldest first, with at most MAX_VALUES_PER_CHANNEL per key.
     */
    private final Map<WirelessChannelKey, ArrayDeque<SignalValue>> pendingState = new LinkedHashMap<>();
    private final Map<WirelessChannelKey, SignalValue> visibleState = new LinkedHashMap<>();
    private final Map<WirelessChannelKey, ArrayDeque<SignalValue>> pendingCommands = new LinkedHashMap<>();
    private final Map<WirelessChannelKey, ArrayDeque<SignalValue>> visibleCommands = new LinkedHashMap<>();
    private long visibleTick;

    @Override
    public synchronized void advanceGameTick(long nextTick) {
        // A repeat call for the same tick returns early, so the values published by the first call
        // are not wiped by the now-empty pending maps.
        if (nextTick == this.visibleTick) {
            return;
        }

        this.visibleTick = nextTick;

        // Cleared before republishing, so a channel nobody wrote to since the last advance reads
        // empty afterwards instead of keeping its old value.
        this.visibleState.clear();
        this.pendingState.forEach((key, values) -> {
            // An empty deque exists when computeIfAbsent ran but appendCapped skipped a null
            // value; it publishes nothing.
            if (values.isEmpty()) {
                return;
            }
            this.visibleState.put(key, chooseStateValue(key, values, nextTick));
        });
        this.pendingState.clear();

        // Commands not drained since the previous advance are discarded here.
        this.visibleCommands.clear();
        this.pendingCommands.forEach((key, values) -> {
            if (values.isEmpty()) {
                return;
            }
            this.visibleCommands.put(key, new ArrayDeque<>(values));
        });
        this.pendingCommands.clear();
    }

    @Override
    public synchronized void writeState(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        SignalValue value
    ) {
        // Throws IllegalArgumentException before anything is buffered when the key is invalid or
        // the type does not accept the value.
        WirelessChannelKey key = key(domain, scope, scopeKey, channel, type, value);
        appendCapped(this.pendingState.computeIfAbsent(key, ignored -> new ArrayDeque<>()), value);
    }

    @Override
    public synchronized Optional<SignalValue> readState(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type
    ) {
        WirelessChannelKey key = key(domain, scope, scopeKey, channel, type);
        return Optional.ofNullable(this.visibleState.get(key));
    }

    @Override
    public synchronized void sendCommand(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        SignalValue value
    ) {
        WirelessChannelKey key = key(domain, scope, scopeKey, channel, type, value);
        appendCapped(this.pendingCommands.computeIfAbsent(key, ignored -> new ArrayDeque<>()), value);
    }

    @Override
    public synchronized List<SignalValue> drainCommands(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        int limit
    ) {
        WirelessChannelKey key = key(domain, scope, scopeKey, channel, type);
        // The whole queue leaves the visible map, so values past the limit are discarded and a
        // second drain in the same tick returns empty; with limit <= 0 the queue is still removed.
        ArrayDeque<SignalValue> values = this.visibleCommands.remove(key);
        if (values == null || values.isEmpty() || limit <= 0) {
            return List.of();
        }
        // Example: limit 1000 with 10 queued gives safeLimit 256 and returns all 10 in send order.
        int safeLimit = Math.min(limit, MAX_VALUES_PER_CHANNEL);
        List<SignalValue> drained = new ArrayList<>(Math.min(values.size(), safeLimit));
        while (!values.isEmpty() && drained.size() < safeLimit) {
            drained.add(values.removeFirst());
        }
        return List.copyOf(drained);
    }

    // Picks one of several writes from the same tick, deterministically for the key and tick.
    private static SignalValue chooseStateValue(
        WirelessChannelKey key,
        ArrayDeque<SignalValue> values,
        long tick
    ) {
        int size = values.size();
        if (size == 1) {
            return values.getFirst();
        }
        // floorMod keeps the index in 0..size-1 even for a negative hash; for example, hash -7
        // with 3 writes gives index 2, the third write.
        int index = Math.floorMod(Objects.hash(key, tick), size);
        int current = 0;
        for (SignalValue value : values) {
            if (current == index) {
                return value;
            }
            current++;
        }
        return values.getLast();
    }

    private static void appendCapped(ArrayDeque<SignalValue> values, SignalValue value) {
        if (value == null) {
            return;
        }
        // Evicts the oldest value first: with 256 queued, a 257th value removes the first before
        // it is appended.
        while (values.size() >= MAX_VALUES_PER_CHANNEL) {
            values.removeFirst();
        }
        values.addLast(value);
    }

    private static WirelessChannelKey key(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        SignalValue value
    ) {
        WirelessChannelKey key = key(domain, scope, scopeKey, channel, type);
        if (!key.type().accepts(value)) {
            throw new IllegalArgumentException("Wireless value does not match " + key.type().kind());
        }
        return key;
    }

    private static WirelessChannelKey key(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type
    ) {
        if (scopeKey == null || scopeKey.isBlank()) {
            throw new IllegalArgumentException("Wireless scope key cannot be blank");
        }
        if (type == null) {
            throw new IllegalArgumentException("Wireless signal type cannot be null");
        }
        // A null domain defaults to GAME_TICK and a null scope to CLUSTER; the scope key is
        // trimmed but keeps its case, so "Base" and "base" are different keys.
        return new WirelessChannelKey(
            domain == null ? ExecutionDomain.GAME_TICK : domain,
            scope == null ? WirelessScope.CLUSTER : scope,
            scopeKey.trim(),
            normalizeChannel(channel),
            type
        );
    }

    private static String normalizeChannel(String channel) {
        if (channel == null || channel.isBlank()) {
            throw new IllegalArgumentException("Wireless channel cannot be blank");
        }
        // Trimmed and lowercased with Locale.ROOT, so " Door " and "door" address the same
        // channel.
        return channel.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Record equality covers all five normalized fields, so the same channel name under another
     * domain, scope or type is a separate channel.
     */
    private record WirelessChannelKey(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type
    ) {
    }
}
