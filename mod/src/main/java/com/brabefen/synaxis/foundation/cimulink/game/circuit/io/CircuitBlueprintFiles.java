/*
 * Stores circuit blueprints as SNBT text files under one root directory, by default the game
 * directory's synaxis/cimulink/blueprints folder, and lists, saves and loads them. An Entry pairs
 * a display label with a slash-separated file name relative to the root, and every read or write
 * resolves that name through path(), which swaps in circuit.snbt at the root when the name would
 * lead outside it. list() returns only the blueprint files directly in the root, while tree()
 * walks subfolders recursively into Node objects for a tree view. The save methods create the root
 * directory first, then write the blueprint's tag as UTF-8 text, and load() parses that text back
 * with TagParser.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit.io;

import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.neoforged.fml.loading.FMLPaths;

public final class CircuitBlueprintFiles {
    public static final String EXTENSION = ".snbt";
    /**
     * This suffix also ends with EXTENSION, so isBlueprintFile accepts legacy files too; stem and
     * saveFileName test it first so that "a.circuit.snbt" yields "a" rather than "a.circuit".
     */
    private static final String LEGACY_EXTENSION = ".circuit.snbt";
    private static final String DEFAULT_NAME = "circuit";
    private static final int MAX_NAME_LENGTH = 64;
    private final Path root;

    public CircuitBlueprintFiles(Path root) {
        this.root = root;
    }

    public static CircuitBlueprintFiles local() {
        return new CircuitBlueprintFiles(localRoot());
    }

    public static Path localRoot() {
        return FMLPaths.GAMEDIR.get().resolve("synaxis").resolve("cimulink").resolve("blueprints");
    }

    /**
     * Any IOException, including failure to create the root, gives an empty list instead of an
     * error; files in subfolders are not included, and results are ordered case-insensitively by
     * label.
     */
    public List<Entry> list() {
        try {
            ensureDirectory();
            try (Stream<Path> stream = Files.list(root)) {
                return stream
                        .filter(Files::isRegularFile)
                        .filter(CircuitBlueprintFiles::isBlueprintFile)
                        .map(path -> Entry.relative(root.relativize(path)))
                        .sorted(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER))
                        .toList();
            }
        } catch (IOException exception) {
            return List.of();
        }
    }

    /**
     * The root node is labelled "blueprints" at dimension 0; an I/O failure anywhere in the scan
     * discards the whole tree and returns a childless root.
     */
    public Node tree() {
        try {
            ensureDirectory();
            return scan(root, null, "blueprints", 0);
        } catch (IOException exception) {
            return Node.emptyRoot();
        }
    }

    public Entry save(String requestedName, CircuitBlueprint blueprint) throws IOException {
        return save(requestedName, blueprint, false);
    }

    /**
     * Without avoidOverwrite, a file with the same sanitized name is replaced; for example "My
     * Circuit!" becomes my_circuit.snbt in the root.
     */
    public Entry save(String requestedName, CircuitBlueprint blueprint, boolean avoidOverwrite) throws IOException {
        ensureDirectory();
        Entry entry = avoidOverwrite ? nextAvailableEntry(requestedName) : new Entry(sanitizeName(requestedName));
        Files.writeString(path(entry), snbt(blueprint), StandardCharsets.UTF_8);
        return entry;
    }

    /**
     * The entry's relative path is kept, subfolders included, and only its extension is
     * normalized; since just the root is created, a subfolder named in the entry must already
     * exist or the write throws IOException. A null entry writes circuit.snbt.
     */
    public Entry save(Entry entry, CircuitBlueprint blueprint) throws IOException {
        ensureDirectory();
        Entry safe = entry == null ? new Entry(DEFAULT_NAME) : entry.forSave();
        Files.writeString(path(safe), snbt(blueprint), StandardCharsets.UTF_8);
        return safe;
    }

    /**
     * Returns empty for a null entry or a missing file; a read failure throws IOException and
     * malformed SNBT throws CommandSyntaxException from the parser.
     */
    public Optional<CircuitBlueprint> load(Entry entry) throws IOException, CommandSyntaxException {
        if (entry == null) {
            return Optional.empty();
        }
        Path path = path(entry);
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        CompoundTag tag = TagParser.parseTag(Files.readString(path, StandardCharsets.UTF_8));
        return Optional.of(CircuitBlueprint.fromTag(tag));
    }

    /**
     * Tries the base name, then base_2 up to base_9999, then a millisecond timestamp suffix; for
     * example, if pump.snbt and pump_2.snbt exist, the result is pump_3. Checking and then writing
     * are separate steps, so a file created between them is overwritten.
     */
    private Entry nextAvailableEntry(String requestedName) {
        String base = sanitizeName(requestedName);
        Entry entry = new Entry(base);
        if (!Files.exists(path(entry))) {
            return entry;
        }
        for (int suffix = 2; suffix < 10_000; suffix++) {
            Entry candidate = new Entry(base + "_" + suffix);
            if (!Files.exists(path(candidate))) {
                return candidate;
            }
        }
        return new Entry(base + "_" + System.currentTimeMillis());
    }

    private Path path(Entry entry) {
        Path resolved = root.resolve(entry.fileName()).normalize();
        Path normalizedRoot = root.normalize();
        // Keep every resolved file inside the blueprint root.
        if (!resolved.startsWith(normalizedRoot)) {
            // For example, a file name of ../x.snbt normalizes to a path outside the root, so the
            // read or write goes to circuit.snbt in the root instead.
            return normalizedRoot.resolve(DEFAULT_NAME + EXTENSION);
        }
        return resolved;
    }

    private void ensureDirectory() throws IOException {
        Files.createDirectories(root);
    }

    /**
     * Builds the folder node before recursing so that each child can point to it as parent; the
     * children list is filled after the Node is constructed, which works because Node keeps that
     * same list. Folders sort before files, then names compare case-insensitively, and each
     * blueprint leaf sits one dimension deeper than its folder.
     */
    private Node scan(Path directory, Node parent, String label, int dimension) throws IOException {
        List<Node> children = new ArrayList<>();
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> paths = stream
                    .filter(child -> Files.isDirectory(child) || isBlueprintFile(child))
                    .sorted(Comparator
                            .comparing((Path child) -> !Files.isDirectory(child))
                            .thenComparing(child -> child.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
            Node folder = new Node(parent, dimension, label, null, children);
            for (Path path : paths) {
                if (Files.isDirectory(path)) {
                    children.add(scan(path, folder, path.getFileName().toString(), dimension + 1));
                    continue;
                }
                // Non-directories that end in .snbt pass the filter above, so this check keeps
                // anything that is not a regular file out of the tree.
                if (Files.isRegularFile(path)) {
                    Path relative = root.relativize(path);
                    children.add(new Node(folder, dimension + 1, stem(path.getFileName().toString()), Entry.relative(relative), List.of()));
                }
            }
            return folder;
        }
    }

    public static String snbt(CircuitBlueprint blueprint) {
        // A null blueprint is written as an empty blueprint, so a save never writes an empty file.
        return (blueprint == null ? CircuitBlueprint.empty() : blueprint).toTag().toString();
    }

    /**
     * Removes the longer legacy suffix first: "a.circuit.snbt" gives "a", "b.snbt" gives "b", and
     * any other name is returned unchanged.
     */
    public static String stem(String fileName) {
        if (fileName.endsWith(LEGACY_EXTENSION)) {
            return fileName.substring(0, fileName.length() - LEGACY_EXTENSION.length());
        }
        return fileName.endsWith(EXTENSION) ? fileName.substring(0, fileName.length() - EXTENSION.length()) : fileName;
    }

    /**
     * Produces a flat, lower-case file stem: slashes become underscores, so a saved name can never
     * point into a subfolder. For example, "  My Circuit! " trims, lowercases to "my circuit!",
     * becomes "my_circuit_" and loses the trailing underscore to give "my_circuit"; a name like
     * ".." strips down to nothing and falls back to "circuit". Truncation to 64 characters happens
     * last.
     */
    public static String sanitizeName(String value) {
        String source = value == null || value.isBlank() ? DEFAULT_NAME : value.trim();
        source = stem(source);
        String sanitized = source
                .toLowerCase(Locale.ROOT)
                .replace('\\', '_')
                .replace('/', '_')
                .replaceAll("[^a-z0-9_.-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[._-]+", "")
                .replaceAll("[._-]+$", "");
        if (sanitized.isBlank()) {
            sanitized = DEFAULT_NAME;
        }
        if (sanitized.length() > MAX_NAME_LENGTH) {
            sanitized = sanitized.substring(0, MAX_NAME_LENGTH);
        }
        return sanitized;
    }

    private static boolean isBlueprintFile(Path path) {
        return path.getFileName().toString().endsWith(EXTENSION);
    }

    /**
     * A tree node whose key is its label and whose content is its Entry; folders have a null
     * entry, and dimension is the depth below the root, which is 0.
     */
    public static final class Node implements ITreeNode<String, Entry> {
        private final Node parent;
        private final int dimension;
        private final String label;
        private final Entry entry;
        private final List<Node> children;

        private Node(Node parent, int dimension, String label, Entry entry, List<Node> children) {
            this.parent = parent;
            this.dimension = dimension;
            this.label = label == null || label.isBlank() ? DEFAULT_NAME : label;
            this.entry = entry;
            // The list is stored as given, not copied, which scan relies on when it adds children
            // after construction.
            this.children = children == null ? List.of() : children;
        }

        public static Node emptyRoot() {
            return new Node(null, 0, "blueprints", null, List.of());
        }

        public String label() {
            return label;
        }

        public boolean isBlueprint() {
            return entry != null;
        }

        public Entry entry() {
            return entry;
        }

        public int getDimension() {
            return dimension;
        }

        @Override
        public String getKey() {
            return label;
        }

        @Override
        public Entry getContent() {
            return entry;
        }

        @Override
        public Node getParent() {
            return parent;
        }

        public List<Node> getChildren() {
            return children;
        }
    }

    /**
     * Identity is the relative file name alone, as equals and hashCode show; the label is only for
     * display. The public constructor always yields a flat file in the root, while relative()
     * keeps the folder path found on disk.
     */
    public static final class Entry {
        private final String name;
        private final String fileName;

        public Entry(String name) {
            this(sanitizeName(name), sanitizeName(name) + EXTENSION);
        }

        private Entry(String name, String fileName) {
            this.name = name == null || name.isBlank() ? DEFAULT_NAME : name;
            // Backslashes become forward slashes, so a path produced with Windows separators
            // equals the same entry built from a slash-separated name.
            this.fileName = fileName == null || fileName.isBlank() ? this.name + EXTENSION : fileName.replace('\\', '/');
        }

        /**
         * For example, the relative path sub\a.circuit.snbt gives the file name
         * "sub/a.circuit.snbt" and the label "a".
         */
        public static Entry relative(Path relativeFile) {
            String fileName = relativeFile.toString().replace('\\', '/');
            return new Entry(stem(relativeFile.getFileName().toString()), fileName);
        }

        /**
         * A legacy name is rewritten to the current suffix, so saving "sub/a.circuit.snbt" writes
         * "sub/a.snbt" and leaves the legacy file where it is.
         */
        private Entry forSave() {
            String normalizedFileName = saveFileName(fileName);
            return new Entry(stem(Path.of(normalizedFileName).getFileName().toString()), normalizedFileName);
        }

        /**
         * A blank name becomes circuit.snbt, a legacy suffix is replaced, and any other name
         * without .snbt gets it appended, so "x" becomes "x.snbt".
         */
        private static String saveFileName(String fileName) {
            String normalized = fileName == null || fileName.isBlank() ? DEFAULT_NAME + EXTENSION : fileName.replace('\\', '/');
            if (normalized.endsWith(LEGACY_EXTENSION)) {
                return normalized.substring(0, normalized.length() - LEGACY_EXTENSION.length()) + EXTENSION;
            }
            if (!normalized.endsWith(EXTENSION)) {
                return normalized + EXTENSION;
            }
            return normalized;
        }

        public String label() {
            return name;
        }

        public String fileName() {
            return fileName;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof Entry entry) {
                return Objects.equals(fileName, entry.fileName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName);
        }

        @Override
        public String toString() {
            // Prints the label, so two entries with the same stem in different folders print alike
            // while remaining unequal.
            return label();
        }
    }
}
