/*
 * Boots the game and checks that both mods are loaded, that the registry listing has a synaxis
 * block, a c6c item and the synaxis command, and that vanilla commands and a synaxis command run
 * through game.run.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void bootsBothModsAndRunsCommands() {
        Start.Game game = Start.boot();
        assertTrue(ModList.get().isLoaded("synaxis") && ModList.get().isLoaded("c6c"), "both mods constructed");
        // registered() is searched for one line per entry, kind then id, so each check includes
        // the newline.
        String registered = game.registered();
        assertTrue(registered.contains("block synaxis:camera\n"), registered);
        assertTrue(registered.contains("item c6c:recall_potion\n"), registered);
        assertTrue(registered.contains("command synaxis\n"), registered);

        assertTrue(game.run("setblock 0 64 0 synaxis:camera").startsWith("Changed the block at 0, 64, 0"));
        assertTrue(game.run("data get block 0 64 0").startsWith("0, 64, 0 has the following block data: {"));
        assertTrue(game.run("tick 5").startsWith("Ticked 5 times"));
        String anchors = game.run("synaxis luajoint anchors");
        assertTrue(!anchors.isEmpty() && !anchors.startsWith("! "), anchors);
    }
}
