// Stand-in for Minecraft's net.minecraft.data.PackOutput: a plain replacement written from this program's callers.
package net.minecraft.data;

import java.nio.file.Path;

/** Where a data run writes its pack: assets/ and data/ go under the output folder. */
public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }
}
