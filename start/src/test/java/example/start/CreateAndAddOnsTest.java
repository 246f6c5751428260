/*
 * Sets Create and Simulated blocks behind synaxis Cimulink plant proxies and checks values moving
 * both ways, then a Create wrench on a propeller blade and a c6c watering recipe done by a spout.
 * Blocks are placed with the place and constant helpers inherited from SynaxisGameTest, signals
 * are linked with SynaxisPackets.connectCimulink, and results are read from block entities,
 * command output or the inherited cimulink and plant helpers.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.PlantProxyKinds;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeBlock;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;

import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Create's and its add-ons' blocks and items as the mods use them, in a started game. */
class CreateAndAddOnsTest extends SynaxisGameTest {
    @Test
    void plantProxiesReadAndDriveASpeedControllerAndASpeedometer() {
        game.run("setblock 0 64 1 create:rotation_speed_controller"); // behind proxies that face north
        game.run("setblock 2 64 1 create:speedometer");
        CimulinkEndpointBlockEntity controllerProxy = place(0, "cimulink_plant_proxy", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity gaugeProxy = place(2, "cimulink_plant_proxy", CimulinkEndpointBlockEntity.class);
        // A constant endpoint at x 4 sends 48.0, the speed the controller must take.
        CimulinkEndpointBlockEntity constant = constant(4, 48.0);
        CimulinkEndpointBlockEntity output = place(6, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        game.tick();
        // The constant drives the controller proxy's target_speed, and the speedometer proxy's
        // dial_target feeds the output port.
        SynaxisPackets.connectCimulink(constant.id(), "out", controllerProxy.id(), "target_speed");
        SynaxisPackets.connectCimulink(gaugeProxy.id(), "dial_target", output.id(), "in");
        // The speedometer's Speed is set to 64 directly, so the dial reading is known.
        game.run("data merge block 2 64 1 {Speed:64.0f}");
        game.run("tick 3");
        assertEquals(48, ((SpeedControllerBlockEntity) game.level.getBlockEntity(new BlockPos(0, 64, 1))).targetSpeed.getValue());
        assertEquals(new SignalValue.Real(0.25), cimulink().input(output.id(), "in").orElseThrow(), "64 of 256 rpm");
    }

    @Test
    void wrenchTogglesAPropellerBladesMesh() {
        place(0, "propeller_blade", Object.class);
        BlockPos blade = new BlockPos(0, 64, 0);
        ItemStack wrench = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:wrench")));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // The hit aims at the blade's centre on its up face, as a player's click would.
        UseOnContext use = new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(blade), Direction.UP, blade, false));
        assertEquals(InteractionResult.SUCCESS, wrench.getItem().useOn(use));
        // After one wrench use the blade's HAS_BLADES must read false.
        assertFalse(game.level.getBlockState(blade).getValue(PropellerBladeBlock.HAS_BLADES));
    }

    @Test
    void spoutWithWaterTurnsTheBlockAWateringRecipeFileNamesIntoItsResult() throws IOException {
        // The file sits in a datapack under the game folder, and its place under
        // data/c6c/recipe/watering gives the recipe's id.
        Path recipe = FMLPaths.GAMEDIR.get().resolve("datapacks/example/data/c6c/recipe/watering/grass.json");
        Files.createDirectories(recipe.getParent());
        // The recipe turns dirt into a grass block for 250 units of water.
        Files.writeString(recipe, """
                {"type": "c6c:watering", "ingredients": [{"item": "minecraft:dirt"}],
                 "fluid_ingredients": [{"fluid": "minecraft:water", "amount": 250}], "results": [{"id": "minecraft:grass_block"}]}
                """);
        game = Start.boot(); // the server reads the data packs as it starts
        game.run("setblock 0 64 0 minecraft:dirt");
        game.run("setblock 0 65 0 create:spout");
        game.run("data merge block 0 65 0 {Tank:{fluid:\"minecraft:water\",amount:1000}}");
        game.tick();
        assertSame(Blocks.GRASS_BLOCK, game.level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
        String spout = game.run("data get block 0 65 0");
        // 1000 less the recipe's 250 leaves 750; the match also depends on the order in which data
        // get prints the tank's keys.
        assertTrue(spout.contains("Tank:{amount:750,fluid:\"minecraft:water\"}"), spout);
    }

    @Test
    void plantProxiesReadEachSimulatedSensor() {
        // Sensor i stands at x = 2i, z = 1, so the four sit at x 0, 2, 4 and 6.
        String[] sensors = {"swivel_bearing", "navigation_table", "velocity_sensor", "gimbal_sensor"};
        for (int i = 0; i < sensors.length; i++) {
            game.run("setblock " + 2 * i + " 64 1 simulated:" + sensors[i]); // behind a proxy that faces north
        }
        ((SwivelBearingBlockEntity) sensor(0)).setTargetAngleDegrees(90);
        ((NavTableBlockEntity) sensor(2)).setTarget(new Vec3(2.5, 64.5, 11.5));
        ((VelocitySensorBlockEntity) sensor(4)).setMeasurement(3.0, new Vector3d(0, 1, 0));
        ((GimbalSensorBlockEntity) sensor(6)).setAngles(0.25f, -0.5f);
        String[] ports = {"angle", "distance", "velocity", "roll"};
        // 90 degrees becomes PI/2 radians; the navigation table at (2, 64, 1), centred at (2.5,
        // 64.5, 1.5), lies 10 from its target at (2.5, 64.5, 11.5); the velocity sensor reports
        // its speed 3.0; the gimbal's roll is its second angle, -0.5.
        SignalValue[] expected = {new SignalValue.Real(Math.PI / 2), new SignalValue.Real(10.0), new SignalValue.Real(3.0), new SignalValue.Real(-0.5)};
        for (int i = 0; i < sensors.length; i++) {
            // Each proxy is placed at its sensor's x after every sensor has its reading, and
            // ticked once before its target is read.
            CimulinkEndpointBlockEntity proxy = place(2 * i, "cimulink_plant_proxy", CimulinkEndpointBlockEntity.class);
            game.tick();
            // The proxy's stored target id names the plant whose port is read.
            EndpointId target = EndpointId.of(proxy.getState(PlantProxyKinds.PROXY_TARGET_ID));
            assertEquals(expected[i], plant(target, ports[i]), sensors[i]);
        }
    }

    /**
     * Reads the row at z = 1, where the sensors stand.
     */
    Object sensor(int x) {
        return game.level.getBlockEntity(new BlockPos(x, 64, 1));
    }
}
