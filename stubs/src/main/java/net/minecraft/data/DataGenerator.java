// Stand-in for Minecraft's net.minecraft.data.DataGenerator: a plain replacement written from this program's callers.
package net.minecraft.data;

import java.nio.file.Path;

/** The generator of one data run; the providers write into its pack output. */
public class DataGenerator {
    private final PackOutput packOutput;

    public DataGenerator(Path rootOutputFolder) {
        this.packOutput = new PackOutput(rootOutputFolder);
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }
}
