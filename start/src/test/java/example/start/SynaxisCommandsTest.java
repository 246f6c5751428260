package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The synaxis server commands (luajoint, cimulink, physics constraints) and the client command, run in a started game. */
class SynaxisCommandsTest {
    static {
        SynaxisCommandsFilesTest.useOwnGameDir();
    }

    private static void script(String name, String code) throws IOException {
        Path dir = FMLPaths.GAMEDIR.get().resolve("lualinks");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name + ".lua"), code);
    }

    /** Runs the line as the given source; returns the command's result. */
    private static int exec(Start.Game game, CommandSourceStack source, String line) {
        return game.server.getCommands().performPrefixedCommand(source, line);
    }

    @Test
    void luajointCheckCompilesLualinksScriptsAndReportsTheirErrors() throws IOException {
        Start.Game game = Start.boot();
        script("hello", "\uFEFFprint('hi', 2)");
        script("broken", "joint.fixed(");
        script("boom", "error('boom')");
        assertEquals("Lua joint script 'hello' checked 0 constraint intent(s).\nlua: hi\t2\nCompiled 0 constraint intent(s).\n",
                game.run("synaxis luajoint check hello"));
        String syntax = game.run("synaxis luajoint check broken");
        assertTrue(syntax.startsWith("! Lua joint script 'broken' failed.\n") && syntax.contains("broken\"]:1:"), syntax);
        String thrown = game.run("synaxis luajoint run boom");
        assertTrue(thrown.startsWith("! Lua joint script 'boom' failed.\nboom:1 boom"), thrown);
        assertEquals("! Lua joint script 'missing' failed.\nLua script not found: "
                + FMLPaths.GAMEDIR.get().resolve("lualinks/missing.lua") + "\n", game.run("synaxis luajoint check missing"));
        assertEquals("! Lua joint script 'a..b' failed.\nLua script name must not contain path separators.\n",
                game.run("synaxis luajoint check a..b"));
    }

    @Test
    void luajointRunJoinsAnchorsNamedThroughABlockCommandPayload() throws IOException {
        Start.Game game = Start.boot();
        game.run("setblock 0 64 0 synaxis:constraint_anchor");
        game.run("setblock 2 64 0 synaxis:constraint_anchor");
        game.tick();
        // The anchor UI's alias field, sent as the client sends it; the server checks the player is within 8 blocks.
        game.player.setPos(1, 64, 1);
        SynaxisPackets.sendCommand(new BlockPos(0, 64, 0), ConstraintAnchorBlockEntity.SET_BODY_ALIAS, "arm", game.level.registryAccess());

        CommandSourceStack op = CommandSourceStack.forPlayer(game.player);
        assertEquals(2, exec(game, op, "synaxis luajoint anchors"));
        List<Object> addresses = op.getFeedback().stream().skip(1).map(f -> f.message().getArgs()[0]).toList();
        assertTrue(addresses.containsAll(List.of("arm:anchor_0_64_0", "arm:anchor_2_64_0")), addresses.toString());

        String frames = "local a = frame('arm:anchor_0_64_0')\nlocal b = frame('arm:anchor_2_64_0', {p = {0, 1, 0}})\n";
        script("arm", frames + "joint.fixed('Arm A', a, b)");
        script("twice", frames + "joint.fixed('Arm A', a, b)\njoint.hinge('arm_a', a, b)");
        script("nowhere", "joint.fixed('x', frame('arm:nope'), frame('arm:anchor_0_64_0'))");
        assertEquals("! Lua joint script 'twice' failed.\nDuplicate constraint key for 'arm_a'\n", game.run("synaxis luajoint check twice"));
        assertEquals("! Lua joint script 'nowhere' failed.\nUnknown anchor arm:nope\n", game.run("synaxis luajoint run nowhere"));
        assertEquals("Lua joint script 'arm' installed 1 constraint(s).\nInstalled 1 constraint intent(s).\n",
                game.run("synaxis luajoint run arm"));
        String pending = game.run("synaxis physics constraints pending");
        assertTrue(pending.startsWith("Synaxis constraints: total=1 active=1 pending=0"), pending);
    }

    @Test
    void cleanupStaleTombstonesEndpointsWhoseBlockIsGone() {
        Start.Game game = Start.boot();
        game.run("setblock 5 64 5 synaxis:cimulink_constant");
        game.run("setblock 7 64 5 synaxis:cimulink_constant");
        game.tick();
        CommandSourceStack first = CommandSourceStack.forPlayer(game.player);
        assertEquals(0, exec(game, first, "synaxis cimulink cleanup_stale"));
        assertEquals(List.of(0, 0, 2, 0, 0, 0), List.of(first.getFeedback().get(0).message().getArgs()));

        // Moved away (as onto a body that is gone since): the endpoint keeps its saved record, but no block provides it.
        game.level.setBlock(new BlockPos(5, 64, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        CommandSourceStack second = CommandSourceStack.forPlayer(game.player);
        assertEquals(1, exec(game, second, "synaxis cimulink cleanup_stale"));
        assertEquals(List.of(1, 0, 1, 0, 0, 0), List.of(second.getFeedback().get(0).message().getArgs()));
        assertEquals(0, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis cimulink cleanup_stale"));
    }

    @Test
    void constraintAuditFindsAndPruneRemovesRecordsOfMissingBodies() {
        Start.Game game = Start.boot();
        BodyId gone = new BodyId(game.level.dimension(), UUID.randomUUID());
        ConstraintKey key = new ConstraintKey(WorldBlockPos.of(game.level, new BlockPos(9, 64, 9)), Synaxis.id("test/stale"));
        SynaxisPhysics.constraints().replace(key, new FixedConstraintSpec(BodyId.ground(game.level.dimension()), gone,
                new Vector3d(), new Vector3d(), new Quaterniond()));

        CommandSourceStack audit = CommandSourceStack.forPlayer(game.player);
        assertEquals(1, exec(game, audit, "synaxis physics constraints audit_stale"));
        assertTrue(audit.getFeedback().stream().anyMatch(f -> f.message().getString().equals("  " + key)), game.run("synaxis physics constraints audit_stale"));
        assertEquals(1, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis physics constraints audit_stale"), "audit alone keeps the record");
        assertEquals(1, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis physics constraints prune_stale"));
        assertEquals(0, exec(game, CommandSourceStack.forPlayer(game.player), "synaxis physics constraints audit_stale"));
    }

    @Test
    void serverCommandsNeedPermissionLevelTwo() throws IOException {
        Start.Game game = Start.boot();
        script("shout", "print('ran')");
        for (String line : List.of("synaxis luajoint run shout", "synaxis luajoint anchors", "synaxis cimulink cleanup_stale",
                "synaxis physics constraints prune_stale")) {
            CommandSourceStack player = CommandSourceStack.forPlayer(game.player).withPermission(1);
            assertEquals(0, exec(game, player, line), line);
            assertEquals(1, player.getFeedback().size(), line);
            assertTrue(player.getFeedback().get(0).message().getString().startsWith("Unknown or incomplete command"), line);
        }
        CommandSourceStack op = CommandSourceStack.forPlayer(game.player).withPermission(2);
        assertEquals(1, exec(game, op, "synaxis luajoint run shout"));
        assertEquals("lua: ran", op.getFeedback().get(1).message().getString());
    }

    @Test
    void engageGizmoClientCommandOnlyStops() {
        Start.Game game = Start.boot();
        Commands client = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client.getDispatcher()));
        CommandSourceStack source = CommandSourceStack.forPlayer(game.player);
        assertEquals(1, client.performPrefixedCommand(source, "synaxis_engage_gizmo stop"));
        assertEquals(0, client.performPrefixedCommand(source, "synaxis_engage_gizmo start"));
        assertEquals(0, client.performPrefixedCommand(source, "synaxis_engage_gizmo"));
        assertEquals(List.of("message.synaxis.commands.engage_gizmo.stop_requested",
                "! message.synaxis.commands.engage_gizmo.legacy_disabled", "! message.synaxis.commands.engage_gizmo.legacy_disabled"),
                source.getFeedback().stream().map(f -> (f.success() ? "" : "! ") + f.message().getString()).toList());
    }
}
