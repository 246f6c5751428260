/*
 * Holds the set of Controller Wire connections that are saved in a blueprint and converts it to
 * and from NBT. The compact constructor normalises the list, so every instance is duplicate-free,
 * has no nulls and is unmodifiable, whether it comes from capture code or from fromTag. toTag
 * writes a versioned compound with one sub-tag per connection. fromTag rejects other versions and
 * skips entries that are incomplete or invalid, and returns empty when nothing usable remains.
 */
package com.brabefen.synaxis.compat.sableblueprint.controllerwire;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public record ControllerWireBlueprintManifest(List<Entry> connections) {
    /**
     * Shared with the event class as its registration id.
     */
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/controller_wire");

    /**
     * fromTag accepts only this exact value, so a bumped version makes older data load as empty.
     */
    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String CONNECTIONS_TAG = "connections";
    private static final String SOURCE_REF_TAG = "source_ref";
    private static final String SINK_REF_TAG = "sink_ref";
    private static final String CHANNEL_TAG = "channel";
    private static final String DIRECTION_TAG = "direction";

    /**
     * Both fromTag and outside callers pass through here, so the no-duplicate rule holds for every
     * manifest.
     */
    public ControllerWireBlueprintManifest {
        connections = normalize(connections);
    }

    public boolean isEmpty() {
        return connections.isEmpty();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VERSION_TAG, VERSION);

        ListTag connectionTags = new ListTag();
        for (Entry connection : connections) {
            CompoundTag connectionTag = new CompoundTag();
            connectionTag.put(SOURCE_REF_TAG, connection.sourceRef().toTag());
            connectionTag.put(SINK_REF_TAG, connection.sinkRef().toTag());
            connectionTag.putString(CHANNEL_TAG, connection.channel());
            // Direction is stored by its lowercase name and read back with Direction.byName.
            connectionTag.putString(DIRECTION_TAG, connection.direction().getName());
            connectionTags.add(connectionTag);
        }
        tag.put(CONNECTIONS_TAG, connectionTags);
        return tag;
    }

    public static Optional<ControllerWireBlueprintManifest> fromTag(CompoundTag tag) {
        // getInt returns 0 for a missing key, so a tag without a version is treated like a wrong
        // version and rejected.
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return Optional.empty();
        }

        List<Entry> connections = new ArrayList<>();
        // Only compound elements are read; a list of any other type comes back empty.
        ListTag connectionTags = tag.getList(CONNECTIONS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < connectionTags.size(); i++) {
            CompoundTag connectionTag = connectionTags.getCompound(i);
            // Type checks come first so that reading a field of the wrong type cannot silently
            // supply a default value.
            if (!connectionTag.contains(SOURCE_REF_TAG, Tag.TAG_COMPOUND)
                    || !connectionTag.contains(SINK_REF_TAG, Tag.TAG_COMPOUND)
                    || !connectionTag.contains(CHANNEL_TAG, Tag.TAG_STRING)
                    || !connectionTag.contains(DIRECTION_TAG, Tag.TAG_STRING)) {
                continue;
            }

            Optional<SynaxisBlueprintBlockRef> sourceRef = SynaxisBlueprintBlockRef.fromTag(
                    connectionTag.getCompound(SOURCE_REF_TAG)
            );
            Optional<SynaxisBlueprintBlockRef> sinkRef = SynaxisBlueprintBlockRef.fromTag(
                    connectionTag.getCompound(SINK_REF_TAG)
            );
            // byName returns null for an unknown name, and such entries are skipped just below.
            Direction direction = Direction.byName(connectionTag.getString(DIRECTION_TAG));
            String channel = connectionTag.getString(CHANNEL_TAG);
            // These checks repeat the rules of the Entry constructor, so the catch below only
            // guards against future rules.
            if (sourceRef.isEmpty() || sinkRef.isEmpty() || direction == null || channel.isBlank()) {
                continue;
            }
            try {
                connections.add(new Entry(sourceRef.get(), sinkRef.get(), channel, direction));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }

        ControllerWireBlueprintManifest manifest = new ControllerWireBlueprintManifest(connections);
        // Returning empty when nothing parsed lets callers treat "all entries bad" the same as "no
        // data".
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Null or empty input becomes an immutable empty list.
     */
    private static List<Entry> normalize(List<Entry> connections) {
        if (connections == null || connections.isEmpty()) {
            return List.of();
        }

        // LinkedHashMap keeps first-seen order, so the serialised order matches capture order.
        Map<EntryKey, Entry> unique = new LinkedHashMap<>();
        for (Entry connection : connections) {
            if (connection == null) {
                continue;
            }
            // putIfAbsent keeps the first of any duplicates; two entries differing only in channel
            // stay separate.
            unique.putIfAbsent(EntryKey.from(connection), connection);
        }
        return List.copyOf(unique.values());
    }

    public record Entry(
            SynaxisBlueprintBlockRef sourceRef,
            SynaxisBlueprintBlockRef sinkRef,
            String channel,
            Direction direction
    ) {
        /**
         * Every field is required; a blank channel such as "  " throws just like null.
         */
        public Entry {
            if (sourceRef == null) {
                throw new IllegalArgumentException("Controller Wire blueprint entry requires a source block ref");
            }
            if (sinkRef == null) {
                throw new IllegalArgumentException("Controller Wire blueprint entry requires a sink block ref");
            }
            if (channel == null || channel.isBlank()) {
                throw new IllegalArgumentException("Controller Wire blueprint entry requires a channel");
            }
            if (direction == null) {
                throw new IllegalArgumentException("Controller Wire blueprint entry requires a direction");
            }
        }
    }

    private record EntryKey(
            SynaxisBlueprintBlockRef sourceRef,
            SynaxisBlueprintBlockRef sinkRef,
            String channel,
            Direction direction
    ) {
        private static EntryKey from(Entry entry) {
            return new EntryKey(entry.sourceRef(), entry.sinkRef(), entry.channel(), entry.direction());
        }
    }
}
