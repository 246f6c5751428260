/*
 * Runs /synaxis cimulink cleanup_stale, /synaxis physics constraints audit_stale and prune_stale,
 * and the synaxis_engage_gizmo client command in a started game. It reads each command's int
 * result and its feedback messages. exec is the shared helper that the other command tests also
 * call to run a line as a chosen source. Each stale case is set up by hand, first by removing a
 * block that backs an endpoint and then by storing a constraint on a body id that does not exist.
 * The test then checks that a second pass finds nothing.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** /synaxis cimulink cleanup_stale, /synaxis physics constraints, and the client command, run in a started game. */
class SynaxisCommandsTest {
    /** Runs the line as the given source; returns the command's result. */
    static int exec(Start.Game game, CommandSourceStack source, String line) {
        // The line is given without a leading slash; the prefixed form accepts it either way. The
        // command's int result comes back for checking.
        return game.server.getCommands().performPrefixedCommand(source, line);
    }

    @Test
    void cleanupStaleTombstonesEndpointsWhoseBlockIsGone() {
        Start.Game game = Start.boot();
        game.run("setblock 5 64 5 synaxis:cimulink_constant");
        game.run("setblock 7 64 5 synaxis:cimulink_constant");
        // A tick lets both new blocks register their endpoints before the first cleanup.
        game.tick();
        CommandSourceStack first = CommandSourceStack.forPlayer(game.player);
        assertEquals(0, exec(game, first, "synaxis cimulink cleanup_stale"));
        // The first argument counts the endpoints tombstoned, matching the result 0. The third
        // argument is 2, one for each placed block.
        assertEquals(List.of(0, 0, 2, 0, 0, 0), List.of(first.getFeedback().get(0).message().getArgs()));

        // Moved away (as onto a body that is gone since): the endpoint keeps its saved record, but no block provides it.
        game.level.setBlock(new BlockPos(5, 64, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        CommandSourceStack second = CommandSourceStack.forPlayer(game.player);
        assertEquals(1, exec(game, second, "synaxis cimulink cleanup_stale"));
        // One endpoint is tombstoned, so the result is 1 and the third argument falls from 2 to 1.
        assertEquals(List.of(1, 0, 1, 0, 0, 0), List.of(second.getFeedback().get(0).message().getArgs()));
        // A second cleanup finds nothing new, since the endpoint is already tombstoned.
        assertEquals(0, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis cimulink cleanup_stale"));
    }

    @Test
    void constraintAuditFindsAndPruneRemovesRecordsOfMissingBodies() {
        Start.Game game = Start.boot();
        // A random UUID gives a body that no sublevel holds.
        BodyId gone = new BodyId(game.level.dimension(), UUID.randomUUID());
        ConstraintKey key = new ConstraintKey(WorldBlockPos.of(game.level, new BlockPos(9, 64, 9)), Synaxis.id("test/stale"));
        // The constraint joins the ground to the missing body, which is what makes it stale.
        SynaxisPhysics.constraints().replace(key, new FixedConstraintSpec(BodyId.ground(game.level.dimension()), gone,
                new Vector3d(), new Vector3d(), new Quaterniond()));

        CommandSourceStack audit = CommandSourceStack.forPlayer(game.player);
        // The audit's result is the number of stale records it found.
        assertEquals(1, exec(game, audit, "synaxis physics constraints audit_stale"));
        // Each stale key is listed on its own feedback line, indented by two spaces.
        assertTrue(audit.getFeedback().stream().anyMatch(f -> f.message().getString().equals("  " + key)), "the stale key is listed");
        assertEquals(1, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis physics constraints prune_stale"),
                "the audit kept the record, the prune removes it");
        // After the prune, a new audit reports 0.
        assertEquals(0, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis physics constraints audit_stale"));
    }

    @Test
    void engageGizmoClientCommandOnlyStops() {
        Start.Game game = Start.boot();
        // A separate dispatcher stands in for the client's command tree; the client command is not
        // registered on the server.
        Commands client = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client.getDispatcher()));
        CommandSourceStack source = CommandSourceStack.forPlayer(game.player);
        // Only the stop form succeeds and returns 1; start and the bare command both fail with 0.
        assertEquals(1, client.performPrefixedCommand(source, "synaxis_engage_gizmo stop"));
        assertEquals(0, client.performPrefixedCommand(source, "synaxis_engage_gizmo start"));
        assertEquals(0, client.performPrefixedCommand(source, "synaxis_engage_gizmo"));
        // Failed feedback is prefixed with "! " so that success and failure are compared in one
        // list.
        assertEquals(List.of("Stop requested", "! Legacy disabled", "! Legacy disabled"),
                source.getFeedback().stream().map(f -> (f.success() ? "" : "! ") + f.message().getString()).toList());
    }
}
