// Stand-in for NeoForge's net.neoforged.neoforge.common.IOUtilities: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * File helpers: one background thread for writes, and compressed NBT writing.
 */
public final class IOUtilities {
    private static final ExecutorService IO_WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NeoForge IO worker");
        thread.setDaemon(true);
        return thread;
    });

    private IOUtilities() {
    }

    /** Runs the task on the IO thread; tasks run one at a time in the order given. */
    public static CompletableFuture<Void> withIOWorker(Runnable task) {
        return CompletableFuture.runAsync(task, IO_WORKER);
    }

    /** Writes the tag gzip-compressed to the file. */
    public static void writeNbtCompressed(CompoundTag tag, Path path) throws IOException {
        NbtIo.writeCompressed(tag, path);
    }
}
