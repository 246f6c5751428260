// Stand-in for FML's net.neoforged.fml.config.ModConfig: a plain replacement written from this program's callers.
package net.neoforged.fml.config;

/**
 * One config file of a mod: its kind, its layout and its file name.
 */
public final class ModConfig {
    public enum Type {
        /** Read at start on both sides. */
        COMMON,
        /** Read at start on the client only. */
        CLIENT,
        /** Read per world when a server starts. */
        SERVER,
        /** Read at start, before anything else. */
        STARTUP;

        /** The file-name suffix, e.g. "common". */
        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** Relative to the config folder (or the world's serverconfig folder for SERVER). */
    public String getFileName() {
        return fileName;
    }
}
