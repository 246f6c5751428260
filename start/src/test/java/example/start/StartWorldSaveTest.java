/*
 * Builds a session, records it with state(), boots again on the same game folder and expects an
 * equal record. The session holds a constant linked into a redstone output port, two anchors on
 * bodies of their own joined by a Lua joint script, a controller wire laid by sneaking clicks, and
 * a propeller blade turned east with a thrust ratio. state() ticks three times and joins the
 * readings into one string, so any part lost in the save shows in the assertion's diff.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeBlockEntity;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;

import java.io.IOException;
import java.util.List;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/** The world is saved when the server stops and loaded when a server starts again on the same game folder. */
class StartWorldSaveTest extends SynaxisGameTest {
    /**
     * The output port placed at x 3; its redstone is read from the west.
     */
    private static final BlockPos PORT = new BlockPos(3, 64, 0);
    private static final BlockPos CHAIR = new BlockPos(0, 64, 4);
    private static final BlockPos SINK = new BlockPos(2, 64, 4);
    private static final BlockPos BLADE = new BlockPos(-2, 64, 0);

    @Test
    void aSessionComesBackInTheNextRun() throws IOException {
        CimulinkEndpointBlockEntity constant = constant(0, 9.6);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        // The port outputs its redstone toward the east.
        command(PORT, ScalarKinds.SET_OUTPUT_REDSTONE_SIDE, RedstoneSideMask.EAST);
        game.tick();
        SynaxisPackets.connectCimulink(constant.id(), "out", output.id(), "in");

        anchorOnABody(5, "tip", "arm");
        anchorOnABody(7, "root", "base");
        // The script named arm fixes the frame arm:tip to base:root, through the aliases set on
        // the two bodies.
        SynaxisCommandsLuajointTest.script("arm", "joint.fixed('Arm', frame('arm:tip'), frame('base:root'))");
        assertTrue(game.run("synaxis luajoint run arm").endsWith("Installed 1 constraint intent(s).\n"));

        game.run("setblock 0 64 4 synaxis:control_chair");
        game.run("hold synaxis:controller_wire_cable");
        // Sneaking, the held cable is clicked on the chair's top and then the sink's west face to
        // lay the wire.
        game.run("sneak on");
        game.run("click 0 64 4 up");
        game.run("click 2 64 4 west");
        game.run("sneak off");

        PropellerBladeBlockEntity blade = place(-2, "propeller_blade", PropellerBladeBlockEntity.class);
        // The blade is turned east by replacing its state, then its thrust ratio is set by
        // command.
        game.level.setBlock(BLADE, blade.getBlockState().setValue(BlockStateProperties.FACING, Direction.EAST), Block.UPDATE_ALL);
        command(BLADE, PropellerBladeBlockEntity.SET_THRUST_RATIO, 0.6);
        game.run("tick 3");

        String before = state();
        // The 9.6 constant reads 10 at the port, and the record ends true while the wire is
        // present.
        assertTrue(before.startsWith("10\n") && before.contains("[arm:tip, base:root]") && before.contains("total=1 active=1")
                && before.contains("facing=east") && before.contains("thrust_ratio\":0.6d") && before.endsWith("true\n"), before);
        // The new game replaces the field, so state() reads the loaded world.
        game = Start.boot();
        assertEquals(before, state());
    }

    /**
     * After three ticks: the port's redstone, the named anchors, the constraint counts (not the session's record version),
     * the bodies with their pose and blocks, the blade's state and data, and whether the wire is there.
     */
    private String state() {
        game.run("tick 3");
        CommandSourceStack anchors = CommandSourceStack.forPlayer(game.player);
        // The anchors listing runs through a player's source so anchorAddresses can read its reply
        // from that source.
        SynaxisCommandsTest.exec(game, anchors, "synaxis luajoint anchors");
        return game.level.getSignal(PORT, Direction.WEST) + "\n"
                + SynaxisCommandsLuajointTest.anchorAddresses(anchors) + "\n"
                + game.run("synaxis physics constraints pending").replaceAll(" version=\\d+", "")
                + SubLevelContainer.getContainer(game.level).getAllSubLevels().stream()
                        .map(body -> body.getUniqueId() + " " + body.logicalPose() + " " + body.getPlot().getBlocks()).sorted().toList() + "\n"
                + game.level.getBlockState(BLADE) + game.run("data get block -2 64 0")
                + ControllerWireNetworkManager.get(game.level).containsConnection(CHAIR, SINK, Direction.WEST, "yaw+") + "\n";
    }

    /** A constraint anchor named localId, put on a body of its own, whose alias is set. */
    private void anchorOnABody(int x, String localId, String alias) {
        BlockPos at = new BlockPos(x, 64, 0);
        place(x, "constraint_anchor", ConstraintAnchorBlockEntity.class);
        command(at, ConstraintAnchorBlockEntity.SET_LOCAL_ID, localId);
        // Assembly moves the anchor into a body's plot, and the alias command must then address
        // the plot's centre block.
        BlockPos moved = SubLevelAssemblyHelper.assembleBlocks(game.level, at, List.of(at)).getPlot().getCenterBlock();
        game.tick();
        game.player.setPos(moved.getX(), moved.getY(), moved.getZ()); // the reach check goes by the block's own position
        command(moved, ConstraintAnchorBlockEntity.SET_BODY_ALIAS, alias);
        // The player goes back near the origin for the steps that follow.
        game.player.setPos(0.5, 66.0, 0.5);
    }
}
