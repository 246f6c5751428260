/*
 * Wires a control chair channel to a sink face with the controller wire cable, by simulated clicks
 * that travel as payloads. It then checks that both the server's and the client's
 * ControllerWireNetworkManager hold the connection and carry the signal. A second test calls the
 * manager's static methods directly. It shows that after one of two sinks on a channel is unwired,
 * clearing the chair's signals still zeroes the sink that is left.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The controller wire cable joins a control chair channel to a sink face through the payloads; the network holds its signal. */
class SynaxisCommandsWireTest {
    @Test
    void controllerWireCableWiresAChairChannelToASinkFaceThroughThePayloads() {
        Start.Game game = Start.boot();
        BlockPos chair = new BlockPos(10, 64, 10);
        BlockPos sink = new BlockPos(12, 64, 10);
        game.run("setblock 10 64 10 synaxis:control_chair");
        ControllerWireNetworkManager wires = ControllerWireNetworkManager.get(game.level);
        game.run("hold synaxis:controller_wire_cable");
        // Sneaking keeps the chair's own use from firing, so the click goes to the cable.
        game.run("sneak on"); // the server then leaves the chair's own use (sitting) alone

        // Clicking the chair's top face selects its yaw+ channel on the client.
        assertTrue(game.run("click 10 64 10 up").endsWith("[client] Selected Channel: yaw+\n"));
        // Clicking the sink's west face completes the wire from the chair to that face.
        game.run("click 12 64 10 west");
        assertTrue(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"));
        assertTrue(ControllerWireNetworkManager.get(game.client.level).containsConnection(chair, sink, Direction.WEST, "yaw+"),
                "the client's copy, synced");
        ControllerWireNetworkManager.setSignal(game.level, chair, "yaw+", 20);
        // A signal of 20 reaches the sink as 15, so the value is capped at the redstone maximum.
        assertEquals(15, wires.getSignalAt(sink, Direction.WEST));
        // Only the wired face receives the signal; the east face of the same block reads 0.
        assertEquals(0, wires.getSignalAt(sink, Direction.EAST));
        game.tick();
        assertEquals(0, wires.getSignalAt(sink, Direction.WEST), "the unoccupied chair publishes 0 on its next tick");

        // A click on the already wired face is consumed by the client and passed by the server.
        assertEquals("Clicked air at 12, 64, 10 (west): client CONSUME, server PASS\n", game.run("click 12 64 10 west"));
        assertFalse(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"), "a second click on the wired face removes it");
        // Clicking the chair again with no pending wire clears the client's selection instead.
        assertTrue(game.run("click 10 64 10 up").endsWith("[client] Controller wire selection cleared.\n"));
        // A block that is not a chair is refused as a source.
        assertTrue(game.run("click 12 64 10 up").endsWith("[client] That block is not a controller wire source.\n"));
    }

    @Test
    void clearingAChannelsSourceZeroesTheSinkLeftAfterAnotherIsUnwired() {
        Start.Game game = Start.boot();
        BlockPos chair = new BlockPos(10, 64, 10);
        BlockPos first = new BlockPos(12, 64, 10), second = new BlockPos(14, 64, 10);
        game.run("setblock 10 64 10 synaxis:control_chair");
        ControllerWireNetworkManager wires = ControllerWireNetworkManager.get(game.level);
        ControllerWireNetworkManager.createConnection(game.level, chair, first, Direction.UP, "yaw+");
        ControllerWireNetworkManager.createConnection(game.level, chair, second, Direction.UP, "yaw+");
        // A channel at 0 leaves no runtime signal, even with two sinks wired.
        assertFalse(wires.hasRuntimeSignals(), "sinks wired to a channel at 0 hold no input");
        ControllerWireNetworkManager.setSignal(game.level, chair, "yaw+", 15);
        // Removing the first sink's wire must not drop the channel's value for the second.
        ControllerWireNetworkManager.removeConnection(game.level, chair, first, Direction.UP, "yaw+");
        assertEquals(15, wires.getSignalAt(second, Direction.UP));
        ControllerWireNetworkManager.clearSignals(game.level, chair); // as the chair does when it is unloaded
        // Clearing the chair's signals reaches sinks wired before the first one was removed.
        assertEquals(0, wires.getSignalAt(second, Direction.UP));
    }
}
