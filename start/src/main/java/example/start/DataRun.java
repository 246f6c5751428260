package example.start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.data.DataGenerator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * The data run: does NeoForge's part of a data run for the two mods. It builds them as the start
 * does (client side, so client assets are asked for too) and fires the registry events, then posts
 * GatherDataEvent on the synaxis and c6c buses with a DataGenerator whose pack output is the folder
 * given by {@code --output}; their providers write en_us.json, blockstates, item models and tags
 * there. What an earlier run wrote under assets/ and data/ is removed first, so the folder holds
 * exactly this run's output.
 */
public final class DataRun {
    private DataRun() {
    }

    public static void main(String[] args) throws IOException {
        Path output = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--output")) {
                output = Path.of(args[i + 1]);
            }
        }
        if (output == null) {
            System.err.println("Usage: example.start.DataRun --output <folder>");
            System.exit(2);
        }
        run(output);
        System.out.println("Data written to " + output.toAbsolutePath().normalize());
        System.exit(0);
    }

    /** Runs the mods' data providers with the pack output at output. */
    public static void run(Path output) throws IOException {
        clear(output.resolve("assets"));
        clear(output.resolve("data"));
        FMLEnvironment.dist = Dist.CLIENT;
        ModLoader.constructMods(Start.MOD_CLASSES);
        ModLoader.runRegistration();
        DataGenerator generator = new DataGenerator(output);
        for (ModContainer container : ModLoader.containers()) {
            if (Start.NAMESPACES.contains(container.getModId())) {
                container.getEventBus().post(new GatherDataEvent(generator, true, true));
            }
        }
    }

    /** Deletes the folder and all it holds, when it is there. */
    static void clear(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
