/*
 * Checks the cimulink endpoint blocks, the circuit block and the Tweakerminal in a running game.
 * The tests link endpoint ports through the same packet call the wand uses, and turn signals into
 * redstone and redstone into signals. They also put component items into the circuit's inventory,
 * open its workbench, and bind a tweaked controller to a terminal.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity;
import com.brabefen.synaxis.content.blocks.tweakerminal.TweakerminalBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.input.tweak.TweakControllerCompat;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** Cimulink endpoint blocks, the circuit block and the Tweakerminal, as the started game runs them. */
class SynaxisCimulinkBlocksTest extends SynaxisGameTest {
    /**
     * Shortcut for blocks on the test row: x alone selects the block at (x, 64, 0).
     */
    private <T> void command(int x, CommandKey<T> key, T value) {
        command(new BlockPos(x, 64, 0), key, value);
    }

    /**
     * Builds a stack of count items, looking up the given id in the synaxis namespace.
     */
    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("synaxis:" + id)), count);
    }

    /**
     * A constant of 9.6 linked to the output port shows as redstone 10 rather than a truncated 9,
     * and changing the constant to 3.0 gives 3 after three ticks. Only the east face is set, so a
     * query with EAST, which is the west neighbour's, reads 0.
     */
    @Test
    void constantLinkedToOutputPortDrivesRedstone() {
        CimulinkEndpointBlockEntity constant = constant(0, 9.6);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        command(3, ScalarKinds.SET_OUTPUT_REDSTONE_SIDE, RedstoneSideMask.EAST);
        game.tick();
        SynaxisPackets.connectCimulink(constant.id(), "out", output.id(), "in"); // the wand's connect
        game.run("tick 3");
        assertEquals(new SignalValue.Real(9.6), cimulink().input(output.id(), "in").orElseThrow());
        BlockPos port = new BlockPos(3, 64, 0);
        assertEquals(10, game.level.getSignal(port, Direction.WEST), "east face, asked by the east neighbour");
        assertEquals(0, game.level.getSignal(port, Direction.EAST));
        command(0, ScalarKinds.SET_CONSTANT_REAL_VALUE, 3.0);
        game.run("tick 3");
        assertEquals(3, game.level.getSignal(port, Direction.WEST), "a changed constant reaches the port");
    }

    /**
     * The neighbour's power level is passed on as a real value, so 10 out of 15 arrives as 10.0
     * and not as a fraction.
     */
    @Test
    void inputPortTurnsNeighbourRedstoneIntoASignal() {
        CimulinkEndpointBlockEntity input = place(0, "cimulink_input_port", CimulinkEndpointBlockEntity.class);
        command(0, ScalarKinds.SET_INPUT_REDSTONE_SIDE, RedstoneSideMask.EAST);
        put(new BlockPos(1, 64, 0), SOURCE);
        game.run("tick 3");
        assertEquals(new SignalValue.Real(10.0), cimulink().output(input.id(), "out").orElseThrow());
    }

    /**
     * A use with five constants moves the whole stack into slot 0 and empties the hand. A use with
     * a propeller also consumes the click, but the item stays in hand and the workbench UI opens
     * instead; the UI is recognised by its root element id.
     */
    @Test
    void circuitTakesComponentStacksThenOpensTheWorkbench() {
        CircuitBlockEntity circuit = place(0, "circuit", CircuitBlockEntity.class);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack("cimulink_constant", 5));
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        assertEquals(5, circuit.inventory().getStackInSlot(0).getCount());
        assertTrue(game.player.getMainHandItem().isEmpty());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack("propeller", 1));
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        assertEquals(1, game.player.getMainHandItem().getCount(), "a propeller is no circuit component: kept, the UI opens");
        ModularUIContainerMenu menu = (ModularUIContainerMenu) game.player.containerMenu;
        assertEquals("circuit_ldgraph_workbench_root", menu.modularUI.ui.rootElement.getId());
    }

    @Test
    void clickingTheCircuitWithAComponentPutsItInTheWorkbenchBeforeTheItemIsPlaced() {
        CircuitBlockEntity circuit = place(0, "circuit", CircuitBlockEntity.class);
        // hold and click drive a right click on the top face. Air at y 65 shows that the item was
        // not placed once the circuit took it.
        game.run("hold synaxis:cimulink_real_constant");
        game.run("click 0 64 0 up");
        assertEquals(stack("cimulink_real_constant", 1).getItem(), circuit.inventory().getStackInSlot(0).getItem());
        assertTrue(game.level.getBlockState(new BlockPos(0, 65, 0)).isAir(), "the block's use ends the click");
    }

    /**
     * A draft deployed in creative mode costs nothing, so returning it later in survival mode must
     * not refund any items, and slot 0 stays empty. The mode is switched back before the return,
     * so the outcome follows the mode at deploy time.
     */
    @Test
    void circuitDeployedByACreativePlayerGivesNoItemsBackWhenReturned() {
        CircuitBlockEntity circuit = place(0, "circuit", CircuitBlockEntity.class);
        command(0, CircuitBlockEntity.CREATE_REAL_CONSTANT_DRAFT, Unit.INSTANCE);
        game.player.setGameMode(GameType.CREATIVE);
        command(0, CircuitBlockEntity.DEPLOY_DRAFT, Unit.INSTANCE);
        game.player.setGameMode(GameType.SURVIVAL);
        command(0, CircuitBlockEntity.RETURN_LIVE, Unit.INSTANCE);
        assertTrue(circuit.inventory().getStackInSlot(0).isEmpty(), "the creative deploy paid nothing");
    }

    /**
     * Axes sent before the terminal is bound leave axis 0 at 0.0. Using the block with a tweaked
     * linked controller stores the terminal's position in the item. After one tick the terminal
     * reports itself linked, and the 0.5 sent earlier shows as lx without being sent again.
     */
    @Test
    void tweakerminalBoundToAPlayerOutputsTheirControllerAxes() {
        TweakerminalBlockEntity terminal = place(0, "tweakerminal", TweakerminalBlockEntity.class);
        SynaxisPackets.sendTweakControllerFullAxis(new float[]{0.5f, -1f, 0f, 0f, 0f, 0.25f});
        assertEquals(0.0, terminal.axis(0), 1e-9, "unbound");
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("create_tweaked_controllers:tweaked_linked_controller"))));
        assertTrue(game.run("use 0 64 0").contains("CONSUME"), "using the block with a tweaked controller binds it");
        assertEquals(terminal.getBlockPos(), TweakControllerCompat.linkedTweakerminal(game.player.getMainHandItem()));
        game.tick();
        assertTrue(terminal.linked());
        assertEquals(new SignalValue.Real(0.5), plant(terminal.plantEndpointId(), "lx"));
    }
}
