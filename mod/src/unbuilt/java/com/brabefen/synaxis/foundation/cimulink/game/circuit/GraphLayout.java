/*
 * Stores the editor placement of a circuit graph: a position for each node, an optional grid size
 * for each node, and waypoint lists keyed by link strings. It saves these to NBT and loads them
 * back. The compact constructor copies all three maps into immutable ones, so every instance is
 * immutable whichever constructor built it. Sizes with null keys or values are dropped, and so are
 * waypoints with null or blank keys. toTag writes three lists of compounds that carry their own
 * ids, and fromTag rebuilds the maps from those lists.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record GraphLayout(
        Map<NodeId, Position> nodePositions,
        Map<NodeId, Size> nodeSizes,
        Map<String, List<Position>> linkWaypoints
) {
    /**
     * These keys are the saved format. A renamed key reads back as a missing list, which getList
     * returns as empty, so that part of an old save loads as empty.
     */
    private static final String KEY_NODES = "nodes";
    private static final String KEY_SIZES = "sizes";
    private static final String KEY_LINKS = "links";
    private static final String KEY_ID = "id";
    private static final String KEY_KEY = "key";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_POINTS = "points";

    public GraphLayout {
        // Map.copyOf throws on a null key or value, so positions, unlike sizes, must contain no
        // nulls.
        nodePositions = nodePositions == null ? Map.of() : Map.copyOf(nodePositions);
        nodeSizes = copySizes(nodeSizes);
        linkWaypoints = copyWaypoints(linkWaypoints);
    }

    /**
     * Layouts built this way have no node sizes.
     */
    public GraphLayout(Map<NodeId, Position> nodePositions, Map<String, List<Position>> linkWaypoints) {
        this(nodePositions, Map.of(), linkWaypoints);
    }

    public static GraphLayout empty() {
        return new GraphLayout(Map.of(), Map.of(), Map.of());
    }

    /**
     * The maps come from Map.copyOf, whose iteration order is unspecified, so list order in the
     * tag can vary; each entry carries its own id or key.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag nodes = new ListTag();
        nodePositions.forEach((nodeId, position) -> {
            CompoundTag entry = position.toTag();
            entry.putString(KEY_ID, nodeId.value());
            nodes.add(entry);
        });
        tag.put(KEY_NODES, nodes);

        ListTag sizes = new ListTag();
        nodeSizes.forEach((nodeId, size) -> {
            CompoundTag entry = size.toTag();
            entry.putString(KEY_ID, nodeId.value());
            sizes.add(entry);
        });
        tag.put(KEY_SIZES, sizes);

        ListTag links = new ListTag();
        linkWaypoints.forEach((key, points) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString(KEY_KEY, key);
            ListTag pointTags = new ListTag();
            points.forEach(point -> pointTags.add(point.toTag()));
            entry.put(KEY_POINTS, pointTags);
            links.add(entry);
        });
        tag.put(KEY_LINKS, links);
        return tag;
    }

    /**
     * A null or empty tag gives the empty layout. When ids repeat, the later entry wins.
     */
    public static GraphLayout fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return empty();
        }
        Map<NodeId, Position> nodes = new LinkedHashMap<>();
        // getList with TAG_COMPOUND returns an empty list if the stored list holds another element
        // type, so the casts only see compounds.
        for (Tag nodeTag : tag.getList(KEY_NODES, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) nodeTag;
            nodes.put(new NodeId(entry.getString(KEY_ID)), Position.fromTag(entry));
        }
        Map<NodeId, Size> sizes = new LinkedHashMap<>();
        for (Tag sizeTag : tag.getList(KEY_SIZES, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) sizeTag;
            sizes.put(new NodeId(entry.getString(KEY_ID)), Size.fromTag(entry));
        }

        Map<String, List<Position>> links = new LinkedHashMap<>();
        for (Tag linkTag : tag.getList(KEY_LINKS, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) linkTag;
            List<Position> points = new ArrayList<>();
            for (Tag pointTag : entry.getList(KEY_POINTS, Tag.TAG_COMPOUND)) {
                points.add(Position.fromTag((CompoundTag) pointTag));
            }
            // A blank key read here is dropped again by copyWaypoints in the constructor.
            links.put(entry.getString(KEY_KEY), points);
        }
        return new GraphLayout(nodes, sizes, links);
    }

    /**
     * Skips entries whose node id or size is null.
     */
    private static Map<NodeId, Size> copySizes(Map<NodeId, Size> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<NodeId, Size> copy = new LinkedHashMap<>();
        source.forEach((nodeId, size) -> {
            if (nodeId != null && size != null) {
                copy.put(nodeId, size);
            }
        });
        return Map.copyOf(copy);
    }

    /**
     * Blank keys are dropped and a null point list becomes empty. List.copyOf still throws if a
     * list contains a null point.
     */
    private static Map<String, List<Position>> copyWaypoints(Map<String, List<Position>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, List<Position>> copy = new LinkedHashMap<>();
        source.forEach((key, points) -> {
            if (key != null && !key.isBlank()) {
                copy.put(key, points == null ? List.of() : List.copyOf(points));
            }
        });
        return Map.copyOf(copy);
    }

    /**
     * Missing x or y fields read back as 0.0.
     */
    public record Position(double x, double y) {
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble(KEY_X, x);
            tag.putDouble(KEY_Y, y);
            return tag;
        }

        static Position fromTag(CompoundTag tag) {
            return new Position(tag.getDouble(KEY_X), tag.getDouble(KEY_Y));
        }
    }

    /**
     * Each dimension is clamped to at least 1, so Size(0, 3) becomes 1×3. A tag missing both
     * fields reads as 0 and 0, which becomes 1×1.
     */
    public record Size(int columns, int rows) {
        public Size {
            columns = Math.max(1, columns);
            rows = Math.max(1, rows);
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putInt(KEY_COLUMNS, columns);
            tag.putInt(KEY_ROWS, rows);
            return tag;
        }

        static Size fromTag(CompoundTag tag) {
            return new Size(tag.getInt(KEY_COLUMNS), tag.getInt(KEY_ROWS));
        }
    }
}
