/*
 * Runs the data generation into a temporary folder and compares each produced file, by relative
 * path and text, with the committed generated resources; a second test boots a game and checks a
 * synaxis command's message as read from the lang.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data run writes the mod's generated resources, and the game reads its lang as text. */
class DataRunTest {
    /**
     * The basedir system property must be set, as Path.of throws on null; the committed folder is
     * resolved from it.
     */
    private static final Path COMMITTED = Path.of(System.getProperty("basedir"), "../mod/src/generated/resources");

    @Test
    void dataRunWritesExactlyTheCommittedGeneratedResources(@TempDir Path output) throws IOException {
        DataRun.run(output);
        assertEquals(files(COMMITTED), files(output), "regenerate with the README's data run command");
    }

    @Test
    void messagesReadAsTextFromTheShippedLang() {
        Start.Game game = Start.boot();
        game.run("setblock 0 64 0 synaxis:constraint_anchor");
        game.tick();
        assertEquals("Constraint anchors: 1\nground:anchor_0_64_0 at minecraft:overworld 0,64,0\n", game.run("synaxis luajoint anchors"));
    }

    private static Map<String, String> files(Path root) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes so the keys match between Windows and other systems.
                files.put(root.relativize(path).toString().replace('\\', '/'), Files.readString(path));
            }
        }
        return files;
    }
}
