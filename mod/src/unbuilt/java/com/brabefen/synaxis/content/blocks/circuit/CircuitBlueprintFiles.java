/*
 * Stores circuit blueprints as SNBT text files under a root folder, by default blueprints inside
 * the game directory. list gives a flat, sorted view of the root, and tree walks subfolders into
 * Node objects for a tree widget. save sanitizes the requested name before writing, and load
 * parses a file back into a CircuitBlueprint. Entry ties a display name to a path relative to the
 * root, and path resolves it while keeping it inside the root.
 */
package com.brabefen.synaxis.content.blocks.circuit;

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

final class CircuitBlueprintFiles {
    static final String EXTENSION = ".circuit.snbt";
    private static final String DEFAULT_NAME = "circuit";
    private static final int MAX_NAME_LENGTH = 64;

    private final Path root;

    CircuitBlueprintFiles(Path root) {
        this.root = root;
    }

    static CircuitBlueprintFiles local() {
        // The root is <game dir>/synaxis/cimulink/blueprints.
        return new CircuitBlueprintFiles(FMLPaths.GAMEDIR.get()
                .resolve("synaxis")
                .resolve("cimulink")
                .resolve("blueprints"));
    }

    List<Entry> list() {
        try {
            // Creating the folder first means a fresh install lists nothing instead of failing.
            ensureDirectory();
            try (Stream<Path> stream = Files.list(root)) {
                // Only the root is scanned, not subfolders, and entries sort case-insensitively by
                // name.
                return stream
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(EXTENSION))
                        .map(path -> Entry.relative(path.getFileName()))
                        .sorted(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER))
                        .toList();
            }
        } catch (IOException exception) {
            // Any I/O failure shows as an empty list rather than an error.
            return List.of();
        }
    }

    Node tree() {
        try {
            ensureDirectory();
            // The root node is labelled "blueprints" at depth 0, and its children sit at depth 1.
            return scan(root, null, "blueprints", 0);
        } catch (IOException exception) {
            return Node.emptyRoot();
        }
    }

    Entry save(String requestedName, CircuitBlueprint blueprint) throws IOException {
        ensureDirectory();
        // The name is sanitized, so the file always lands directly in the root, and an existing
        // file of that name is overwritten.
        Entry entry = new Entry(sanitizeName(requestedName));
        // A null blueprint is saved as an empty one, written as the tag's SNBT text in UTF-8.
        Files.writeString(path(entry), (blueprint == null ? CircuitBlueprint.empty() : blueprint).toTag().toString(), StandardCharsets.UTF_8);
        return entry;
    }

    Optional<CircuitBlueprint> load(Entry entry) throws IOException, CommandSyntaxException {
        if (entry == null) {
            return Optional.empty();
        }
        Path path = path(entry);
        // A missing file gives an empty result, while read and parse errors are thrown to the
        // caller.
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        CompoundTag tag = TagParser.parseTag(Files.readString(path, StandardCharsets.UTF_8));
        return Optional.of(CircuitBlueprint.fromTag(tag));
    }

    private Path path(Entry entry) {
        // After normalization, a file name that would leave the root, e.g. "../x.circuit.snbt", is
        // redirected to circuit.circuit.snbt in the root.
        Path resolved = root.resolve(entry.fileName()).normalize();
        Path normalizedRoot = root.normalize();
        if (!resolved.startsWith(normalizedRoot)) {
            return normalizedRoot.resolve(DEFAULT_NAME + EXTENSION);
        }
        return resolved;
    }

    private void ensureDirectory() throws IOException {
        Files.createDirectories(root);
    }

    private Node scan(Path directory, Node parent, String label, int dimension) throws IOException {
        List<Node> children = new ArrayList<>();
        try (Stream<Path> stream = Files.list(directory)) {
            // Folders come before files, and each group sorts case-insensitively by file name.
            List<Path> paths = stream
                    .filter(candidate -> Files.isDirectory(candidate) || candidate.getFileName().toString().endsWith(CircuitBlueprintFiles.EXTENSION))
                    .sorted(Comparator.comparing((Path item) -> !Files.isDirectory(item))
                            .thenComparing(item -> item.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // The folder is built before its children are scanned so each child can point to it;
            // the children list is shared and filled in afterwards.
            Node folder = new Node(parent, dimension, label, null, children);
            for (Path path : paths) {
                if (Files.isDirectory(path)) {
                    children.add(scan(path, folder, path.getFileName().toString(), dimension + 1));
                    continue;
                }
                if (Files.isRegularFile(path)) {
                    // Entries are relative to the root, so a nested file keeps its subfolder in
                    // the file name, e.g. "sub/x.circuit.snbt".
                    Path relative = root.relativize(path);
                    children.add(new Node(
                            folder,
                            dimension + 1,
                            stem(path.getFileName().toString()),
                            Entry.relative(relative),
                            List.of()
                    ));
                }
            }
            return folder;
        }
    }

    private static String stem(String fileName) {
        return fileName.endsWith(EXTENSION)
                ? fileName.substring(0, fileName.length() - EXTENSION.length())
                : fileName;
    }

    static String sanitizeName(String value) {
        // Null or blank input becomes "circuit", and the blueprint extension is stripped if
        // present.
        String source = value == null || value.isBlank() ? DEFAULT_NAME : value.trim();
        if (source.endsWith(EXTENSION)) {
            source = stem(source);
        }
        // Trace: " My Circuit!" trims to "My Circuit!", lowers to "my circuit!", maps disallowed
        // runs to "my_circuit_", then loses the trailing "_" to give "my_circuit". Slashes become
        // underscores, so a saved name never makes subfolders.
        String sanitized = source.toLowerCase(Locale.ROOT)
                .replace('\\', '_')
                .replace('/', '_')
                .replaceAll("[^a-z0-9_.-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[._-]+", "")
                .replaceAll("[._-]+$", "");
        if (sanitized.isBlank()) {
            sanitized = DEFAULT_NAME;
        }
        // The limit applies after cleanup, so the result is at most 64 characters.
        if (sanitized.length() > MAX_NAME_LENGTH) {
            sanitized = sanitized.substring(0, MAX_NAME_LENGTH);
        }
        return sanitized;
    }

    static final class Node implements ITreeNode<String, Entry> {
        private final Node parent;
        private final int dimension;
        private final String label;
        private final Entry entry;
        private final List<Node> children;

        private Node(Node parent, int dimension, String label, Entry entry, List<Node> children) {
            this.parent = parent;
            this.dimension = dimension;
            // A blank label becomes "circuit", and folders carry a null entry, which is how
            // isBlueprint tells them apart.
            this.label = label == null || label.isBlank() ? "circuit" : label;
            this.entry = entry;
            this.children = children == null ? List.of() : children;
        }

        static Node emptyRoot() {
            return new Node(null, 0, "blueprints", null, List.of());
        }

        String label() {
            return label;
        }

        boolean isBlueprint() {
            return entry != null;
        }

        Entry entry() {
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

    static final class Entry {
        private final String name;
        private final String fileName;

        Entry(String name) {
            // The display name is the sanitized name, and the file name is that same name plus the
            // extension.
            this(CircuitBlueprintFiles.sanitizeName(name), CircuitBlueprintFiles.sanitizeName(name) + EXTENSION);
        }

        private Entry(String name, String fileName) {
            this.name = name == null || name.isBlank() ? DEFAULT_NAME : name;
            // Backslashes become forward slashes so relative paths from any OS compare equal.
            this.fileName = fileName == null || fileName.isBlank() ? this.name + EXTENSION : fileName.replace('\\', '/');
        }

        static Entry relative(Path relativeFile) {
            String fileName = relativeFile.toString().replace('\\', '/');
            return new Entry(CircuitBlueprintFiles.stem(relativeFile.getFileName().toString()), fileName);
        }

        String label() {
            return name;
        }

        String fileName() {
            return fileName;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Entry entry)) {
                return false;
            }
            // Two entries are equal when their file names match, whatever their labels.
            return Objects.equals(fileName, entry.fileName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName);
        }

        @Override
        public String toString() {
            return label();
        }
    }
}
