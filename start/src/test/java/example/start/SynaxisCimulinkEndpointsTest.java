/*
 * Tests endpoint blocks that need more than plain signals: a Luacuit block running a Lua script, a
 * bus exposing the ports of plants on its physics body, an IMU reading its body's pose, and a
 * circuit diagram sending telemetry to the client. The bus and IMU tests assemble blocks into a
 * Sable sub-level, which lives at plot coordinates away from the original spot, so block entities
 * are looked up again from the plot's center block. Values are read back through the outputs and
 * inputs of cimulink() after a few ticks.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSelection;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiDevice;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryAddress;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryMode;
import com.brabefen.synaxis.foundation.cimulink.telemetry.client.ClientCimulinkTelemetryService;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BodyConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Luacuit, bus and IMU endpoint blocks and the circuit diagram's telemetry, as the started game runs them. */
class SynaxisCimulinkEndpointsTest extends SynaxisClientGameTest {
    /**
     * The script declares a real input a with default 0 and a real output twice, and each loop
     * writes a*2+1, so with the constant 4 linked in, twice becomes 9. Applying invalid source
     * sets Compile Error but keeps the text in the saved block data. Loading from the missing
     * target shows Load Error, and two ticks later that status is still shown.
     */
    @Test
    void luacuitRunsTheAppliedScriptAndReportsACompileError() {
        CimulinkEndpointBlockEntity lua = place(0, "cimulink_luacuit", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity constant = constant(3, 4.0);
        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, """
                function define()
                  defineInput.real("a", 0)
                  defineOutput.real("twice")
                end
                function loop()
                  output.real("twice", input.real("a") * 2 + 1)
                end
                """);
        assertEquals("Ready: 1 in / 1 out", lua.getState(LuacuitKinds.LUACUIT_COMPILE_STATUS));
        game.tick();
        SynaxisPackets.connectCimulink(constant.id(), "out", lua.id(), "a");
        // The script runs off the server thread: its result lands within a few ticks.
        tickUntil(40, () -> new SignalValue.Real(9.0).equals(cimulink().output(lua.id(), "twice").orElse(null)));
        assertEquals(new SignalValue.Real(9.0), cimulink().output(lua.id(), "twice").orElseThrow());

        command(lua.getBlockPos(), LuacuitKinds.APPLY_LUACUIT_SOURCE, "function define( end");
        assertEquals("Compile Error", lua.getState(LuacuitKinds.LUACUIT_COMPILE_STATUS));
        assertTrue(game.run("data get block 0 64 0").contains("function define( end"), "the source is kept");
        command(lua.getBlockPos(), LuacuitKinds.SET_LUACUIT_LOAD_TARGET, "missing");
        command(lua.getBlockPos(), LuacuitKinds.LOAD_LUACUIT_SOURCE, Unit.INSTANCE);
        game.run("tick 2");
        assertEquals("Load Error", lua.getState(LuacuitKinds.LUACUIT_COMPILE_STATUS), "the failed load stays shown");
    }

    /**
     * The jet at x 0 and the bus at x 2 are assembled into one body, and the bus stays two blocks
     * east of the jet in plot space, while the constant at x 4 stays in the world. After the
     * catalog lists the Jet, its thrust input and current_thrust output are exposed on the bus,
     * and the constant drives the thrust to 6. A second jet, assembled as its own body, is then
     * fixed to the first with zero offsets and an identity rotation.
     */
    @Test
    void busExposesTheJetOnItsBodyAndDrivesItsThrust() {
        place(0, "jet", JetBlockEntity.class);
        place(2, "cimulink_bus", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity constant = constant(4, 6.0);
        BlockPos at = SubLevelAssemblyHelper.assembleBlocks(game.level, new BlockPos(0, 64, 0),
                List.of(new BlockPos(0, 64, 0), new BlockPos(2, 64, 0))).getPlot().getCenterBlock();
        JetBlockEntity jet = (JetBlockEntity) game.level.getBlockEntity(at);
        CimulinkEndpointBlockEntity bus = (CimulinkEndpointBlockEntity) game.level.getBlockEntity(at.east(2));
        game.player.setPos(at.getX() + 1.5, at.getY() + 2.0, at.getZ() + 0.5); // the stand-in's reach check takes plot coordinates
        game.run("tick 2");
        BusUiDevice device = bus.getState(BusKinds.BUS_UI_CATALOG).devices().stream()
                .filter(d -> d.deviceName().equals("Jet")).findFirst().orElseThrow();
        // The thrust port is picked by its name and its input flag, current_thrust by name alone.
        // Each key is what the bus uses to expose that port.
        String thrust = device.ports().stream().filter(p -> p.portName().equals("thrust") && p.input()).findFirst().orElseThrow().key();
        String current = device.ports().stream().filter(p -> p.portName().equals("current_thrust")).findFirst().orElseThrow().key();
        command(bus.getBlockPos(), BusKinds.EXPOSE_SELECTED_BUS_PORT, new BusPortSelection(device.instanceId(), thrust));
        command(bus.getBlockPos(), BusKinds.EXPOSE_SELECTED_BUS_PORT, new BusPortSelection(device.instanceId(), current));
        // getFirst takes the entry that the two expose commands above created in each list.
        String in = bus.getState(BusKinds.BUS_ENABLED_INPUTS).getFirst().wireName(PortDirection.INPUT);
        String out = bus.getState(BusKinds.BUS_ENABLED_OUTPUTS).getFirst().wireName(PortDirection.OUTPUT);
        SynaxisPackets.connectCimulink(constant.id(), "out", bus.id(), in);
        game.run("tick 3");
        assertEquals(6.0, jet.thrust(), 1e-9, "the bus input writes the jet's plant input");
        assertEquals(new SignalValue.Real(6.0), cimulink().output(bus.id(), out).orElseThrow());
        // A jet on a second body joins the bus's cluster by a constraint while the bus input stays 6.
        place(-2, "jet", JetBlockEntity.class);
        ServerSubLevel other = assemble(new BlockPos(-2, 64, 0));
        SynaxisPhysics.constraints().replace(new ConstraintKey(new BodyConstraintOwner(id(other), Synaxis.id("test")), Synaxis.id("test/fixed")),
                new FixedConstraintSpec(SynaxisPhysics.bodyAt(game.level, at).orElseThrow(), id(other), new Vector3d(), new Vector3d(), new Quaterniond()));
        game.run("tick 3");
        JetBlockEntity joined = (JetBlockEntity) game.level.getBlockEntity(other.getPlot().getCenterBlock());
        assertEquals(6.0, joined.thrust(), 1e-9, "a plant that starts matching gets the current input");
    }

    /**
     * A single IMU block is assembled into its own body. The quaternion (x, y, z, w) = (0, 0, 0,
     * 1) means no rotation. The position 0.5, 64.5, 0.5 is the center of the block's original
     * world spot (0, 64, 0), not of its plot.
     */
    @Test
    void imuReadsItsBodyPose() {
        place(0, "cimulink_imu", CimulinkEndpointBlockEntity.class);
        var body = SubLevelAssemblyHelper.assembleBlocks(game.level, new BlockPos(0, 64, 0), List.of(new BlockPos(0, 64, 0)));
        BlockPos at = body.getPlot().getCenterBlock();
        game.run("tick 3");
        CimulinkEndpointBlockEntity imu = (CimulinkEndpointBlockEntity) game.level.getBlockEntity(at);
        assertEquals(new SignalValue.Quaternion(0, 0, 0, 1), cimulink().output(imu.id(), "rotation").orElseThrow());
        assertEquals(new SignalValue.Vec3(0.5, 64.5, 0.5), cimulink().output(imu.id(), "position").orElseThrow());
    }

    /**
     * Using the diagram opens its container menu with the diagram root element. The client then
     * tracks the constant's out port in LIVE_VALUE mode, and after three ticks the latest sample
     * shows 9.6 with three decimals.
     */
    @Test
    void circuitDiagramOpensItsViewAndTelemetryReachesTheClient() {
        place(0, "circuit_diagram", Object.class);
        CimulinkEndpointBlockEntity constant = constant(3, 9.6);
        assertTrue(game.run("use 0 64 0").contains("CONSUME"));
        ModularUIContainerMenu menu = (ModularUIContainerMenu) game.player.containerMenu;
        assertEquals("cimulink_diagram_root", menu.modularUI.ui.rootElement.getId());
        int watch = ClientCimulinkTelemetryService.track(CimulinkTelemetryAddress.output(constant.id(), "out"),
                CimulinkTelemetryMode.LIVE_VALUE, 1, 1);
        game.run("tick 3");
        assertEquals("9.600", ClientCimulinkTelemetryService.latest(watch).orElseThrow().preview());
        ClientCimulinkTelemetryService.clear();
    }
}
