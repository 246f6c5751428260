/*
 * Holds the immutable layout of a circuit graph: a position, grid size and text summary per node,
 * plus waypoint lists keyed by a link string. The canonical constructor copies every map into an
 * unmodifiable one and drops null or blank entries where the helpers filter them. toTag writes
 * four lists of compound entries, and fromTag reads them back, treating missing lists as empty.
 * Because Map.copyOf is used, iteration order, and so the entry order in toTag, is not kept.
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
        Map<NodeId, GraphLayout.Position> nodePositions,
        Map<NodeId, GraphLayout.Size> nodeSizes,
        Map<String, List<GraphLayout.Position>> linkWaypoints,
        Map<NodeId, String> nodeSummaries
) {
    /**
     * NBT field names shared by the record and its nested Position and Size records.
     */
    private static final String KEY_NODES = "nodes";
    private static final String KEY_SIZES = "sizes";
    private static final String KEY_LINKS = "links";
    private static final String KEY_SUMMARIES = "summaries";
    private static final String KEY_ID = "id";
    private static final String KEY_KEY = "key";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_POINTS = "points";

    public GraphLayout {
        // Node positions are copied with Map.copyOf, which throws on a null key or value. The
        // other three maps are filtered by helpers instead.
        nodePositions = nodePositions == null ? Map.of() : Map.copyOf(nodePositions);
        nodeSizes = copySizes(nodeSizes);
        linkWaypoints = copyWaypoints(linkWaypoints);
        nodeSummaries = copySummaries(nodeSummaries);
    }

    /**
     * Older shapes without summaries or sizes pass empty maps for the missing parts.
     */
    public GraphLayout(Map<NodeId, Position> nodePositions, Map<NodeId, Size> nodeSizes, Map<String, List<Position>> linkWaypoints) {
        this(nodePositions, nodeSizes, linkWaypoints, Map.of());
    }

    public GraphLayout(Map<NodeId, Position> nodePositions, Map<String, List<Position>> linkWaypoints) {
        this(nodePositions, Map.of(), linkWaypoints, Map.of());
    }

    public static GraphLayout empty() {
        return new GraphLayout(Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * All four lists are always written, even when empty. A node n1 at (2.5, 4) becomes the list
     * entry {x:2.5, y:4.0, id:"n1"}, and a link entry holds its key plus a "points" list of x/y
     * compounds.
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

        ListTag summaries = new ListTag();
        nodeSummaries.forEach((nodeId, summary) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString(KEY_ID, nodeId.value());
            entry.putString(KEY_SUMMARY, summary);
            summaries.add(entry);
        });
        tag.put(KEY_SUMMARIES, summaries);
        return tag;
    }

    /**
     * A null or empty tag yields the empty layout. getList returns an empty list for a missing key
     * or a different element type, so absent sections read as empty. A duplicate id or link key
     * keeps the later entry.
     */
    public static GraphLayout fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return empty();
        }
        Map<NodeId, Position> nodePositions = new LinkedHashMap<>();
        for (Tag nodeTag : tag.getList(KEY_NODES, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) nodeTag;
            // A missing id reads as an empty string through getString.
            nodePositions.put(new NodeId(entry.getString(KEY_ID)), Position.fromTag(entry));
        }

        Map<NodeId, Size> nodeSizes = new LinkedHashMap<>();
        for (Tag sizeTag : tag.getList(KEY_SIZES, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) sizeTag;
            nodeSizes.put(new NodeId(entry.getString(KEY_ID)), Size.fromTag(entry));
        }

        Map<String, List<Position>> links = new LinkedHashMap<>();
        for (Tag linkTag : tag.getList(KEY_LINKS, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) linkTag;
            List<Position> points = new ArrayList<>();
            for (Tag pointTag : entry.getList(KEY_POINTS, Tag.TAG_COMPOUND)) {
                points.add(Position.fromTag((CompoundTag) pointTag));
            }
            links.put(entry.getString(KEY_KEY), points);
        }

        Map<NodeId, String> summaries = new LinkedHashMap<>();
        for (Tag summaryTag : tag.getList(KEY_SUMMARIES, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) summaryTag;
            String summary = entry.getString(KEY_SUMMARY);
            // Blank summaries are skipped, matching the rule in copySummaries.
            if (!summary.isBlank()) {
                summaries.put(new NodeId(entry.getString(KEY_ID)), summary);
            }
        }

        return new GraphLayout(nodePositions, nodeSizes, links, summaries);
    }

    /**
     * Drops entries whose id or size is null before making the unmodifiable copy.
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
     * Keeps only entries with a non-null id and a non-blank summary, so an empty summary is the
     * same as none.
     */
    private static Map<NodeId, String> copySummaries(Map<NodeId, String> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<NodeId, String> copy = new LinkedHashMap<>();
        source.forEach((nodeId, summary) -> {
            if (nodeId != null && summary != null && !summary.isBlank()) {
                copy.put(nodeId, summary);
            }
        });
        return Map.copyOf(copy);
    }

    /**
     * Drops null or blank link keys and turns a null point list into an empty one. List.copyOf
     * still throws on a null point inside a list.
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
     * Free coordinates in the graph view. fromTag reads missing x or y as 0.0.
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
     * Node size in grid cells, clamped to at least one each way. Size(0, -3) becomes 1x1, and a
     * tag missing both keys reads 0 and also ends up 1x1.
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
