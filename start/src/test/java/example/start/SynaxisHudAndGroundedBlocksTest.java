/*
 * Exercises a started game with a client: HUD rendering with the wand held and a Luacuit tracked,
 * grounded motors and actuators reporting their companion through plant outputs, a plant proxy
 * reading a resistor, and a Luacuit that recovers from a syntax error. The HUD test captures text
 * by posting the render event into a recording GuiGraphics. The others act only through setblock,
 * data and block commands, then tick before reading Cimulink outputs or redstone signals.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.content.blocks.kinetic.resistor.KineticResistorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.registry.SynaxisItems;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The HUDs, grounded motors and resistors, and a Luacuit whose syntax error is mended, run from the start. */
class SynaxisHudAndGroundedBlocksTest extends SynaxisClientGameTest {
    @Test
    void hudDrawsTheWandPanelItsModeCarouselAndTheTrackedLuacuit() {
        CimulinkEndpointBlockEntity lua = place(0, "cimulink_luacuit", CimulinkEndpointBlockEntity.class);
        // A minimal script: define() declares a real output "x", and loop() writes 1 to it each
        // run.
        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, "function define()\n defineOutput.real(\"x\")\nend\nfunction loop()\n output.real(\"x\", 1)\nend\n");
        // The tick lets the new source take effect before the debug track toggle is sent.
        game.tick();
        command(lua.getBlockPos(), LuacuitKinds.TOGGLE_LUACUIT_DEBUG_TRACK, Unit.INSTANCE); // the "track" button
        // Holding the wand is what brings up the wand panel and the mode carousel checked below.
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SynaxisItems.AWE_IN_WAND.get()));
        clientTick();
        List<String> lines = new ArrayList<>();
        // Both drawString overloads record the text instead of drawing it, so the assertions can
        // search everything the HUD wrote. The returned x is not used for anything the test
        // checks.
        GuiGraphics graphics = new GuiGraphics(mc, null) {
            @Override
            public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                lines.add(text.getString());
                return x;
            }

            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                lines.add(text);
                return x;
            }
        };
        // Posting the Post event runs every registered HUD handler against the recording graphics.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        // Only the suffix is matched; the text before " + Scroll" is not checked.
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(" + Scroll: pick mode")), lines.toString());
        // The key is resolved the same way the HUD resolves it, so the comparison follows the
        // active language.
        assertTrue(lines.contains(Component.translatable("gui.synaxis.awe_in_wand.selection.hint.focus").getString()), "the carousel's hint: " + lines);
        assertTrue(lines.contains("Luacuit " + lua.displayName()), "the debug HUD: " + lines);
    }

    @Test
    void groundedMotorAndActuatorReadTheirCompanionConnectedAndTheirAngle() {
        AbstractDynamicMotorBlockEntity motor = place(0, "dynamic_revolute_motor", AbstractDynamicMotorBlockEntity.class);
        HydraulicLinearActuatorBlockEntity actuator = place(4, "hydraulic_linear_actuator", HydraulicLinearActuatorBlockEntity.class);
        for (CompanionPhysicsBlockEntity block : List.of(motor, actuator)) {
            // Stone in front of each block gives the companion command a block to assemble into a
            // companion body.
            put(block.getBlockPos().relative(block.getDirection()), Blocks.STONE);
            command(block.getBlockPos(), AbstractCompanionJointedBlockEntity.ASSEMBLE_COMPANION, Unit.INSTANCE);
        }
        game.tick();
        Direction front = motor.getDirection();
        // The companion is fetched from the container by the id the motor resolves, so the lookup
        // fails if no companion was formed.
        var companion = SubLevelContainer.getContainer(game.level).getSubLevel(motor.resolveCompanionBodyId().orElseThrow().id());
        // Turns the companion by 1.0 radian about the motor's front axis, and the "angle" output
        // should then read 1.0.
        companion.logicalPose().orientation().rotateAxis(1.0, front.getStepX(), front.getStepY(), front.getStepZ());
        game.run("tick 2");
        assertEquals(new SignalValue.Bool(true), plant(motor.plantEndpointId(), "connected"));
        // Only the magnitude is checked, so the sign convention of the measured angle does not
        // matter.
        assertEquals(1.0, Math.abs(((SignalValue.Real) plant(motor.plantEndpointId(), "angle")).value()), 1e-6);
        assertEquals(new SignalValue.Bool(true), plant(actuator.plantEndpointId(), "connected"));
    }

    @Test
    void plantProxyBesideAGroundedResistorReadsItsOutputSpeed() {
        // Placed at z 1, directly behind the proxy that comes later at z 0.
        game.run("setblock 0 64 1 synaxis:kinetic_resistor"); // behind a proxy that faces north
        // Sets an input speed of 10 and the resistor's source position, the block beneath it.
        game.run("data merge block 0 64 1 {Speed:10.0f,SourceX:0,SourceY:63,SourceZ:1}");
        KineticResistorBlockEntity resistor = (KineticResistorBlockEntity) game.level.getBlockEntity(new BlockPos(0, 64, 1));
        // With a ratio of 1.5 and an input of 10, the output speed should be 10 × 1.5 = 15, as
        // asserted below.
        command(resistor.getBlockPos(), KineticResistorBlockEntity.SET_RATIO, 1.5);
        CimulinkEndpointBlockEntity proxy = place(0, "cimulink_plant_proxy", CimulinkEndpointBlockEntity.class);
        game.run("tick 3");
        assertEquals(new SignalValue.Real(15.0), cimulink().output(proxy.id(), "output_speed").orElseThrow());
    }

    @Test
    void luacuitMendedAfterASyntaxErrorDrivesItsOutputPort() {
        CimulinkEndpointBlockEntity lua = place(0, "cimulink_luacuit", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        // The port drives redstone east, so a reader east of it asks with Direction.WEST, pointing
        // back toward the port.
        command(output.getBlockPos(), ScalarKinds.SET_OUTPUT_REDSTONE_SIDE, RedstoneSideMask.EAST);
        String script = "function define()\n defineOutput.real(\"x\")\nend\nfunction loop()\n output.real(\"x\", %d)\nend\n";
        // The script driving 2, the first of two values; the final one is 6.
        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, script.formatted(2));
        game.tick();
        // Connecting after the tick makes sure output "x" already exists to be linked.
        SynaxisPackets.connectCimulink(lua.id(), "x", output.id(), "in");
        game.run("tick 3");
        // A script that does not parse; the link and the port must survive it.
        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, "function define( end");
        game.run("tick 3");
        // The mended script writes 6, which differs from the first value 2, so only the new script
        // can satisfy the check.
        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, script.formatted(6));
        // The script runs off the server thread: its result may take a few ticks.
        tickUntil(40, () -> game.level.getSignal(output.getBlockPos(), Direction.WEST) == 6);
        // Repeated because tickUntil stops silently after 40 ticks; this assertion is what fails
        // if 6 never arrives.
        assertEquals(6, game.level.getSignal(output.getBlockPos(), Direction.WEST));
    }
}
