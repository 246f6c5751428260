/*
 * Tracks positive item counts keyed by resource location and supports adding, subtracting and
 * comparing manifests, plus saving them to NBT. Every construction path goes through sanitize,
 * which drops null and non-positive entries and stores an unmodifiable copy. As a result, plus,
 * minus, missing and fromTag can produce zero or negative intermediate sums without those entries
 * surviving.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Aggregated item counts, keyed by item resource location.
 *
 * <p>Counts are always positive; zero/negative entries are dropped at construction time.
 */
public record CircuitCostManifest(Map<ResourceLocation, Integer> itemCounts) {
    private static final String KEY_ITEMS = "items";
    private static final String KEY_ITEM = "item";
    private static final String KEY_COUNT = "count";

    public CircuitCostManifest {
        // Map.copyOf in sanitize does not keep insertion order, so the order of the list that
        // toTag writes can differ from the order of the input map.
        itemCounts = sanitize(itemCounts);
    }

    public static CircuitCostManifest empty() {
        return new CircuitCostManifest(Map.of());
    }

    public boolean isEmpty() {
        return itemCounts.isEmpty();
    }

    public int count(ResourceLocation itemId) {
        // An item not listed counts as 0.
        return itemCounts.getOrDefault(itemId, 0);
    }

    public CircuitCostManifest plus(CircuitCostManifest other) {
        Map<ResourceLocation, Integer> next = new LinkedHashMap<>(itemCounts);
        if (other != null) {
            // Counts are summed per item. A sum that passes Integer.MAX_VALUE wraps to a negative
            // number, and the entry is then dropped by sanitize.
            other.itemCounts.forEach((item, count) -> next.merge(item, count, Integer::sum));
        }
        return new CircuitCostManifest(next);
    }

    public CircuitCostManifest minus(CircuitCostManifest other) {
        Map<ResourceLocation, Integer> next = new LinkedHashMap<>(itemCounts);
        if (other != null) {
            // Subtraction merges negated counts, and sanitize removes anything at or below zero.
            // For example, {A:5} minus {A:3, B:2} gives {A:2}, and {A:3} minus {A:5} gives an
            // empty manifest.
            other.itemCounts.forEach((item, count) -> next.merge(item, -count, Integer::sum));
        }
        return new CircuitCostManifest(next);
    }

    /** True when this manifest already holds every item required by {@code required}. */
    public boolean covers(CircuitCostManifest required) {
        if (required == null || required.isEmpty()) {
            return true;
        }
        // Each required item is compared against this manifest's count. For example, holding {A:4}
        // covers {A:3} but not {A:3, B:1}.
        return required.itemCounts.entrySet().stream()
                .allMatch(entry -> count(entry.getKey()) >= entry.getValue());
    }

    /** Deficit manifest: what is still needed to satisfy {@code required} given current contents. */
    public CircuitCostManifest missing(CircuitCostManifest required) {
        if (required == null || required.isEmpty()) {
            return empty();
        }
        Map<ResourceLocation, Integer> missing = new LinkedHashMap<>();
        required.itemCounts.forEach((item, count) -> {
            // For example, if 4 are required and 1 is held, the shortage is 3; items already held
            // in full are left out.
            int shortage = count - count(item);
            if (shortage > 0) {
                missing.put(item, shortage);
            }
        });
        return new CircuitCostManifest(missing);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        itemCounts.forEach((item, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString(KEY_ITEM, item.toString());
            entry.putInt(KEY_COUNT, count);
            items.add(entry);
        });
        tag.put(KEY_ITEMS, items);
        return tag;
    }

    public static CircuitCostManifest fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return empty();
        }
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        for (Tag itemTag : tag.getList(KEY_ITEMS, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) itemTag;
            ResourceLocation item = ResourceLocation.parse(entry.getString(KEY_ITEM));
            // Entries with the same item id are summed. A missing count reads as 0 and is dropped
            // by sanitize.
            counts.merge(item, entry.getInt(KEY_COUNT), Integer::sum);
        }
        return new CircuitCostManifest(counts);
    }

    private static Map<ResourceLocation, Integer> sanitize(Map<ResourceLocation, Integer> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        source.forEach((item, count) -> {
            // Only entries with a non-null key, a non-null count and a count above zero are kept.
            if (item != null && count != null && count > 0) {
                copy.merge(item, count, Integer::sum);
            }
        });
        return Map.copyOf(copy);
    }
}
