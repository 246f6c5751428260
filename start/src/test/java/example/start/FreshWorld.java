package example.start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Each test starts on a fresh world: the game an earlier test booted is stopped, then the game folder's saves are deleted. */
public final class FreshWorld implements BeforeEachCallback {
    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        Start.stop();
        Path saves = FMLPaths.GAMEDIR.get().resolve("saves");
        if (Files.exists(saves)) {
            try (Stream<Path> files = Files.walk(saves)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }
}
