package example.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.ui.Unit;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Sable's bodies as the mods use them: assembly on a body, rays that meet bodies, joint contacts, in a started game. */
class SableBodiesTest extends SynaxisGameTest {
    @Test
    void motorRidingABodyAssemblesItsFrontBlockAndConnects() {
        CompanionPhysicsBlockEntity placed = place(0, "dynamic_revolute_motor", CompanionPhysicsBlockEntity.class);
        BlockPos front = placed.getBlockPos().relative(placed.getDirection());
        put(front, Blocks.STONE);
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(game.level, placed.getBlockPos(), List.of(placed.getBlockPos(), front));
        game.tick();
        BlockPos onBody = body.getPlot().getCenterBlock();
        CompanionPhysicsBlockEntity motor = (CompanionPhysicsBlockEntity) game.level.getBlockEntity(onBody);
        game.player.setPos(Vec3.atCenterOf(onBody.above())); // the block command's 8-block reach is measured in plot space
        command(onBody, AbstractCompanionJointedBlockEntity.ASSEMBLE_COMPANION, Unit.INSTANCE);
        game.run("tick 2");
        assertTrue(motor.hasConnectionIntent(), "the front block became the motor's companion");
        assertTrue(SynaxisPhysics.constraints().isActive(motor.constraintKey("rotary")), "and the joint connects");
    }
}
