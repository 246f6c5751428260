package example.start;

import java.io.IOException;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Each test starts on a fresh world: the game an earlier test booted is stopped, then the game folder's saves are deleted. */
public final class FreshWorld implements BeforeEachCallback {
    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        Start.stop();
        DataRun.clear(FMLPaths.GAMEDIR.get().resolve("saves"));
    }
}
