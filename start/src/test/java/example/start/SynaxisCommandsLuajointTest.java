/*
 * Checks the /synaxis luajoint commands in a started game. Scripts are written as .lua files into
 * the game folder's lualinks directory, then checked, run or listed through commands, and the text
 * or feedback is compared. One test gives a constraint anchor a body alias through the same packet
 * the client sends. It then shows that a script naming those anchor addresses installs one native
 * constraint. The last test runs each server command at permission levels 1 and 2.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** /synaxis luajoint: scripts from the game folder's lualinks, checked and run in a started game; permission level 2. */
class SynaxisCommandsLuajointTest {
    /** Writes the game folder's lualinks/name.lua. */
    static void script(String name, String code) throws IOException {
        // The directory is created on each call, so a script can be written before any lualinks
        // folder exists.
        Path dir = FMLPaths.GAMEDIR.get().resolve("lualinks");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name + ".lua"), code);
    }

    /** The anchor addresses /synaxis luajoint anchors gave the source: each feedback line's argument, after the heading. */
    static List<Object> anchorAddresses(CommandSourceStack source) {
        // The first feedback line is a heading and is skipped. Each later line carries an anchor
        // address as its first message argument.
        return source.getFeedback().stream().skip(1).map(f -> f.message().getArgs()[0]).toList();
    }

    @Test
    void luajointCheckCompilesLualinksScriptsAndReportsTheirErrors() throws IOException {
        Start.Game game = Start.boot();
        // The script starts with a byte order mark, so the check must still compile it; its print
        // output comes back as "lua: hi" with a tab before 2.
        script("hello", "\uFEFFprint('hi', 2)");
        script("broken", "joint.fixed(");
        script("boom", "error('boom')");
        // A script that declares no joints still reports zero intents on both the script line and
        // the summary line.
        assertEquals("Lua joint script 'hello' checked 0 constraint intent(s).\nlua: hi\t2\nCompiled 0 constraint intent(s).\n",
                game.run("synaxis luajoint check hello"));
        String syntax = game.run("synaxis luajoint check broken");
        assertTrue(syntax.startsWith("! Lua joint script 'broken' failed.\n") && syntax.contains("broken\"]:1:"), syntax);
        String thrown = game.run("synaxis luajoint run boom");
        // A runtime error() is reported as "boom:1 boom", giving the script name, the line and the
        // message.
        assertTrue(thrown.startsWith("! Lua joint script 'boom' failed.\nboom:1 boom"), thrown);
        // A missing script names the full path that was tried under lualinks.
        assertEquals("! Lua joint script 'missing' failed.\nLua script not found: "
                + FMLPaths.GAMEDIR.get().resolve("lualinks/missing.lua") + "\n", game.run("synaxis luajoint check missing"));
        // A name with ".." is refused before any file is looked up.
        assertEquals("! Lua joint script 'a..b' failed.\nLua script name must not contain path separators.\n",
                game.run("synaxis luajoint check a..b"));
    }


    @Test
    void luajointRunJoinsAnchorsNamedThroughABlockCommandPayload() throws IOException {
        Start.Game game = Start.boot();
        game.run("setblock 0 64 0 synaxis:constraint_anchor");
        game.run("setblock 2 64 0 synaxis:constraint_anchor");
        // One tick lets the two new anchors register before they are addressed.
        game.tick();
        // The anchor UI's alias field, sent as the client sends it; the server checks the player is within 8 blocks.
        game.player.setPos(1, 64, 1);
        // The player is moved within the 8-block range first, or the alias packet would not be
        // accepted.
        SynaxisPackets.sendCommand(new BlockPos(0, 64, 0), ConstraintAnchorBlockEntity.SET_BODY_ALIAS, "arm", game.level.registryAccess());

        CommandSourceStack op = CommandSourceStack.forPlayer(game.player);
        // The command's result is the count of anchors listed, here the two placed ones.
        assertEquals(2, SynaxisCommandsTest.exec(game, op, "synaxis luajoint anchors"));
        List<Object> addresses = anchorAddresses(op);
        // Each address is the alias, then "anchor_" and the block's x_y_z, so both anchors share
        // the prefix "arm".
        assertTrue(addresses.containsAll(List.of("arm:anchor_0_64_0", "arm:anchor_2_64_0")), addresses.toString());

        // Frame b is offset by p = {0, 1, 0} from its anchor.
        String frames = "local a = frame('arm:anchor_0_64_0')\nlocal b = frame('arm:anchor_2_64_0', {p = {0, 1, 0}})\n";
        script("arm", frames + "joint.fixed('Arm A', a, b, {contacts = false})");
        // 'Arm A' and 'arm_a' collide, so names are normalised to the same constraint key before
        // the duplicate check.
        script("twice", frames + "joint.fixed('Arm A', a, b)\njoint.hinge('arm_a', a, b)");
        script("nowhere", "joint.fixed('x', frame('arm:nope'), frame('arm:anchor_0_64_0'))");
        assertEquals("! Lua joint script 'twice' failed.\nDuplicate constraint key for 'arm_a'\n", game.run("synaxis luajoint check twice"));
        // An address with no matching anchor fails the run, so nothing is installed.
        assertEquals("! Lua joint script 'nowhere' failed.\nUnknown anchor arm:nope\n", game.run("synaxis luajoint run nowhere"));
        assertEquals("Lua joint script 'arm' installed 1 constraint(s).\nInstalled 1 constraint intent(s).\n",
                game.run("synaxis luajoint run arm"));
        String pending = game.run("synaxis physics constraints pending");
        // The one installed intent is active at once, with none left pending.
        assertTrue(pending.startsWith("Synaxis constraints: total=1 active=1 pending=0"), pending);
        List<PhysicsConstraintHandle> constraints = SynaxisGameTest.nativeConstraints(game);
        assertEquals(1, constraints.size());
        // The {contacts = false} option in the arm script reaches the native constraint.
        assertFalse(constraints.get(0).contactsEnabled(), "the script asked for no contacts");
    }

    @Test
    void serverCommandsNeedPermissionLevelTwo() throws IOException {
        Start.Game game = Start.boot();
        script("shout", "print('ran')");
        // Each of these is a server command that needs level 2.
        for (String line : List.of("synaxis luajoint run shout", "synaxis luajoint anchors", "synaxis cimulink cleanup_stale",
                "synaxis physics constraints prune_stale")) {
            // A fresh source is made per line, so its feedback holds only that command's output.
            CommandSourceStack player = CommandSourceStack.forPlayer(game.player).withPermission(1);
            assertEquals(0, SynaxisCommandsTest.exec(game, player, line), line);
            assertEquals(1, player.getFeedback().size(), line);
            // At level 1 the command tree hides these commands, so they fail as unknown rather
            // than as forbidden.
            assertTrue(player.getFeedback().get(0).message().getString().startsWith("Unknown or incomplete command"), line);
        }
        CommandSourceStack op = CommandSourceStack.forPlayer(game.player).withPermission(2);
        assertEquals(1, SynaxisCommandsTest.exec(game, op, "synaxis luajoint run shout"));
        assertEquals("lua: ran", op.getFeedback().get(1).message().getString());
    }
}
