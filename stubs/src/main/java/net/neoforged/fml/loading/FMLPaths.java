// Stand-in for FML's net.neoforged.fml.loading.FMLPaths: a plain replacement written from this program's callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Folders of the game. The game folder is the system property "fml.gameDir" when set, otherwise
 * the working directory; the others lie inside it.
 */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    /** The system property that names the game folder. */
    public static final String GAME_DIR_PROPERTY = "fml.gameDir";

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        String configured = System.getProperty(GAME_DIR_PROPERTY);
        Path gameDir = (configured == null || configured.isBlank())
                ? Paths.get(System.getProperty("user.dir"))
                : Paths.get(configured);
        gameDir = gameDir.toAbsolutePath().normalize();
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
