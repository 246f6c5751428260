/*
 * Tests the Awe-In-Wand on the client: choosing modes with the menu key and scroll wheel, linking
 * and unlinking Cimulink ports in connect and disconnect modes, and saving a compiled circuit as a
 * blueprint file. The game is driven through text commands (hold, key, scroll, click, tick), and
 * the mode is read from AweInWandClientController. The shown steps give the mode order connect,
 * disconnect, circuit_compile: scrolling down moves forward, up moves back, and both ends wrap.
 * Each test starts from connect, and each ends with steps that return the wand to connect.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Awe-In-Wand and the Cimulink goggle lines on the client side of the started game. */
class SynaxisClientWandTest extends SynaxisClientGameTest {
    @Test
    void wandMenuKeyAndScrollCycleTheModesOnRelease() {
        game.run("hold synaxis:awe_in_wand");
        game.run("tick 1");
        assertEquals("connect", AweInWandClientController.mode().id());
        // Without the menu key, a scroll step changes the hotbar slot and the command prints the
        // new slot.
        assertEquals("Hotbar slot 1\n", game.run("scroll -1"), "without the menu key the scroll is left to the game");
        // Scrolling back up returns the hotbar to where it was before the menu key is tested.
        game.run("scroll 1");
        game.run("key LEFT_ALT down");
        game.run("tick 1");
        // While the key is held, each scroll prints nothing and the hotbar does not move; the two
        // steps go down from connect.
        assertEquals("", game.run("scroll -1") + game.run("scroll -1"), "scrolling down moves on, the hotbar stays");
        assertEquals("connect", AweInWandClientController.mode().id(), "previewed until the key is released");
        game.run("key LEFT_ALT up");
        game.run("tick 1");
        // Two steps down from connect pass disconnect and land on circuit_compile once the key is
        // released.
        assertEquals("circuit_compile", AweInWandClientController.mode().id());
        // A third step down wraps from circuit_compile back to connect.
        pickMode(-1); // wraps past the last mode
        assertEquals("connect", AweInWandClientController.mode().id());
    }

    @Test
    void wandConnectModeLinksTheClickedPortsAndDisconnectModeUnlinksThem() {
        CimulinkEndpointBlockEntity constant = constant(0, 9.6);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        game.run("hold synaxis:awe_in_wand");
        game.run("tick 1");
        // The nearby port view, as CimulinkClientViewController asks for it while the wand shows ports.
        SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, mc.player.blockPosition());
        CimulinkViewSnapshot view = ClientCimulinkViewStore.snapshot(ViewScope.NEARBY).orElseThrow();
        // Clicking the output block's input first selects it, and the later click supplies the
        // other end.
        assertTrue(click(view, output, "in").contains("Selected Output Port.in as input."), "input first: the link still runs output -> input");
        assertTrue(AweInWandClientController.sourceSelection().isPresent());
        // The second click completes the link and clears the selection.
        click(view, constant, "out");
        assertTrue(AweInWandClientController.sourceSelection().isEmpty());
        // Three ticks let the constant's 9.6 reach the output block's input.
        game.run("tick 3");
        assertEquals(new SignalValue.Real(9.6), cimulink().input(output.id(), "in").orElseThrow());

        pickMode(-1); // down from connect: disconnect
        assertEquals("disconnect", AweInWandClientController.mode().id());
        // In disconnect mode, clicking a linked port removes its link, which leaves no resolved
        // links here.
        click(view, output, "in");
        assertTrue(cimulink().savedGraph().resolvedLinks().isEmpty(), "the port's link is removed");
        // One step up from disconnect returns to connect.
        pickMode(1);
    }

    /** Clicks the wand on the port where the view puts it, on its block's south face, and gives what it showed the player. */
    private String click(CimulinkViewSnapshot view, CimulinkEndpointBlockEntity endpoint, String port) {
        // The port's world position comes from the same view, so the click lands where the port is
        // drawn.
        Vec3 at = ClientCimulinkViewStore.worldPosition(view, endpoint.id(), port).orElseThrow();
        String shown = game.run("click " + at.x + " " + at.y + " " + at.z + " south");
        // A screen opening here would mean the block's own use ran alongside the wand's.
        assertNull(mc.screen, "the block's own use (its settings) does not run behind the wand");
        return shown;
    }

    @Test
    void wandCompileModeSavesTheCircuitBetweenTwoCornersAsABlueprintFile() throws Exception {
        CimulinkEndpointBlockEntity constant = place(0, "cimulink_constant", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        game.tick();
        // The link is made directly through the packet, not with the wand, so this test covers
        // only compiling.
        SynaxisPackets.connectCimulink(constant.id(), "out", output.id(), "in");
        game.run("hold synaxis:awe_in_wand");
        game.run("tick 1");
        // One step up from connect wraps to the last mode.
        pickMode(1); // up from the first mode wraps to the last, circuit compile
        assertEquals("circuit_compile", AweInWandClientController.mode().id());
        CircuitBlueprintFiles files = CircuitBlueprintFiles.local();
        // The listing taken before lets the test find the single file the wand adds.
        var before = files.list();
        // The two clicks pick the corners at the constant and the output block; the click on air
        // follows them.
        game.run("click 0 64 0 up");
        game.run("click 3 64 0 up");
        game.run("click air");
        // Switching back to connect also resets the mode for later tests.
        pickMode(-1);
        var saved = files.list().stream().filter(entry -> !before.contains(entry)).toList();
        assertEquals(1, saved.size(), "one new blueprint file");
        CircuitDefinition circuit = files.load(saved.getFirst()).orElseThrow().definition();
        // Only the constant becomes a node; the output block turns into a public output instead.
        assertEquals(List.of(ConstantComponent.ID), circuit.nodes().stream().map(NodeDef::type).toList());
        // The output block becomes the public output named "out_0".
        assertEquals(List.of("out_0"), circuit.publicOutputs().stream().map(PortDef::name).toList(), "the output port block");
        // The one link runs from the constant node's "out" to that public output, mirroring the
        // link made by packet.
        assertEquals(List.of(new LinkDef(PortRef.of(circuit.nodes().getFirst().id(), "out"), PortRef.publicOutput("out_0"))), circuit.links());
    }

    /** Holds the wand menu key, scrolls (up for positive steps) and lets go, committing the mode. */
    private void pickMode(int steps) {
        game.run("key LEFT_ALT down");
        game.run("tick 1");
        // The step count is the absolute value, and the sign alone picks the scroll direction.
        for (int i = 0; i < Math.abs(steps); i++) {
            // Math.signum returns a double, so each command reads "scroll 1.0" or "scroll -1.0".
            game.run("scroll " + Math.signum(steps));
        }
        // Releasing the key and ticking once commits the previewed mode.
        game.run("key LEFT_ALT up");
        game.run("tick 1");
    }
}
