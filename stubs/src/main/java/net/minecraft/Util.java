// Stand-in for Minecraft's net.minecraft.Util: a plain replacement written from this program's callers.
package net.minecraft;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1000000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    /** A function that computes each result once per argument. */
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> function) {
        Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (a, b) -> cache.computeIfAbsent(java.util.Arrays.asList(a, b), k -> function.apply(a, b));
    }

    /** Moves current aside to backup (if present), then moves replacement into current's place. */
    public static void safeReplaceFile(Path current, Path replacement, Path backup) {
        try {
            if (Files.exists(current)) {
                Files.move(current, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(replacement, current, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * This stub never returns SOLARIS, so a Solaris or SunOS system name falls through to UNKNOWN,
     * unlike Minecraft, which maps those names to SOLARIS.
     */
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    public static <T> T make(T object, java.util.function.Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }

    /** The operating system. Opening links is a no-op here. */
    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {
        }

        public void openUri(String uri) {
        }

        public void openFile(java.io.File file) {
        }
    }
}
