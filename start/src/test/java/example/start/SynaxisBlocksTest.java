/*
 * Drives each synaxis device block through the running game and checks what it does. Each test
 * places a block entity on the row at y 64 and changes it the way play would: by /data merges of
 * its saved state, typed block command payloads, redstone neighbours and tick commands. It then
 * reads back getters, plant port values, redstone signals or the saved block data. The flap test
 * also follows the wing entity onto the client level and through its renderer. The game field and
 * the place, put, command and plant helpers are inherited from SynaxisGameTest.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import com.brabefen.synaxis.content.blocks.anchor.AnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import com.brabefen.synaxis.content.blocks.flap.FlapContraptionEntity;
import com.brabefen.synaxis.content.blocks.flap.FlapContraptionEntityRenderer;
import com.brabefen.synaxis.content.blocks.kinetic.resistor.KineticResistorBlockEntity;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeBlockEntity;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.physics.control.anchor.AnchorControl;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.pribevo.pr.Content.Compact.Create.ContraptionFix.ContraptionInClientLevel;

/** The synaxis device blocks' jobs, driven through the started game: commands, block command payloads, ticks. */
class SynaxisBlocksTest extends SynaxisGameTest {
    /**
     * Writes lift and attack angle straight into the saved synaxis_state fields, so the getters
     * prove that NBT loading works. The later angle command of -30 is accepted and the NaN lift is
     * dropped, so the saved data must still hold lift 200.0 beside the new angle -30.0.
     */
    @Test
    void flapSettingsAreStoredAndReloaded() {
        CompactFlapBlockEntity flap = place(0, "compact_flap", CompactFlapBlockEntity.class);
        game.run("data merge block 0 64 0 {synaxis_state:{fields:{\"synaxis:compact_flap/lift\":200.0d,\"synaxis:compact_flap/attack_angle\":12.5d}}}");
        assertEquals(200.0, flap.lift(), 1e-9);
        assertEquals(12.5, flap.angle(), 1e-9);
        command(flap.getBlockPos(), CompactFlapBlockEntity.SET_ANGLE, -30.0);
        command(flap.getBlockPos(), CompactFlapBlockEntity.SET_LIFT, Double.NaN); // refused by the validator
        String data = game.run("data get block 0 64 0");
        // The /data get output is matched as raw SNBT text, including the d suffix on doubles, and
        // the whole string is passed as the failure message.
        assertTrue(data.contains("\"synaxis:compact_flap/lift\":200.0d") && data.contains("\"synaxis:compact_flap/attack_angle\":-30.0d"), data);
    }

    /**
     * Follows one assembled wing from the server to the client and out again. The client copy is
     * found by the server entity's id. After the angle is set to 5, each tick closes a tenth of
     * the gap, so 60 ticks leave 25 × 0.9^60 ≈ 0.045 degrees, inside the 0.1 tolerance.
     * Disassembly removes the server wing at once, but the client keeps its copy until a frame is
     * rendered with the copy's section compiled, and the two render calls separate those cases.
     */
    @Test
    void clientWingHoldsTheStoneFollowsTheAngleAndLeavesAfterAFrameWithItsSectionCompiled() throws ReflectiveOperationException {
        CompactFlapBlockEntity flap = place(0, "compact_flap", CompactFlapBlockEntity.class);
        put(flap.getContraptionAnchor(), Blocks.STONE);
        command(flap.getBlockPos(), CompactFlapBlockEntity.SET_ANGLE, 30.0);
        command(flap.getBlockPos(), CompactFlapBlockEntity.ASSEMBLE, Unit.INSTANCE);
        game.run("tick 1");
        Entity wing = game.level.getEntitiesOfClass(FlapContraptionEntity.class, new AABB(flap.getBlockPos()).inflate(2)).get(0);
        FlapContraptionEntity copy = (FlapContraptionEntity) game.client.level.getEntity(wing.getId());
        // BlockPos.ZERO is the contraption-local position of the anchor block, so the map holds
        // only the stone, in its default state.
        assertEquals(Map.of(BlockPos.ZERO, Blocks.STONE.defaultBlockState()), copy.getContraption().getBlocks());
        assertEquals(30.0f, copy.getAngle(1.0f), 1e-3);
        command(flap.getBlockPos(), CompactFlapBlockEntity.SET_ANGLE, 5.0);
        for (int i = 0; i < 60; i++) {
            game.tick(); // the client's flap chases the angle a tenth of the way each tick
        }
        assertEquals(5.0f, copy.getAngle(1.0f), 0.1);
        // levelCallback is a non-public field of Entity, hence getDeclaredField and setAccessible.
        // The checks show that the ContraptionInClientLevel callback sits on the server wing as
        // well as on the client copy.
        Field callback = Entity.class.getDeclaredField("levelCallback");
        callback.setAccessible(true);
        assertInstanceOf(ContraptionInClientLevel.class, callback.get(wing));
        assertInstanceOf(ContraptionInClientLevel.class, callback.get(copy));
        command(flap.getBlockPos(), CompactFlapBlockEntity.DISASSEMBLE, Unit.INSTANCE);
        game.run("tick 1"); // the client discards its copy of the gone wing
        assertNull(game.level.getEntity(wing.getId()));
        assertSame(copy, game.client.level.getEntity(copy.getId()));
        var renderer = (FlapContraptionEntityRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(copy);
        renderer.render(copy, 0f, 1f, new PoseStack(), MultiBufferSource.immediate(), 0); // a frame, the section not compiled
        game.run("tick 1");
        assertSame(copy, game.client.level.getEntity(copy.getId()));
        // Marking the section at the copy's block position as compiled lets the next frame release
        // the copy, and the tick after that removes it from the client level.
        Minecraft.getInstance().levelRenderer.setSectionCompiled(copy.blockPosition(), true);
        renderer.render(copy, 0f, 1f, new PoseStack(), MultiBufferSource.immediate(), 0);
        game.run("tick 1");
        assertNull(game.client.level.getEntity(copy.getId()));
    }

    @Test
    void propellerTakesItsBladeRatiosAndPublishesThemOnItsPlantPort() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        BlockPos bladePos = propeller.getBlockPos().relative(propeller.getDirection());
        put(bladePos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("synaxis:propeller_blade"))); // in front
        // The blade's block entity is fetched only after put, because it exists only once the
        // blade block is placed.
        PropellerBladeBlockEntity blade = (PropellerBladeBlockEntity) game.level.getBlockEntity(bladePos);
        command(bladePos, PropellerBladeBlockEntity.SET_THRUST_RATIO, 0.6);
        command(propeller.getBlockPos(), PropellerBlockEntity.SET_TARGET_SPEED, 40.0);
        command(propeller.getBlockPos(), PropellerBlockEntity.SET_TARGET_SPEED, Double.POSITIVE_INFINITY); // refused
        game.run("tick 2");
        assertEquals(new SignalValue.Bool(true), plant(propeller.plantEndpointId(), "attached"));
        assertEquals(new SignalValue.Real(0.6), plant(propeller.plantEndpointId(), "thrust_ratio"));
        assertEquals(new SignalValue.Real(40.0), plant(propeller.plantEndpointId(), "current_speed"));
        assertEquals(40.0, blade.visualSpeed(), 1e-9, "the propeller spins its blade");
        // Taking the blade away is the detached case: the ratio falls back to 0.0 and does not
        // keep the last value.
        put(bladePos, Blocks.AIR);
        game.tick();
        assertEquals(new SignalValue.Real(0.0), plant(propeller.plantEndpointId(), "thrust_ratio"));
    }

    /**
     * Binds channel_0 of the target_speed slot to the east side over [0, 30] in the redstone NBT.
     * A power of p out of 15 maps to 30·p/15, so the source's 10 gives 20.
     */
    @Test
    void redstoneOnTheBoundSideSetsThePropellerSpeed() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        game.run("data merge block 0 64 0 {synaxis_redstone:{slots:{target_speed:{channel_0:{active:1b,side:{enabled:1b,side:\"EAST\",min:0.0d,max:30.0d}}}}}}");
        put(new BlockPos(1, 64, 0), SOURCE);
        assertEquals(20.0, propeller.targetSpeed(), 1e-9, "10 of 15 over [0, 30]");
        // The west source goes in before the east one is removed, so the drop to 0 can only come
        // from the east side losing power.
        put(new BlockPos(-1, 64, 0), SOURCE); // west is not bound
        put(new BlockPos(1, 64, 0), Blocks.AIR);
        assertEquals(0.0, propeller.targetSpeed(), 1e-9);
    }

    /**
     * The NBT merge gives the resistor an input speed of 10 from a source one block below. A ratio
     * of 3.5 is clamped to 2.0, so the output face turns at 10 × 2 = 20 while the input face keeps
     * 10. An input of 200 would give 400, which is capped at 256. A ratio of -0.33 turns 10 into
     * -3.3, which is output as the whole number -3, and the saved data keeps -0.33 exactly.
     */
    @Test
    void kineticResistorScalesItsOutputByTheClampedRatio() {
        KineticResistorBlockEntity resistor = place(0, "kinetic_resistor", KineticResistorBlockEntity.class);
        game.run("data merge block 0 64 0 {Speed:10.0f,SourceX:0,SourceY:63,SourceZ:0}");
        Direction output = resistor.getBlockState().getValue(DirectionalKineticBlock.FACING).getOpposite();
        command(resistor.getBlockPos(), KineticResistorBlockEntity.SET_RATIO, 3.5);
        assertEquals(2.0, resistor.ratio(), 1e-9);
        assertEquals(20.0f, resistor.getSpeedOnFace(output), 1e-4);
        assertEquals(10.0f, resistor.getSpeedOnFace(output.getOpposite()), 1e-4, "the input face passes speed through");
        game.run("data merge block 0 64 0 {Speed:200.0f}");
        assertEquals(256.0f, resistor.getSpeedOnFace(output), 1e-3, "capped at the max rotation speed");
        command(resistor.getBlockPos(), KineticResistorBlockEntity.SET_RATIO, -0.33);
        game.run("data merge block 0 64 0 {Speed:10.0f}");
        assertEquals(-3.0f, resistor.getSpeedOnFace(output), 1e-4, "whole-number output speed");
        assertTrue(game.run("data get block 0 64 0").contains("\"synaxis:kinetic_resistor/ratio\":-0.33d"));
    }

    /**
     * The camera fires its ray every tick and sends its redstone output east. Stone 12 blocks
     * below is outside the 8-block range and gives 0. Stone 3 below is a hit and gives full power.
     */
    @Test
    void cameraRayHitGivesRedstoneOnTheConfiguredSide() {
        place(0, "camera", Object.class); // placed facing down
        game.run("data merge block 0 64 0 {synaxis_state:{fields:{\"synaxis:camera/ray_enabled\":1b,\"synaxis:camera/ray_period_ticks\":1,\"synaxis:camera/redstone_output_side\":\"east\"}}}");
        BlockPos camera = new BlockPos(0, 64, 0);
        put(camera.below(12), Blocks.STONE); // beyond the 8-block trigger distance
        game.run("tick 2");
        assertEquals(0, game.level.getSignal(camera, Direction.WEST));
        put(camera.below(3), Blocks.STONE);
        game.run("tick 2");
        // The east neighbour asks with WEST (towards the camera), the way CimulinkEndpointBlock answers it.
        assertEquals(15, game.level.getSignal(camera, Direction.WEST), "east neighbour is powered");
        assertEquals(0, game.level.getSignal(camera, Direction.EAST), "west neighbour is not");
    }

    /**
     * The camera's ray hits the stone 3 blocks below it, and its east output powers the stone at x
     * 1. The propeller at x 2 reads its west side, which is that stone, over [0, 30], so 15 gives
     * 30. Switching the output to west must also update the stone it leaves, so after two ticks
     * the propeller falls to 0.
     */
    @Test
    void cameraOutputSideChangeReachesTheBlockPoweredThroughTheOldSide() {
        place(0, "camera", Object.class); // placed facing down
        put(new BlockPos(0, 61, 0), Blocks.STONE);
        put(new BlockPos(1, 64, 0), Blocks.STONE);
        PropellerBlockEntity propeller = place(2, "propeller", PropellerBlockEntity.class);
        game.run("data merge block 2 64 0 {synaxis_redstone:{slots:{target_speed:{channel_0:{active:1b,side:{enabled:1b,side:\"WEST\",min:0.0d,max:30.0d}}}}}}");
        game.run("data merge block 0 64 0 {synaxis_state:{fields:{\"synaxis:camera/ray_enabled\":1b,\"synaxis:camera/ray_period_ticks\":1,\"synaxis:camera/redstone_output_side\":\"east\"}}}");
        game.run("tick 2");
        assertEquals(30.0, propeller.targetSpeed(), 1e-9, "15 through the stone on the camera's east side");
        game.run("data merge block 0 64 0 {synaxis_state:{fields:{\"synaxis:camera/redstone_output_side\":\"west\"}}}");
        game.run("tick 2");
        assertEquals(0.0, propeller.targetSpeed(), 1e-9, "the stone is no longer powered");
    }

    /**
     * Both anchors sit on the ground body and share its namespace of local ids. Once the first
     * anchor takes nose, the second anchor's nose is refused and so is bad id!, so the second
     * keeps its default id made from its position, anchor_2_64_0. The alias set through the first
     * anchor shows up in both addresses as hull:, so it applies to the whole body.
     */
    @Test
    void constraintAnchorLocalIdIsUniqueOnItsBody() {
        ConstraintAnchorBlockEntity first = place(0, "constraint_anchor", ConstraintAnchorBlockEntity.class);
        ConstraintAnchorBlockEntity second = place(2, "constraint_anchor", ConstraintAnchorBlockEntity.class);
        game.tick();
        command(first.getBlockPos(), ConstraintAnchorBlockEntity.SET_LOCAL_ID, "nose");
        command(second.getBlockPos(), ConstraintAnchorBlockEntity.SET_LOCAL_ID, "nose"); // taken on the ground body
        command(second.getBlockPos(), ConstraintAnchorBlockEntity.SET_LOCAL_ID, "bad id!");
        command(first.getBlockPos(), ConstraintAnchorBlockEntity.SET_BODY_ALIAS, "hull");
        game.tick();
        assertEquals("hull:nose", first.addressView());
        assertEquals("hull:anchor_2_64_0", second.addressView());
        assertTrue(game.run("data get block 0 64 0").contains("\"synaxis:constraint_anchor/local_id\":\"nose\""));
    }

    @Test
    void anchorSubmitsItsControlOnItsBodyAndWithdrawsIt() {
        place(0, "anchor", AnchorBlockEntity.class);
        assertControlOnItsBodyUntilRemoved(new BlockPos(0, 64, 0), AnchorControl.class);
    }
}
