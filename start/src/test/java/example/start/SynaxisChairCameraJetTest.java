/*
 * Exercises the control chair, the camera view session and the jet in a game where the server and
 * a client level both run. The chair test goes from seating through input capture to wire signals,
 * plant outputs and button events, and then back to an empty seat. The camera test opens a view
 * session and ends it from the client side. The jet test feeds in redstone thrust and an angle
 * command, then adds a rudder. The game, the player and the helpers are inherited from
 * SynaxisClientGameTest.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.brabefen.synaxis.api.controlchair.ControlChairButtonAction;
import com.brabefen.synaxis.api.controlchair.event.ControlChairButtonEvent;
import com.brabefen.synaxis.api.controlchair.event.ControlChairEventSource;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.physics.control.jet.JetControl;
import com.brabefen.synaxis.registry.SynaxisBlocks;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The control chair, the camera view session and the jet, driven through the started game. */
class SynaxisChairCameraJetTest extends SynaxisClientGameTest {
    /**
     * Binds button B15 to K on a copy of the current bindings and installs that copy before the
     * chair is placed. It then wires the chair's UP face to two sinks, one on the occupied channel
     * and one on thrust-. A click seats the player on a create:seat entity, and a second use
     * passes because the seat is already taken.
     */
    @Test
    void chairSeatsItsPilotWhoCapturesItsInputWithRAndDrivesWireSignalsPlantOutputsAndButtonEventsWithKeys() {
        // Collects every ControlChairButtonEvent posted on the NeoForge bus. The list is
        // copy-on-write, so the stream in the loop below works on a snapshot while events keep
        // being added.
        List<ControlChairButtonEvent> events = new CopyOnWriteArrayList<>();
        NeoForge.EVENT_BUS.addListener(ControlChairButtonEvent.class, events::add);
        ControlChairBindingsProfile bindings = ControlChairBindingsStore.current().copy();
        bindings.setButtonPrimaryBinding(ControlChairButton.B15, ControlChairBindingsProfile.DigitalBinding.key(GLFW.GLFW_KEY_K));
        ControlChairBindingsStore.replace(bindings); // as the bindings screen's Done does
        ControlChairBlockEntity chair = place(0, "control_chair", ControlChairBlockEntity.class);
        BlockPos occupiedSink = new BlockPos(3, 64, 0), thrustSink = new BlockPos(5, 64, 0);
        ControllerWireNetworkManager.createConnection(game.level, chair.getBlockPos(), occupiedSink, Direction.UP, "occupied");
        ControllerWireNetworkManager.createConnection(game.level, chair.getBlockPos(), thrustSink, Direction.UP, "thrust-");
        assertTrue(game.run("click 0 64 0 up").endsWith("client SUCCESS, server CONSUME\n"));
        assertEquals(ResourceLocation.parse("create:seat"), BuiltInRegistries.ENTITY_TYPE.getKey(game.player.getVehicle().getType()));
        assertTrue(game.run("use 0 64 0").contains("PASS"), "one pilot per chair");
        game.run("tick 1"); // the server sends the seat and its rider
        assertTrue(chair.isOccupied());
        assertEquals(15, ControllerWireNetworkManager.get(game.level).getSignalAt(occupiedSink, Direction.UP));
        assertEquals(new SignalValue.Bool(true), plant(chair.plantEndpointId(), "used"));
        // The chair is already active on the client, but input is not captured until R switches
        // capture on.
        assertTrue(ClientControlChairManager.hasActiveChair() && !ClientControlChairManager.isInputCaptured());

        // A full R press followed by one tick switches capture on.
        game.run("key R down");
        game.run("key R up");
        game.run("tick 1");
        assertTrue(ClientControlChairManager.isInputCaptured());
        game.run("key S down"); // the chair's keyboard mixin takes it from the game's back key
        game.run("key K down"); // the last button, AUX_12 in the API
        // The client's session and the server's each post the button event, as in the integrated game.
        com.brabefen.synaxis.api.controlchair.ControlChairButton aux12 = com.brabefen.synaxis.api.controlchair.ControlChairButton.AUX_12;
        List<com.brabefen.synaxis.api.controlchair.ControlChairButton> pressed = List.of();
        // Polls for up to 100 ticks until the thrust axis leaves zero and a PRESS of AUX_12 with
        // the SERVER source has been seen. Filtering on SERVER skips the copy that the client
        // session posts. The loop stops early once both hold, and the asserts below fail if 100
        // ticks were not enough.
        for (int i = 0; i < 100 && (chair.axis(ControlChairAxis.THRUST) == 0.0 || !pressed.contains(aux12)); i++) {
            game.run("tick 1");
            pressed = events.stream().filter(e -> e.action() == ControlChairButtonAction.PRESS && e.source() == ControlChairEventSource.SERVER)
                    .map(ControlChairButtonEvent::button).toList();
        }
        game.run("tick 1");
        // The game's own back key stays up, which shows the chair took S away from it. S drives ly
        // to -1 and the thrust- channel to 15.
        assertFalse(mc.options.keyDown.isDown());
        assertEquals(new SignalValue.Real(-1.0), plant(chair.plantEndpointId(), "ly"));
        assertEquals(15, ControllerWireNetworkManager.get(game.level).getSignalAt(thrustSink, Direction.UP));
        assertTrue(pressed.contains(aux12), pressed.toString()); // beside S's own button
        assertEquals(new SignalValue.Bool(true), plant(chair.plantEndpointId(), "b15"));

        // Dismounting followed by one server tick frees the chair, and both wire channels drop to
        // 0.
        game.player.stopRiding();
        Start.tick(game.server);
        assertFalse(chair.isOccupied());
        assertEquals(0, ControllerWireNetworkManager.get(game.level).getSignalAt(occupiedSink, Direction.UP));
        assertEquals(0, ControllerWireNetworkManager.get(game.level).getSignalAt(thrustSink, Direction.UP));
    }

    /**
     * An empty-hand use opens a server session for the player, and the client enters the camera
     * view. One client tick with no input keeps the session. With jump held, the next tick leaves
     * the view and ends the server session.
     */
    @Test
    void emptyHandUseOpensACameraViewSessionAndJumpEndsIt() {
        place(0, "camera", Object.class);
        BlockPos camera = new BlockPos(0, 64, 0);
        mc.level.setBlock(camera, SynaxisBlocks.CAMERA.get().defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        assertTrue(CameraSessionManager.sessionOf(game.player.getUUID()).isPresent());
        assertTrue(ClientCameraManager.isActiveCamera(camera), "the server's ack enters the camera view");
        ClientCameraManager.tick();
        assertTrue(CameraSessionManager.sessionOf(game.player.getUUID()).isPresent());
        // KeyMapping.set marks the jump key as held directly, without sending a key event.
        KeyMapping.set(mc.options.keyJump.getKey(), true);
        ClientCameraManager.tick();
        assertFalse(ClientCameraManager.active());
        assertTrue(CameraSessionManager.sessionOf(game.player.getUUID()).isEmpty(), "the exit input ends the server session");
    }

    /**
     * Channel_0 of the thrust slot is bound to the east side over [0, 15], so the source's power
     * of 10 maps to a thrust of 10.0. A horizontal angle of 2.0 radians is more than a quarter
     * turn, so it is held at π/2 ≈ 1.571. Vectoring stays off until a jet_rudder sits on the south
     * side. After that, the JetControl is checked on the jet's body.
     */
    @Test
    void jetTakesRedstoneThrustAndRudderAnglesAndSubmitsItsControlOnABody() {
        JetBlockEntity jet = place(0, "jet", JetBlockEntity.class);
        game.run("data merge block 0 64 0 {synaxis_redstone:{slots:{thrust:{channel_0:{active:1b,side:{enabled:1b,side:\"EAST\",min:0.0d,max:15.0d}}}}}}");
        put(new BlockPos(1, 64, 0), SOURCE);
        command(jet.getBlockPos(), JetBlockEntity.SET_HORIZONTAL_ANGLE, 2.0); // clamped to a quarter turn
        game.run("tick 3");
        assertEquals(new SignalValue.Real(10.0), plant(jet.plantEndpointId(), "current_thrust"));
        assertEquals(new SignalValue.Real(Math.PI / 2), plant(jet.plantEndpointId(), "current_horizontal"));
        assertEquals(new SignalValue.Bool(false), plant(jet.plantEndpointId(), "vectoring_enabled"));
        put(jet.getBlockPos().relative(Direction.SOUTH), BuiltInRegistries.BLOCK.get(ResourceLocation.parse("synaxis:jet_rudder")));
        game.tick();
        assertEquals(new SignalValue.Bool(true), plant(jet.plantEndpointId(), "vectoring_enabled"), "a rudder behind the jet");

        assertControlOnItsBodyUntilRemoved(jet.getBlockPos(), JetControl.class);
    }
}
