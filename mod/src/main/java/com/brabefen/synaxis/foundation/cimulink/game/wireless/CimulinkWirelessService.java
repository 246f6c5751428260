/*
 * Declares how circuits exchange typed signal values over named wireless channels. State values
 * are read back as at most one value, and command values are drained by receivers as a bounded
 * list. Every call addresses a channel by execution domain, scope, scope key, channel name and
 * signal type. advanceGameTick marks the tick boundary that an implementation uses to publish what
 * was written.
 */
package com.brabefen.synaxis.foundation.cimulink.game.wireless;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Optional;

public interface CimulinkWirelessService {
    /**
     * Per-channel cap: RuntimeCimulinkWirelessService drops the oldest buffered value beyond it
     * and clamps drain limits to it.
     */
    int MAX_VALUES_PER_CHANNEL = 256;

    void advanceGameTick(long nextTick);

    void writeState(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        SignalValue value
    );

    Optional<SignalValue> readState(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type
    );

    void sendCommand(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        SignalValue value
    );

    List<SignalValue> drainCommands(
        ExecutionDomain domain,
        WirelessScope scope,
        String scopeKey,
        String channel,
        SignalType type,
        int limit
    );

    /**
     * No-op implementation that discards writes and commands; readState always returns an empty
     * Optional and drainCommands always an immutable empty list, so callers can use it without
     * null checks.
     */
    CimulinkWirelessService EMPTY = new CimulinkWirelessService() {
        @Override
        public void advanceGameTick(long nextTick) {
        }

        @Override
        public void writeState(
            ExecutionDomain domain,
            WirelessScope scope,
            String scopeKey,
            String channel,
            SignalType type,
            SignalValue value
        ) {
        }

        @Override
        public Optional<SignalValue> readState(
            ExecutionDomain domain,
            WirelessScope scope,
            String scopeKey,
            String channel,
            SignalType type
        ) {
            return Optional.empty();
        }

        @Override
        public void sendCommand(
            ExecutionDomain domain,
            WirelessScope scope,
            String scopeKey,
            String channel,
            SignalType type,
            SignalValue value
        ) {
        }

        @Override
        public List<SignalValue> drainCommands(
            ExecutionDomain domain,
            WirelessScope scope,
            String scopeKey,
            String channel,
            SignalType type,
            int limit
        ) {
            return List.of();
        }
    };
}
