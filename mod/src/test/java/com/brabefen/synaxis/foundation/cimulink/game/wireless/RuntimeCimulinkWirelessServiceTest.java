/*
 * Checks the runtime wireless bus's two channel kinds and its address rules. State written during
 * one game tick is readable only during the next. Commands sent in one tick are drained during the
 * next, in send order and up to a limit, and are gone once that tick passes. An address is formed
 * from the domain, scope, scope key, channel name and type; channel names are trimmed and
 * lower-cased, and blank keys or names and values that do not match the type are rejected.
 */
package com.brabefen.synaxis.foundation.cimulink.game.wireless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RuntimeCimulinkWirelessServiceTest {
    private static final ExecutionDomain TICK = ExecutionDomain.GAME_TICK;
    private static final SignalValue ONE = new SignalValue.Real(1.0);
    private static final SignalValue TWO = new SignalValue.Real(2.0);

    @Test
    void stateWrittenInOneTickIsReadableOnlyDuringTheNext() {
        RuntimeCimulinkWirelessService bus = new RuntimeCimulinkWirelessService();
        // A tick is set before writing, so the write belongs to tick 1.
        bus.advanceGameTick(1);
        bus.writeState(TICK, WirelessScope.CLUSTER, "ship", " Door ", SignalType.REAL, ONE);
        // A read in the same tick finds nothing, even though " Door " normalizes to "door".
        assertEquals(Optional.empty(), bus.readState(TICK, WirelessScope.CLUSTER, "ship", "door", SignalType.REAL));

        bus.advanceGameTick(2);
        // Channel names are trimmed and lower-cased; scope key, scope, domain and type all address apart.
        assertEquals(Optional.of(ONE), bus.readState(TICK, WirelessScope.CLUSTER, " ship ", "DOOR", SignalType.REAL));
        // " ship " hits while "Ship" misses, so the scope key is trimmed but its case is kept.
        assertEquals(Optional.empty(), bus.readState(TICK, WirelessScope.CLUSTER, "Ship", "door", SignalType.REAL));
        assertEquals(Optional.empty(), bus.readState(TICK, WirelessScope.WORLD, "ship", "door", SignalType.REAL));
        assertEquals(Optional.empty(), bus.readState(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL, WirelessScope.CLUSTER, "ship", "door", SignalType.REAL));
        assertEquals(Optional.empty(), bus.readState(TICK, WirelessScope.CLUSTER, "ship", "door", SignalType.BOOLEAN));

        // Advancing to the same tick again changes nothing; a channel not rewritten then goes empty.
        bus.advanceGameTick(2);
        // Advancing to tick 2 again does not roll the state over, so the tick-1 write still reads.
        assertEquals(Optional.of(ONE), bus.readState(TICK, WirelessScope.CLUSTER, "ship", "door", SignalType.REAL));
        bus.advanceGameTick(3);
        // At tick 3 nothing was written during tick 2, so the channel is empty.
        assertEquals(Optional.empty(), bus.readState(TICK, WirelessScope.CLUSTER, "ship", "door", SignalType.REAL));
    }

    @Test
    void commandsArriveInOrderDrainOnceAndUndrainedOnesAreDropped() {
        RuntimeCimulinkWirelessService bus = new RuntimeCimulinkWirelessService();
        bus.sendCommand(TICK, null, "ship", "fire", SignalType.REAL, ONE);
        bus.sendCommand(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, TWO);
        // Before the first advanceGameTick, sent commands are not yet drainable.
        assertEquals(List.of(), bus.drainCommands(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, 10));

        bus.advanceGameTick(1);
        // A null scope means CLUSTER; the limit cuts the drain and the rest is not kept.
        assertEquals(List.of(ONE), bus.drainCommands(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, 1));
        assertEquals(List.of(), bus.drainCommands(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, 10));

        bus.sendCommand(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, TWO);
        // TWO was sent during tick 1. Passing through tick 2 to tick 3 without a drain discards
        // it.
        bus.advanceGameTick(2);
        bus.advanceGameTick(3);
        assertEquals(List.of(), bus.drainCommands(TICK, WirelessScope.CLUSTER, "ship", "fire", SignalType.REAL, 10));
    }

    @Test
    void aValueOfTheWrongKindOrABlankAddressIsRejected() {
        RuntimeCimulinkWirelessService bus = new RuntimeCimulinkWirelessService();
        assertThrows(IllegalArgumentException.class,
                () -> bus.writeState(TICK, WirelessScope.CLUSTER, "ship", "door", SignalType.BOOLEAN, ONE));
        assertThrows(IllegalArgumentException.class,
                () -> bus.sendCommand(TICK, WirelessScope.CLUSTER, " ", "door", SignalType.REAL, ONE));
        assertThrows(IllegalArgumentException.class,
                () -> bus.readState(TICK, WirelessScope.CLUSTER, "ship", "", SignalType.REAL));
        // Parsing accepts lowercase text with surrounding spaces, and an unknown scope name
        // throws.
        assertEquals(WirelessScope.WORLD, WirelessScope.parse(" world "));
        assertThrows(IllegalArgumentException.class, () -> WirelessScope.parse("galaxy"));
    }
}
