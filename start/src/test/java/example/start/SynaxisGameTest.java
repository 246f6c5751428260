package example.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;

/** A freshly started game for each test, with the player in reach of blocks placed along x at y 64. */
abstract class SynaxisGameTest {
    /** A plain neighbour that sends redstone strength 10 to every side. */
    static final Block SOURCE = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 10;
        }
    };

    Start.Game game;

    @BeforeEach
    void boot() {
        game = Start.boot();
        game.player.setPos(0.5, 66.0, 0.5); // block commands need the player within reach
    }

    <T> T place(int x, String id, Class<T> type) {
        assertTrue(game.run("setblock " + x + " 64 0 synaxis:" + id).startsWith("Changed"), id);
        return type.cast(game.level.getBlockEntity(new BlockPos(x, 64, 0)));
    }

    void put(BlockPos pos, Block block) {
        game.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The block command the settings UI sends. */
    <T> void command(BlockPos pos, CommandKey<T> key, T value) {
        SynaxisPackets.sendCommand(pos, key, value, game.level.registryAccess());
    }

    /** Runs the game a tick at a time (the tick command's pace) until done holds, at most max ticks. */
    void tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            game.run("tick 1");
        }
    }

    /** A Cimulink constant block at (x, 64, 0), set to value by its block command. */
    CimulinkEndpointBlockEntity constant(int x, double value) {
        CimulinkEndpointBlockEntity constant = place(x, "cimulink_constant", CimulinkEndpointBlockEntity.class);
        command(constant.getBlockPos(), ScalarKinds.SET_CONSTANT_REAL_VALUE, value);
        return constant;
    }

    CimulinkWorldRuntime cimulink() {
        return CimulinkWorldRuntimes.forLevel(game.level).runtime();
    }

    /** A device's plant output, as a plant proxy reads it. */
    SignalValue plant(EndpointId id, String port) {
        return cimulink().plantOutputSource().readOutput(ExecutionDomain.GAME_TICK, id, port);
    }

    /** The blocks made one body (at the first block), its pose published by a tick. */
    ServerSubLevel assemble(BlockPos... blocks) {
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(game.level, blocks[0], List.of(blocks));
        game.tick();
        return body;
    }

    /** A one-block stone body at (x, 64, 0), its pose published by a tick. */
    ServerSubLevel stoneBody(int x) {
        put(new BlockPos(x, 64, 0), Blocks.STONE);
        return assemble(new BlockPos(x, 64, 0));
    }

    BodyId id(ServerSubLevel body) {
        return SynaxisPhysics.bodyAt(game.level, body.getPlot().getCenterBlock()).orElseThrow();
    }

    /**
     * The block at pos, made a body of its own, submits a control of the given class on that body
     * within two ticks, and withdraws every control once the block is removed.
     */
    void assertControlOnItsBodyUntilRemoved(BlockPos pos, Class<?> control) {
        var body = SubLevelAssemblyHelper.assembleBlocks(game.level, pos, List.of(pos));
        BlockPos at = body.getPlot().getCenterBlock();
        game.run("tick 2");
        BodyId id = SynaxisPhysics.bodyAt(game.level, at).orElseThrow();
        assertTrue(SynaxisPhysics.runtime().body(id).controls().stream().anyMatch(control::isInstance));
        put(at, Blocks.AIR);
        assertTrue(SynaxisPhysics.runtime().body(id).controls().isEmpty());
    }

    /** The constraints Sable's physics pipeline holds for the game's level. */
    static List<PhysicsConstraintHandle> nativeConstraints(Start.Game game) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(game.level);
        return container.physicsSystem().getPipeline().getConstraints();
    }
}
