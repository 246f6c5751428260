/*
 * Tests settings screens built with lowdraglib2 modular UIs: the propeller's pages, redstone tab
 * and speed field, the auto lock threshold fields of the actuator and the motor, the text of the
 * "screen" command, luacuit and bus button states, the plant proxy's port rows, and the circuit
 * editor's round trip between graph and draft. Some tests read the server menu's UI through
 * game.player.containerMenu, others the client screen's UI through clientUi. Block state is
 * changed with command(...) or by typing into fields, and a game tick lets visibility follow the
 * new state before it is checked.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphBlueprintAdapter;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitGraphView;
import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import org.junit.jupiter.api.Test;

/** The generic settings screen and the circuit workbench, built by the client side of the started game. */
class SynaxisClientSettingsTest extends SynaxisClientGameTest {
    @Test
    void propellerSettingsAreBuiltFromItsSchemaWithARedstoneTabAndSendItsCommand() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        // This is the server menu's half of the UI, reached through the player's open container
        // menu.
        UIElement root = ((ModularUIContainerMenu) game.player.containerMenu).modularUI.ui.rootElement;
        for (String id : List.of("page_control", "page_status", "page_control_tab", "page_status_tab")) {
            assertNotNull(root.getElementById(id), id);
        }
        // The control page is displayed first and the status page stays hidden until its tab is
        // chosen.
        assertTrue(root.getElementById("page_control").isDisplayed() && !root.getElementById("page_status").isDisplayed());
        root.getElementById("page_redstone_tab").dispatchEvent(new UIEvent("mouseDown")); // button 0
        assertTrue(root.getElementById("page_redstone").isDisplayed() && !root.getElementById("page_control").isDisplayed());
        TextField speed = (TextField) root.getElementById("target_speed_number");
        // The field shows the block's target speed with two decimals, so 0 reads "0.00".
        assertEquals("0.00", speed.getText());
        // With the flag set, the change goes through the field's listener, which sends the command
        // to the block, as the assertion checks.
        speed.setText("12.5", true);
        assertEquals(12.5, propeller.targetSpeed(), 1e-9, "typing sends the block command");
        speed.setText("500", true); // beyond the field's +-128 range
        // The rejected value leaves the state at the last accepted 12.5.
        assertEquals(12.5, propeller.targetSpeed(), 1e-9);
        // A command sent to the block directly updates the field's text too, 40 becoming "40.00".
        command(propeller.getBlockPos(), PropellerBlockEntity.SET_TARGET_SPEED, 40.0);
        assertEquals("40.00", speed.getText(), "the field follows the state");
    }

    @Test
    void autoLockThresholdFieldsShowOnceAutoLockIsOn() {
        HydraulicLinearActuatorBlockEntity actuator = place(0, "hydraulic_linear_actuator", HydraulicLinearActuatorBlockEntity.class);
        game.run("use 0 64 0");
        // The threshold element is looked up once and checked again after the change, so the same
        // element has to switch visibility.
        UIElement threshold = clientUi().getElementById("auto_lock_position_enter_threshold");
        assertTrue(!threshold.isDisplayed(), "hidden while auto lock is off");
        command(actuator.getBlockPos(), HydraulicLinearActuatorBlockEntity.SET_AUTO_LOCK_ENABLED, true);
        // One tick carries the new auto lock state to the client's UI before visibility is
        // checked.
        game.tick();
        assertTrue(threshold.isDisplayed(), "shown once auto lock is on");
    }

    @Test
    void motorAutoLockThresholdFieldsShowOnceAutoLockIsOn() {
        AbstractDynamicMotorBlockEntity motor = place(0, "dynamic_revolute_motor", AbstractDynamicMotorBlockEntity.class);
        game.run("use 0 64 0");
        // Same check as for the actuator, with an angle threshold in place of a position
        // threshold.
        UIElement threshold = clientUi().getElementById("auto_lock_angle_enter_threshold");
        assertTrue(!threshold.isDisplayed(), "hidden while auto lock is off");
        command(motor.getBlockPos(), AbstractDynamicMotorBlockEntity.SET_AUTO_LOCK_ENABLED, true);
        game.tick();
        assertTrue(threshold.isDisplayed(), "shown once auto lock is on");
    }

    @Test
    void screenLineShowsTheUsedBlocksSettingsUntilEscapeClosesThem() {
        place(0, "propeller", PropellerBlockEntity.class);
        // The command reports the open screen as text; the exact string is the answer when none is
        // open.
        assertEquals("No screen open\n", game.run("screen"));
        game.run("use 0 64 0");
        String shown = game.run("screen");
        // Each element is listed on its own line, indented by two spaces, with its type, id and
        // current value.
        assertTrue(shown.startsWith("Screen: ") && shown.contains("\n  TextField target_speed_number: 0.00\n"), shown);
        game.run("key ESCAPE down");
        assertEquals("No screen open\n", game.run("screen"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redstoneTabOnTheClientBindsASideThatThenDrivesThePropeller() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        game.run("use 0 64 0");
        UIElement page = clientUi().getElementById("page_redstone");
        // The "+" button adds a draft channel; nothing reaches the block until OK is pressed.
        uiButton(page, "+").click(); // a first channel for the first slot, target_speed
        // The side row is found through its min field's parent, then read by child position: index
        // 1 is the side selector and index 2 the toggle, so reordering the row breaks these casts.
        UIElement side = page.getElementById("redstone_draft_0_side_min").getParent();
        ((Selector<RedstoneSideMask>) side.getChildren().get(1)).setValue(RedstoneSideMask.EAST, true);
        ((Toggle) side.getChildren().get(2)).setOn(true, true);
        ((TextField) page.getElementById("redstone_draft_0_side_max")).setText("30", true);
        // East of the propeller at (0, 64, 0) is (1, 64, 0), the side chosen in the selector.
        put(new BlockPos(1, 64, 0), SOURCE);
        assertEquals(0.0, propeller.targetSpeed(), 1e-9, "a draft until confirmed");
        uiButton(page, "common.action.ok").click();
        // The source is put again so the redstone input changes while the confirmed binding is in
        // place.
        put(new BlockPos(1, 64, 0), SOURCE);
        // 10 of a full 15 is two thirds, and two thirds of the range from 0 to 30 is 20.
        assertEquals(20.0, propeller.targetSpeed(), 1e-9, "10 of 15 over [0, 30]");
        game.run("use 0 64 0");
        // Reopening builds a new UI, so these values come from the settings the server stored, not
        // from the old draft.
        page = clientUi().getElementById("page_redstone"); // reopened
        side = page.getElementById("redstone_draft_0_side_min").getParent();
        assertEquals(RedstoneSideMask.EAST, ((Selector<RedstoneSideMask>) side.getChildren().get(1)).getValue(), "the server's settings");
        assertEquals(List.of(true, "30.00"), List.of(((Toggle) side.getChildren().get(2)).isOn(),
                ((TextField) page.getElementById("redstone_draft_0_side_max")).getText()));
    }

    /** The UI of the client's open screen: its half of the block's settings. */
    private UIElement clientUi() {
        // Fails with an exception when the open screen is not a modular UI screen or none is open.
        return ((ModularUIScreen) mc.screen).modularUI.ui.rootElement;
    }

    /**
     * && binds tighter than ||, so a button matches either by its literal text or by the end of
     * its translation key; String.valueOf turns a missing key into "null" instead of throwing. The
     * first match in tree order wins.
     */
    private static Button uiButton(UIElement page, String text) {
        return page.selfAndAllChildren().filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(button -> button.getText() != null && button.getText().getString().equals(text)
                        || button.getText() instanceof MutableComponent key && String.valueOf(key.getTranslationKey()).endsWith(text))
                .findFirst().orElseThrow();
    }

    @Test
    void luacuitApplyStaysInactiveUntilTheScriptIsEdited() {
        place(0, "cimulink_luacuit", CimulinkEndpointBlockEntity.class);
        game.run("use 0 64 0");
        // Right after opening, the script is unedited, so Apply must be inactive.
        assertFalse(uiButton(clientUi(), "common.action.apply").isActive());
    }

    @Test
    void busWithNothingToExposeDisablesExposeAndShowsTheEmptyRow() {
        place(0, "cimulink_bus", CimulinkEndpointBlockEntity.class);
        game.run("use 0 64 0");
        UIElement root = clientUi();
        // One screen tick lets the panel refresh before its buttons and rows are checked.
        root.screenTick();
        assertFalse(uiButton(root, "bus.action.expose").isActive());
        assertTrue(root.selfAndAllChildren().anyMatch(element -> element instanceof Label label
                && label.getText() instanceof MutableComponent text && String.valueOf(text.getTranslationKey()).endsWith("bus.empty.no_exposed_ports")));
    }

    @Test
    void plantProxyPanelListsThePortsOfThePropellerBehindIt() {
        // The propeller goes south of the proxy at (0, 64, 0), at (0, 64, 1).
        game.run("setblock 0 64 1 synaxis:propeller"); // behind a proxy that faces north
        place(0, "cimulink_plant_proxy", Object.class);
        // A tick lets the proxy see the propeller before its panel is opened.
        game.tick();
        game.run("use 0 64 0");
        UIElement root = ((ModularUIContainerMenu) game.player.containerMenu).modularUI.ui.rootElement;
        assertEquals("plant_proxy_root", root.getId());
        // One server tick fills the panel, after which port rows exist for the propeller's input
        // and output.
        root.serverTick();
        assertNotNull(root.getElementById("plant_proxy_port_in_target_speed"));
        assertNotNull(root.getElementById("plant_proxy_port_out_current_speed"));
    }

    @Test
    void circuitEditorOpensOnTheClientWithTheBlocksDraftAsItsGraphAndAppliesTheEditedGraphAsTheBlocksDraft() {
        CircuitBlockEntity circuit = place(0, "circuit", CircuitBlockEntity.class);
        // The command gives the draft one real constant wired to a public output, the graph the
        // editor is expected to show.
        command(circuit.getBlockPos(), CircuitBlockEntity.CREATE_REAL_CONSTANT_DRAFT, Unit.INSTANCE);
        game.run("use 0 64 0"); // the server's menu; the client builds its half of the UI
        UIElement root = clientUi();
        CircuitGraphView view = (CircuitGraphView) root.selfAndAllChildren()
                .filter(CircuitGraphView.class::isInstance).findFirst().orElseThrow();
        var graph = assertInstanceOf(CircuitLdGraph.class, view.getGraph());
        assertEquals(2, graph.graphModel.getNodeModels().size(), "the constant and the public output");
        assertEquals(1, graph.graphModel.getWireModels().size());
        // Converting the shown graph back with the adapter must give the draft's definition, so
        // the editor starts from the block's draft.
        assertEquals(circuit.draftBlueprint().definition(), CircuitLdGraphBlueprintAdapter.toBlueprint(graph).definition());

        // Only nodes wrapping a RealConstantLdNode are selected, so the public output node
        // survives the delete.
        view.getGraph().graphModel.getNodeModels().stream()
                .filter(node -> node instanceof CustomNodeModelImpl custom && custom.getNode() instanceof RealConstantLdNode)
                .forEach(node -> view.select(node, true));
        view.deleteSelectedElements();
        // Apply draft is reached through the command menu, which is opened first.
        uiButton(root, "circuit.menu.command").click();
        uiButton(root, "circuit.action.apply_draft").click();
        assertTrue(circuit.draftBlueprint().definition().nodes().isEmpty(), "the constant is gone from the draft");
        // Deleting the constant empties the node list while the public output "out" stays in the
        // draft.
        assertEquals(List.of("out"), circuit.draftBlueprint().definition().publicOutputs().stream().map(port -> port.name()).toList());
        // The button is active again, which happens once the command's result has come back from
        // the server.
        assertTrue(uiButton(root, "circuit.action.apply_draft").isActive(), "the command's result came back");
    }
}
