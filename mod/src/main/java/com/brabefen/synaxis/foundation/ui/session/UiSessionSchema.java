/*
 * Immutable ordered set of UI session types, each paired with the provider that computes its
 * value. Builder rejects duplicate type ids and returns the shared EMPTY instance when nothing was
 * added. The list keeps registration order for full snapshots, and the id-keyed map serves
 * lookups.
 */
package com.brabefen.synaxis.foundation.ui.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class UiSessionSchema {
    /**
     * Shared by empty() and by building with no sessions.
     */
    private static final UiSessionSchema EMPTY = new UiSessionSchema(List.of());

    private final List<Entry<?>> entries;
    private final Map<net.minecraft.resources.ResourceLocation, Entry<?>> entriesById;

    /**
     * Copies the list; map order follows registration order, and Builder has already rejected
     * duplicate ids.
     */
    private UiSessionSchema(List<Entry<?>> entries) {
        this.entries = List.copyOf(entries);
        Map<net.minecraft.resources.ResourceLocation, Entry<?>> byId = new LinkedHashMap<>();
        for (Entry<?> entry : entries) {
            byId.put(entry.type().id(), entry);
        }
        this.entriesById = Collections.unmodifiableMap(byId);
    }

    public static UiSessionSchema empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<Entry<?>> entries() {
        return entries;
    }

    public Optional<Entry<?>> entry(net.minecraft.resources.ResourceLocation id) {
        return Optional.ofNullable(entriesById.get(id));
    }

    /**
     * Looks up by id only and casts unchecked, so a different UiSessionType with the same id gets
     * the registered entry cast to its T.
     */
    public <T> Optional<Entry<T>> entry(UiSessionType<T> type) {
        return Optional.ofNullable(typed(entriesById.get(type.id())));
    }

    @SuppressWarnings("unchecked")
    private static <T> Entry<T> typed(Entry<?> entry) {
        return (Entry<T>) entry;
    }

    public record Entry<T>(UiSessionType<T> type, UiSessionSnapshotProvider<T> snapshotProvider) {
        public Entry {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(snapshotProvider, "snapshotProvider");
        }
    }

    public static final class Builder {
        private final Map<net.minecraft.resources.ResourceLocation, Entry<?>> entries = new LinkedHashMap<>();

        public <T> Builder session(UiSessionType<T> type, UiSessionSnapshotProvider<T> snapshotProvider) {
            Objects.requireNonNull(type, "type");
            // The Entry is built before the duplicate test, so a null provider throws even for a
            // repeated id; on a duplicate the first registration stays.
            if (this.entries.putIfAbsent(type.id(), new Entry<>(type, snapshotProvider)) != null) {
                throw new IllegalArgumentException("Duplicate UI session type " + type.id());
            }
            return this;
        }

        /**
         * Copies the values, so later session calls on this builder don't alter a built schema.
         */
        public UiSessionSchema build() {
            if (entries.isEmpty()) {
                return EMPTY;
            }
            return new UiSessionSchema(new ArrayList<>(entries.values()));
        }
    }
}
