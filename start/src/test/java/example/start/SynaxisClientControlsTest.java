/*
 * Tests the client half of the started game: that six key mappings register with their default
 * keys and category, that the chair bindings key opens the bindings screen only while the player
 * rides a seat on a control chair, and that edits there reach ControlChairBindingsStore. Further
 * tests cover a key capture that binds a mouse button, the camera link key re-entering the last
 * viewed camera, and an endpoint's goggle tooltip reading port values from a requested view. Key
 * presses go in through KeyMapping.click and take effect only on the next client or manager tick,
 * so each press is followed by a tick before anything is checked.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.gui.screens.ControlChairBindingsScreen;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.DigitalBinding;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.registry.SynaxisBlocks;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The synaxis key mappings, the chair bindings screen, the camera link key and the goggle lines, on the client side of the started game. */
class SynaxisClientControlsTest extends SynaxisClientGameTest {
    @Test
    void keyMappingsAreRegisteredWithTheirDefaultKeys() {
        // The registration listing is plain text, one entry per line, and the check includes the
        // trailing newline so that a name cannot match as the prefix of a longer one.
        String registered = game.registered();
        List<KeyMapping> keys = List.of(SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT, SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK,
                SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW, SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS,
                SynaxisKeyMappings.LINK_LAST_CAMERA, SynaxisKeyMappings.AWE_IN_WAND_MENU);
        // Parallel to keys by index: entry 4 is LINK_LAST_CAMERA and defaults[4] is KEY_P, so the
        // two lists must be reordered together.
        int[] defaults = {InputConstants.KEY_R, InputConstants.KEY_V, InputConstants.KEY_B, InputConstants.KEY_N,
                InputConstants.KEY_P, InputConstants.KEY_LALT};
        // For each mapping, the loop checks its registration, its default key and a category
        // shared by all six.
        for (int i = 0; i < keys.size(); i++) {
            assertTrue(registered.contains("key_mapping " + keys.get(i).getName() + "\n"), keys.get(i).getName());
            assertEquals(defaults[i], keys.get(i).getDefaultKey().getValue(), keys.get(i).getName());
            assertEquals("key.categories.synaxis", keys.get(i).getCategory());
        }
    }

    @Test
    void bindingsScreenOpensWithNWhileSeatedListsAxesAndButtonsAndSavesABinding() {
        LocalPlayer player = mc.player;
        // The chair exists only in the client's level, which is enough for the client-side check
        // on the key press.
        BlockPos chair = new BlockPos(0, 64, 0);
        mc.level.setBlock(chair, SynaxisBlocks.CONTROL_CHAIR.get().defaultBlockState(), Block.UPDATE_ALL);
        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick(); // not seated: the press is dropped
        assertEquals(null, mc.screen);
        SeatEntity seat = new SeatEntity(null, mc.level); // a seat on the client alone, as the server's would arrive
        seat.placeAt(chair);
        // startRiding must succeed, or the next press would again be dropped as unseated.
        assertTrue(player.startRiding(seat));
        clientTick();
        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick();
        ControlChairBindingsScreen screen = assertInstanceOf(ControlChairBindingsScreen.class, mc.screen);
        // slotButtons counts only visible buttons with a tooltip, so buttons hidden on other tabs
        // or pages are not counted: 8 directions with 2 slots each gives 16.
        assertEquals(8 * 2, slotButtons(screen).size(), "8 axis directions, an axis and a button slot each");

        buttonNamed(screen, "tab.buttons").onPress();
        assertEquals(8 * 2, slotButtons(screen).size(), "first page of the 16 buttons");
        clearButtons(screen).get(0).onPress(); // B0's first slot, bound to the left mouse button by default
        // Done stores the edit and closes the screen, so the store reads unbound right after.
        buttonNamed(screen, "gui.done").onPress();
        assertEquals(DigitalBinding.unbound(), ControlChairBindingsStore.current().buttonBindings(ControlChairButton.B0).primary());
        assertEquals(null, mc.screen);

        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick();
        buttonNamed((ControlChairBindingsScreen) mc.screen, "tab.buttons").onPress();
        clearButtons((ControlChairBindingsScreen) mc.screen).get(2).onPress(); // B1's first slot
        // No Done this time: dismounting alone has to close the screen on the next tick without
        // dropping the cleared slot.
        player.stopRiding();
        clientTick();
        mc.tick(); // the screen sees the chair gone: closed, and the edit kept
        assertEquals(null, mc.screen);
        assertEquals(DigitalBinding.unbound(), ControlChairBindingsStore.current().buttonBindings(ControlChairButton.B1).primary());
    }

    @Test
    void aCaptureStartedWithEnterBindsTheNextMouseClick() {
        BlockPos chair = new BlockPos(0, 64, 0);
        mc.level.setBlock(chair, SynaxisBlocks.CONTROL_CHAIR.get().defaultBlockState(), Block.UPDATE_ALL);
        SeatEntity seat = new SeatEntity(null, mc.level);
        seat.placeAt(chair);
        assertTrue(mc.player.startRiding(seat));
        clientTick();
        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick();
        ControlChairBindingsScreen screen = assertInstanceOf(ControlChairBindingsScreen.class, mc.screen);
        buttonNamed(screen, "tab.buttons").onPress();
        // Focus decides which slot Enter acts on; here it is the first visible slot on the buttons
        // tab.
        screen.setFocused(slotButtons(screen).get(0)); // B0's first slot
        assertTrue(screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        // Mouse button 1 is GLFW's right button; clicking at (0, 0) hits no widget, so the click
        // can only reach the pending capture.
        assertTrue(screen.mouseClicked(0, 0, 1)); // the right button, on no widget
        buttonNamed(screen, "gui.done").onPress();
        // The captured right click is stored as mouse(1), matching the index passed to
        // mouseClicked.
        assertEquals(DigitalBinding.mouse(1), ControlChairBindingsStore.current().buttonBindings(ControlChairButton.B0).primary());
        // Dismounting keeps the player from starting the next test seated.
        mc.player.stopRiding();
    }

    /**
     * Matches Button widgets that are visible and carry a tooltip; stream order is the screen's
     * renderable order, which the tests index into.
     */
    private static List<Button> slotButtons(ControlChairBindingsScreen screen) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.visible && button.getTooltip() != null).toList();
    }

    /**
     * Clear buttons are recognised only by their literal "X" label, in renderable order.
     */
    private static List<Button> clearButtons(ControlChairBindingsScreen screen) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.visible && "X".equals(button.getMessage().getString())).toList();
    }

    /**
     * Matches on the end of the label's translation key, so the lookup does not depend on the
     * client language; the first match wins, and orElseThrow fails the test if none exists.
     */
    private static Button buttonNamed(ControlChairBindingsScreen screen, String keyEnd) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage() instanceof MutableComponent text && text.getTranslationKey() != null
                        && text.getTranslationKey().endsWith(keyEnd)).findFirst().orElseThrow();
    }

    @Test
    void cameraLinkKeyReentersTheLastCameraAfterJumpLeftIt() {
        // The camera is placed in the server's level, and its block is then copied to the client.
        place(0, "camera", Object.class);
        BlockPos camera = new BlockPos(0, 64, 0);
        LocalPlayer player = mc.player;
        player.setPos(0.5, 66.0, 0.5);
        // Copying the server's block state makes the client's use call see a camera block.
        mc.level.setBlock(camera, game.level.getBlockState(camera), Block.UPDATE_ALL); // the block as the client has it
        // With no camera viewed yet, the link key has nothing to re-enter.
        KeyMapping.click(SynaxisKeyMappings.LINK_LAST_CAMERA.getKey());
        ClientCameraManager.tick();
        assertFalse(ClientCameraManager.active(), "no camera viewed yet");
        // Using the block from the client starts a session request; the next assertion expects the
        // server's acceptance to have arrived already.
        mc.level.getBlockState(camera).useWithoutItem(mc.level, player, new BlockHitResult(Vec3.atCenterOf(camera), Direction.UP, camera, false));
        assertTrue(ClientCameraManager.isActiveCamera(camera), "the server accepted the session");
        // Jump is held for exactly one manager tick and released again, so later tests do not
        // start with it down.
        KeyMapping.set(mc.options.keyJump.getKey(), true);
        ClientCameraManager.tick();
        KeyMapping.set(mc.options.keyJump.getKey(), false);
        assertFalse(ClientCameraManager.active(), "jump leaves the view");
        // The manager still remembers the camera after leaving it, so the link key enters that
        // same position again.
        KeyMapping.click(SynaxisKeyMappings.LINK_LAST_CAMERA.getKey());
        ClientCameraManager.tick();
        assertTrue(ClientCameraManager.isActiveCamera(camera));
    }

    @Test
    void goggleTooltipOfAnEndpointOnTheClientShowsItsPortValuesFromTheView() {
        // Builds a constant endpoint with value 9.6 in the server's level.
        CimulinkEndpointBlockEntity constant = constant(0, 9.6);
        game.run("tick 3");
        mc.player.setPos(0.5, 66.0, 0.5);
        // The block reaches the client with its update tag, as its chunk does.
        mc.level.setBlock(constant.getBlockPos(), constant.getBlockState(), Block.UPDATE_ALL);
        var seen = (CimulinkEndpointBlockEntity) mc.level.getBlockEntity(constant.getBlockPos());
        // The update tag carries the endpoint's id to the client copy, which the next assertion
        // checks.
        seen.handleUpdateTag(constant.getUpdateTag(game.level.registryAccess()), game.level.registryAccess());
        assertEquals(constant.id(), seen.id());
        // The tooltip reads values from the nearby view, so the view must be requested before the
        // lines are built.
        SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, constant.getBlockPos());
        List<Component> lines = new ArrayList<>();
        assertTrue(seen.addToGoggleTooltip(lines, false));
        String text = lines.stream().map(Component::getString).collect(Collectors.joining("\n"));
        // Goggle lines are indented by four spaces, and the real value 9.6 is shown with three
        // decimals as 9.600.
        assertTrue(text.startsWith("    Cimulink Constant\n") && text.contains("    out out = 9.600"), text);
    }
}
