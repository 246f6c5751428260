package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphBlueprintAdapter;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitGraphView;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
import com.brabefen.synaxis.content.gui.screens.ControlChairBindingsScreen;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile.DigitalBinding;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.registry.SynaxisBlocks;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The synaxis client screens and keys on the started game: settings UI, circuit editor, chair bindings screen. */
class SynaxisClientScreensTest extends SynaxisClientGameTest {
    @Test
    void keyMappingsAreRegisteredWithTheirDefaultKeys() {
        String registered = game.registered();
        List<KeyMapping> keys = List.of(SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT, SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK,
                SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW, SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS,
                SynaxisKeyMappings.LINK_LAST_CAMERA, SynaxisKeyMappings.AWE_IN_WAND_MENU);
        int[] defaults = {InputConstants.KEY_R, InputConstants.KEY_V, InputConstants.KEY_B, InputConstants.KEY_N,
                InputConstants.KEY_P, InputConstants.KEY_LALT};
        for (int i = 0; i < keys.size(); i++) {
            assertTrue(registered.contains("key_mapping " + keys.get(i).getName() + "\n"), keys.get(i).getName());
            assertEquals(defaults[i], keys.get(i).getDefaultKey().getValue(), keys.get(i).getName());
            assertEquals("key.categories.synaxis", keys.get(i).getCategory());
        }
    }

    @Test
    void propellerSettingsAreBuiltFromItsSchemaWithARedstoneTabAndSendItsCommand() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        UIElement root = ((ModularUIContainerMenu) game.player.containerMenu).modularUI.ui.rootElement;
        for (String id : List.of("page_control", "page_status", "page_control_tab", "page_status_tab", "page_redstone_tab")) {
            assertNotNull(root.getElementById(id), id);
        }
        assertTrue(root.getElementById("page_control").isDisplayed() && !root.getElementById("page_status").isDisplayed());
        TextField speed = (TextField) root.getElementById("target_speed_number");
        assertEquals("0.00", speed.getText());
        speed.setText("12.5", true);
        assertEquals(12.5, propeller.targetSpeed(), 1e-9, "typing sends the block command");
        speed.setText("500", true); // beyond the field's +-128 range
        assertEquals(12.5, propeller.targetSpeed(), 1e-9);
        command(propeller.getBlockPos(), PropellerBlockEntity.SET_TARGET_SPEED, 40.0);
        assertEquals("40.00", speed.getText(), "the field follows the state");
    }

    @Test
    @SuppressWarnings("unchecked")
    void redstoneTabOnTheClientBindsASideThatThenDrivesThePropeller() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        game.run("use 0 64 0");
        LocalPlayer player = joinClient();
        player.containerMenu = game.player.containerMenu; // the client's copy of the open menu, same id
        UIElement page = propeller.createModularUI(player).ui.rootElement.getElementById("page_redstone");
        uiButton(page, "+").click(); // a first channel for the first slot, target_speed
        UIElement side = page.getElementById("redstone_draft_0_side_min").getParent();
        ((Selector<RedstoneSideMask>) side.getChildren().get(1)).setValue(RedstoneSideMask.EAST, true);
        ((Toggle) side.getChildren().get(2)).setOn(true, true);
        ((TextField) page.getElementById("redstone_draft_0_side_max")).setText("30", true);
        put(new BlockPos(1, 64, 0), SOURCE);
        assertEquals(0.0, propeller.targetSpeed(), 1e-9, "a draft until confirmed");
        uiButton(page, "common.action.ok").click();
        put(new BlockPos(1, 64, 0), SOURCE);
        assertEquals(20.0, propeller.targetSpeed(), 1e-9, "10 of 15 over [0, 30]");
    }

    private static com.lowdragmc.lowdraglib2.gui.ui.elements.Button uiButton(UIElement page, String text) {
        return page.selfAndAllChildren().filter(com.lowdragmc.lowdraglib2.gui.ui.elements.Button.class::isInstance)
                .map(com.lowdragmc.lowdraglib2.gui.ui.elements.Button.class::cast)
                .filter(button -> button.getText().getString().equals(text)
                        || button.getText() instanceof MutableComponent key && text.equals(keyTail(key)))
                .findFirst().orElseThrow();
    }

    private static String keyTail(MutableComponent text) {
        String key = text.getTranslationKey();
        return key == null ? null : key.substring(key.indexOf('.', key.indexOf('.') + 1) + 1);
    }

    @Test
    void circuitEditorOpensOnTheClientWithTheBlocksDraftAsItsGraph() {
        CircuitBlockEntity circuit = place(0, "circuit", CircuitBlockEntity.class);
        command(circuit.getBlockPos(), CircuitBlockEntity.CREATE_REAL_CONSTANT_DRAFT, Unit.INSTANCE);
        game.run("use 0 64 0"); // the server's menu; the client builds its half of the UI
        UIElement root = circuit.createModularUI(joinClient()).ui.rootElement;
        CircuitGraphView view = (CircuitGraphView) root.selfAndAllChildren()
                .filter(CircuitGraphView.class::isInstance).findFirst().orElseThrow();
        var graph = assertInstanceOf(CircuitLdGraph.class, view.getGraph());
        assertEquals(2, graph.graphModel.getNodeModels().size(), "the constant and the public output");
        assertEquals(1, graph.graphModel.getWireModels().size());
        assertEquals(circuit.draftBlueprint().definition(), CircuitLdGraphBlueprintAdapter.toBlueprint(graph).definition());
    }

    @Test
    void bindingsScreenOpensWithNWhileSeatedListsAxesAndButtonsAndSavesABinding() {
        LocalPlayer player = joinClient();
        BlockPos chair = new BlockPos(0, 64, 0);
        mc.level.setBlock(chair, SynaxisBlocks.CONTROL_CHAIR.get().defaultBlockState(), Block.UPDATE_ALL);
        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick(); // not seated: the press is dropped
        assertEquals(null, mc.screen);
        SeatEntity seat = new SeatEntity(null, mc.level); // Create's seat type is not registered: Create is not loaded
        seat.placeAt(chair);
        assertTrue(player.startRiding(seat));
        clientTick();
        KeyMapping.click(SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.getKey());
        clientTick();
        ControlChairBindingsScreen screen = assertInstanceOf(ControlChairBindingsScreen.class, mc.screen);
        List<Button> slots = slotButtons(screen);
        assertEquals(8 * 2, slots.size(), "8 axis directions, an axis and a button slot each");

        buttonNamed(screen, "tab.buttons").onPress();
        assertEquals(8 * 2, slotButtons(screen).size(), "first page of the 16 buttons");
        // (A slot press starts a capture, which reads the gamepad through GLFW's natives: not here.)
        clearButtons(screen).get(0).onPress(); // B0's first slot, bound to the left mouse button by default
        buttonNamed(screen, "gui.done").onPress();
        assertEquals(DigitalBinding.unbound(), ControlChairBindingsStore.current().buttonBindings(ControlChairButton.B0).primary());
        assertEquals(null, mc.screen);
    }

    private static List<Button> slotButtons(ControlChairBindingsScreen screen) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.visible && button.getTooltip() != null).toList();
    }

    private static List<Button> clearButtons(ControlChairBindingsScreen screen) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.visible && "X".equals(button.getMessage().getString())).toList();
    }

    private static Button buttonNamed(ControlChairBindingsScreen screen, String keyEnd) {
        return screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage() instanceof MutableComponent text && text.getTranslationKey() != null
                        && text.getTranslationKey().endsWith(keyEnd)).findFirst().orElseThrow();
    }
}
