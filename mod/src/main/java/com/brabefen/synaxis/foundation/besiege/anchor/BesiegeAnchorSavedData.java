/*
 * Persists one dimension's anchor registry through Minecraft's SavedData mechanism: get looks it
 * up in the level's data storage, either creating it empty or rebuilding it from NBT through load.
 * The registry is built with setDirty as its change callback, so edits made through it mark this
 * data for the next world save. save writes two NBT lists, body aliases and constraint records,
 * and load reads them back, skipping any single malformed entry instead of failing the whole
 * dimension. Block positions in both directions share one compound layout: a dimension id plus x,
 * y and z integers.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Dimension-owned storage for Besiege body aliases and anchor-backed constraints.
 */
public final class BesiegeAnchorSavedData extends SavedData {
    /**
     * Storage key under which the level's data storage keeps this data; changing it makes existing
     * worlds start from an empty registry.
     */
    public static final String DATA_NAME = "synaxis_besiege_anchor_registry";

    /**
     * These key names form the saved format, so renaming one makes entries written under the old
     * name unreadable.
     */
    private static final String BODY_ALIASES_TAG = "body_aliases";
    private static final String CONSTRAINTS_TAG = "constraints";
    private static final String DIMENSION_TAG = "dimension";
    private static final String BODY_UUID_TAG = "body_uuid";
    private static final String ALIAS_TAG = "alias";
    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String OWNER_TAG = "owner";
    private static final String OWNER_ANCHOR_TAG = "owner_anchor";
    private static final String ANCHOR_A_TAG = "anchor_a";
    private static final String ANCHOR_B_TAG = "anchor_b";
    private static final String KIND_TAG = "kind";
    private static final String DISPLAY_NAME_TAG = "display_name";
    private static final String X_TAG = "x";
    private static final String Y_TAG = "y";
    private static final String Z_TAG = "z";

    /**
     * Pairs the no-argument constructor, used for a dimension with nothing saved, with load, used
     * when saved NBT exists.
     */
    private static final SavedData.Factory<BesiegeAnchorSavedData> FACTORY =
        new SavedData.Factory<>(BesiegeAnchorSavedData::new, BesiegeAnchorSavedData::load);

    /**
     * Passing setDirty lets the registry flag this data as changed by itself, so callers never
     * have to mark it dirty.
     */
    private final BesiegeAnchorRegistry registry = new BesiegeAnchorRegistry(this::setDirty);

    /**
     * computeIfAbsent returns the instance cached in the level's data storage, loading it from
     * disk or creating it on the first request only.
     */
    public static BesiegeAnchorSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public BesiegeAnchorRegistry registry() {
        return registry;
    }

    /**
     * Aliases are loaded before constraint records, and each reader returns only the entries that
     * parsed, so a partly corrupt file still gives a usable registry; the registries provider is
     * not used.
     */
    private static BesiegeAnchorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        BesiegeAnchorSavedData data = new BesiegeAnchorSavedData();
        data.registry.loadBodyAliases(readBodyAliases(tag));
        data.registry.loadConstraintRecords(readConstraintRecords(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag aliases = new ListTag();
        // Each alias becomes one compound holding the body's dimension id, its UUID and the alias
        // text, in the order registry.bodyAliases() yields them.
        for (Map.Entry<BodyId, String> entry : registry.bodyAliases()) {
            CompoundTag aliasTag = new CompoundTag();
            aliasTag.putString(DIMENSION_TAG, entry.getKey().dimension().location().toString());
            aliasTag.putUUID(BODY_UUID_TAG, entry.getKey().id());
            aliasTag.putString(ALIAS_TAG, entry.getValue());
            aliases.add(aliasTag);
        }
        tag.put(BODY_ALIASES_TAG, aliases);
        // tag.put replaces both lists on every save, so each save rewrites the whole registry.
        tag.put(CONSTRAINTS_TAG, writeConstraintRecords(registry.constraintRecords()));
        return tag;
    }

    private static Map<BodyId, String> readBodyAliases(CompoundTag tag) {
        Map<BodyId, String> aliases = new LinkedHashMap<>();
        // An absent or non-list entry leaves the dimension with no aliases rather than failing the
        // load.
        if (!tag.contains(BODY_ALIASES_TAG, Tag.TAG_LIST)) return aliases;
        ListTag list = tag.getList(BODY_ALIASES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag aliasTag = list.getCompound(i);
            // Entries lacking a UUID or a string dimension are skipped before any parsing is
            // attempted.
            if (!aliasTag.hasUUID(BODY_UUID_TAG) || !aliasTag.contains(DIMENSION_TAG, Tag.TAG_STRING)) continue;
            try {
                ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(aliasTag.getString(DIMENSION_TAG))
                );
                String alias = aliasTag.getString(ALIAS_TAG);
                // Aliases that fail the name check are dropped, so they vanish from the file at
                // the next save.
                if (BesiegeAnchorNames.isValid(alias)) {
                    aliases.put(new BodyId(dimension, aliasTag.getUUID(BODY_UUID_TAG)), alias);
                }
            } catch (RuntimeException ignored) {
                // Ignore a corrupted alias instead of losing every other alias on the dimension.
            }
        }
        return aliases;
    }

    /**
     * The key's block owner is required: orElseThrow aborts the save for a key that has none.
     */
    private static ListTag writeConstraintRecords(List<BesiegeAnchorConstraintRecord> records) {
        ListTag list = new ListTag();
        for (BesiegeAnchorConstraintRecord record : records) {
            CompoundTag tag = new CompoundTag();
            tag.putString(ID_TAG, record.id());
            tag.putString(NAME_TAG, record.key().name().toString());
            tag.put(OWNER_TAG, writeWorldBlockPos(record.key().blockOwner().orElseThrow()));
            tag.put(OWNER_ANCHOR_TAG, writeWorldBlockPos(record.ownerAnchor()));
            tag.put(ANCHOR_A_TAG, writeWorldBlockPos(record.anchorA()));
            tag.put(ANCHOR_B_TAG, writeWorldBlockPos(record.anchorB()));
            tag.putString(KIND_TAG, record.kind().name());
            tag.putString(DISPLAY_NAME_TAG, record.displayName());
            list.add(tag);
        }
        return list;
    }

    /**
     * Records are rebuilt in saved order; a field that fails to parse, such as a bad resource id
     * or a kind name ConstraintKind.valueOf no longer knows, drops only that record.
     */
    private static List<BesiegeAnchorConstraintRecord> readConstraintRecords(CompoundTag tag) {
        ArrayList<BesiegeAnchorConstraintRecord> records = new ArrayList<>();
        if (!tag.contains(CONSTRAINTS_TAG, Tag.TAG_LIST)) return records;
        ListTag list = tag.getList(CONSTRAINTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag recordTag = list.getCompound(i);
            try {
                WorldBlockPos owner = readWorldBlockPos(recordTag.getCompound(OWNER_TAG));
                // The key is rebuilt from the owner position and the name, the two parts save
                // wrote separately.
                ConstraintKey key = new ConstraintKey(owner, ResourceLocation.parse(recordTag.getString(NAME_TAG)));
                records.add(new BesiegeAnchorConstraintRecord(
                    recordTag.getString(ID_TAG),
                    key,
                    readWorldBlockPos(recordTag.getCompound(OWNER_ANCHOR_TAG)),
                    readWorldBlockPos(recordTag.getCompound(ANCHOR_A_TAG)),
                    readWorldBlockPos(recordTag.getCompound(ANCHOR_B_TAG)),
                    ConstraintKind.valueOf(recordTag.getString(KIND_TAG)),
                    recordTag.getString(DISPLAY_NAME_TAG)
                ));
            } catch (RuntimeException ignored) {
                // A stale resource id or enum should not prevent other constraints from restoring.
            }
        }
        return records;
    }

    /**
     * Example layout: a block at 10, 64, -3 in minecraft:overworld becomes dimension
     * "minecraft:overworld", x 10, y 64, z -3.
     */
    private static CompoundTag writeWorldBlockPos(WorldBlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putString(DIMENSION_TAG, pos.dimension().location().toString());
        tag.putInt(X_TAG, pos.pos().getX());
        tag.putInt(Y_TAG, pos.pos().getY());
        tag.putInt(Z_TAG, pos.pos().getZ());
        return tag;
    }

    /**
     * Inverse of writeWorldBlockPos; an unparsable dimension id throws from
     * ResourceLocation.parse, and both callers catch that for each entry.
     */
    private static WorldBlockPos readWorldBlockPos(CompoundTag tag) {
        ResourceKey<Level> dimension = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.parse(tag.getString(DIMENSION_TAG))
        );
        return new WorldBlockPos(dimension, new BlockPos(tag.getInt(X_TAG), tag.getInt(Y_TAG), tag.getInt(Z_TAG)));
    }
}
