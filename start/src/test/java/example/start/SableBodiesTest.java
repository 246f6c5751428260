/*
 * Assembles level blocks into Sable bodies with SubLevelAssemblyHelper and checks two synaxis uses
 * of them: a motor moved onto a body with its front block and told to assemble its companion, and
 * the weld tool's clear action aimed by the player's look at a body. After assembly a tick passes,
 * and the blocks are then found in the body's plot, not where they were placed.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.compat.sableblueprint.weld.WeldToolActions;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.ui.Unit;

import dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions;
import dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Sable's bodies as the mods use them: assembly on a body, rays that meet bodies, in a started game. */
class SableBodiesTest extends SynaxisGameTest {
    @Test
    void motorRidingABodyAssemblesItsFrontBlockAndConnects() {
        CompanionPhysicsBlockEntity placed = place(0, "dynamic_revolute_motor", CompanionPhysicsBlockEntity.class);
        // The front block is one step along the motor's facing; stone there becomes the companion.
        BlockPos front = placed.getBlockPos().relative(placed.getDirection());
        put(front, Blocks.STONE);
        // Both blocks go into one body around the motor's position.
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(game.level, placed.getBlockPos(), List.of(placed.getBlockPos(), front));
        game.tick();
        BlockPos onBody = body.getPlot().getCenterBlock();
        // The motor is looked up again at the plot's centre block, where assembly put it.
        CompanionPhysicsBlockEntity motor = (CompanionPhysicsBlockEntity) game.level.getBlockEntity(onBody);
        game.player.setPos(Vec3.atCenterOf(onBody.above())); // the block command's 8-block reach is measured in plot space
        command(onBody, AbstractCompanionJointedBlockEntity.ASSEMBLE_COMPANION, Unit.INSTANCE);
        game.run("tick 2");
        assertTrue(motor.hasConnectionIntent(), "the front block became the motor's companion");
        // The motor's rotary constraint key must be active in SynaxisPhysics.
        assertTrue(SynaxisPhysics.constraints().isActive(motor.constraintKey("rotary")), "and the joint connects");
    }

    @Test
    void weldToolPicksABodysBlockFromOutsideItsPlot() {
        BlockPos block = new BlockPos(0, 64, 3);
        put(block, Blocks.STONE);
        SubLevelAssemblyHelper.assembleBlocks(game.level, block, List.of(block));
        game.tick();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SableSchematicApiItems.BLUEPRINT_TOOL.get()));
        game.player.setPos(0.5, 63.0, 0.5); // eye at 64.62, looking south at the body where its block was
        // Yaw 0 faces south toward +z and pitch 0 looks level, so the eye ray runs through (0.5,
        // 64.62, 3), inside the block's old place.
        game.player.setYRot(0.0f);
        game.player.setXRot(0.0f);
        BlueprintToolServerActions.handle(game.player, WeldToolActions.CLEAR_BODY, new CompoundTag());
        List<Component> messages = game.player.getClientMessages();
        // The last client message must carry the cleared-body status key.
        assertEquals("message.synaxis.blueprint_tool.weld.status.cleared_body", messages.get(messages.size() - 1).getTranslationKey(),
                "the ray met the body, not its empty place in the level");
    }
}
