/*
 * Holds a level's weld definitions in the game's saved-data storage and converts them to and from
 * NBT. Callers fetch the instance through get or getIfReady and change it with put, remove or
 * replaceAll, which mark it dirty when they change it so that the game writes it out through save.
 * On loading, load rebuilds the definitions entry by entry through readDefinition. It drops
 * entries that lack a weld id or two readable bodies, and it fills other missing fields with
 * zeros, identity rotations or no limit.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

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

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldConstraintSavedData extends SavedData {
    private static final String DATA_NAME = "synaxis_weld_constraints";
    private static final SavedData.Factory<WeldConstraintSavedData> FACTORY = new SavedData.Factory<>(
            WeldConstraintSavedData::new,
            WeldConstraintSavedData::load
    );

    private static final String ENTRIES_TAG = "entries";
    private static final String WELD_ID_TAG = "weld_id";
    private static final String MODE_TAG = "mode";
    private static final String BODY_A_TAG = "body_a";
    private static final String BODY_B_TAG = "body_b";
    private static final String ANCHOR_A_TAG = "anchor_a";
    private static final String ANCHOR_B_TAG = "anchor_b";
    private static final String ORIENTATION_TAG = "orientation";
    private static final String FRAME_A_TAG = "frame_a";
    private static final String FRAME_B_TAG = "frame_b";
    private static final String NORMAL_A_TAG = "normal_a";
    private static final String NORMAL_B_TAG = "normal_b";
    private static final String CONTACTS_ENABLED_TAG = "contacts_enabled";
    private static final String ANGULAR_LIMIT_TAG = "angular_limit";
    private static final String LINEAR_LIMIT_TAG = "linear_limit";
    private static final String LOWER_ANGLE_TAG = "lower_angle";
    private static final String UPPER_ANGLE_TAG = "upper_angle";
    private static final String ARC_TAG = "arc";
    private static final String ANGLE_OFFSET_TAG = "angle_offset";
    private static final String NATIVE_MIN_TAG = "native_min";
    private static final String NATIVE_MAX_TAG = "native_max";
    private static final String MIN_DISTANCE_TAG = "min_distance";
    private static final String MAX_DISTANCE_TAG = "max_distance";
    private static final String DIMENSION_TAG = "dimension";
    private static final String UUID_TAG = "uuid";
    private static final String X_TAG = "x";
    private static final String Y_TAG = "y";
    private static final String Z_TAG = "z";
    private static final String W_TAG = "w";

    /**
     * Keyed by weld id with insertion order kept, so save writes entries in the order their ids
     * were first added; putting an existing id replaces the value without moving it.
     */
    private final Map<UUID, WeldConstraintDefinition> definitions = new LinkedHashMap<>();

    public static WeldConstraintSavedData get(ServerLevel level) {
        // computeIfAbsent loads the data saved under DATA_NAME through FACTORY's load, or creates
        // an empty instance when there is none, and returns the same instance on later calls.
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Returns empty for a null level or when fetching throws NullPointerException, so callers can
     * skip weld work instead of failing.
     */
    public static Optional<WeldConstraintSavedData> getIfReady(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(get(level));
        } catch (NullPointerException ignored) {
            // Data storage is not available yet.
            return Optional.empty();
        }
    }

    /**
     * Returns an unmodifiable snapshot in map order; later put or remove calls do not change a
     * list already handed out.
     */
    public List<WeldConstraintDefinition> definitions() {
        return List.copyOf(definitions.values());
    }

    /**
     * Null is ignored, and a definition whose weld id is already present overwrites the old one.
     * Without setDirty the change would not be written on the next save.
     */
    public void put(WeldConstraintDefinition definition) {
        if (definition == null) {
            return;
        }
        definitions.put(definition.weldId(), definition);
        setDirty();
    }

    /**
     * Marks dirty only when an entry was really removed, so a null or unknown id triggers no save.
     */
    public void remove(UUID weldId) {
        if (weldId != null && definitions.remove(weldId) != null) {
            setDirty();
        }
    }

    /**
     * Clears first, so a null or empty collection leaves no welds; null elements are skipped and,
     * for duplicate ids, the last one wins. It always marks dirty, even if the contents end up the
     * same.
     */
    public void replaceAll(Collection<WeldConstraintDefinition> nextDefinitions) {
        definitions.clear();
        if (nextDefinitions != null) {
            for (WeldConstraintDefinition definition : nextDefinitions) {
                if (definition != null) {
                    definitions.put(definition.weldId(), definition);
                }
            }
        }
        setDirty();
    }

    /**
     * Writes one compound per definition into the entries list; the registry provider goes unused
     * because every value is a plain number, string or UUID.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (WeldConstraintDefinition definition : definitions.values()) {
            entries.add(writeDefinition(definition));
        }
        tag.put(ENTRIES_TAG, entries);
        return tag;
    }

    /**
     * getList with TAG_COMPOUND returns an empty list when entries is missing or holds another tag
     * type, which gives empty data. Entries that readDefinition rejects are dropped without
     * notice, and a repeated weld id keeps the later entry's value.
     */
    private static WeldConstraintSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        WeldConstraintSavedData data = new WeldConstraintSavedData();
        ListTag entries = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            readDefinition(entries.getCompound(i)).ifPresent(definition -> data.definitions.put(definition.weldId(), definition));
        }
        return data;
    }

    private static CompoundTag writeDefinition(WeldConstraintDefinition definition) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(WELD_ID_TAG, definition.weldId());
        // The mode is stored by constant name, so renaming a constant makes older saves read back
        // as FIXED through readMode.
        tag.putString(MODE_TAG, definition.mode().name());
        tag.put(BODY_A_TAG, writeBodyId(definition.bodyA()));
        tag.put(BODY_B_TAG, writeBodyId(definition.bodyB()));
        tag.put(ANCHOR_A_TAG, writeVector(definition.anchorA()));
        tag.put(ANCHOR_B_TAG, writeVector(definition.anchorB()));
        tag.put(ORIENTATION_TAG, writeQuaternion(definition.orientation()));
        tag.put(FRAME_A_TAG, writeQuaternion(definition.frameA()));
        tag.put(FRAME_B_TAG, writeQuaternion(definition.frameB()));
        tag.put(NORMAL_A_TAG, writeVector(definition.normalA()));
        tag.put(NORMAL_B_TAG, writeVector(definition.normalB()));
        tag.putBoolean(CONTACTS_ENABLED_TAG, definition.contactsEnabled());
        // Limit tags are written only when present; because the record already clears limits that
        // do not fit the mode, a HINGE weld can write only angular_limit and a SLIDER weld only
        // linear_limit.
        definition.angularLimit().ifPresent(limit -> tag.put(ANGULAR_LIMIT_TAG, writeAngularLimit(limit)));
        definition.linearLimit().ifPresent(limit -> tag.put(LINEAR_LIMIT_TAG, writeLinearLimit(limit)));
        return tag;
    }

    private static Optional<WeldConstraintDefinition> readDefinition(CompoundTag tag) {
        // A weld id and two readable bodies are required; without them the entry is skipped rather
        // than given a random id or a default body.
        if (tag == null || !tag.hasUUID(WELD_ID_TAG)) {
            return Optional.empty();
        }
        Optional<BodyId> bodyA = readBodyId(tag.getCompound(BODY_A_TAG));
        Optional<BodyId> bodyB = readBodyId(tag.getCompound(BODY_B_TAG));
        if (bodyA.isEmpty() || bodyB.isEmpty()) {
            return Optional.empty();
        }
        // Other missing fields read as defaults: getCompound yields an empty compound, so vectors
        // become zero, quaternions identity, limits empty and contacts false. The record
        // constructor then applies the mode rules again to the result.
        return Optional.of(new WeldConstraintDefinition(
                tag.getUUID(WELD_ID_TAG),
                readMode(tag.getString(MODE_TAG)),
                bodyA.get(),
                bodyB.get(),
                readVector(tag.getCompound(ANCHOR_A_TAG)),
                readVector(tag.getCompound(ANCHOR_B_TAG)),
                readQuaternion(tag.getCompound(ORIENTATION_TAG)),
                readQuaternion(tag.getCompound(FRAME_A_TAG)),
                readQuaternion(tag.getCompound(FRAME_B_TAG)),
                readVector(tag.getCompound(NORMAL_A_TAG)),
                readVector(tag.getCompound(NORMAL_B_TAG)),
                tag.getBoolean(CONTACTS_ENABLED_TAG),
                readAngularLimit(tag.getCompound(ANGULAR_LIMIT_TAG)),
                readLinearLimit(tag.getCompound(LINEAR_LIMIT_TAG))
        ));
    }

    /**
     * A name that matches no constant falls back to FIXED instead of failing the load, and the
     * record then also clears contacts and limits.
     */
    private static WeldConstraintMode readMode(String value) {
        try {
            return WeldConstraintMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return WeldConstraintMode.FIXED;
        }
    }

    /**
     * Stores the dimension as its resource-location string next to the body UUID; readBodyId
     * expects exactly these two keys.
     */
    private static CompoundTag writeBodyId(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString(DIMENSION_TAG, bodyId.dimension().location().toString());
        tag.putUUID(UUID_TAG, bodyId.id());
        return tag;
    }

    /**
     * Returns empty when the UUID is missing or the dimension string does not parse as a resource
     * location. A parsed location becomes a key in the dimension registry without checking that
     * such a level exists.
     */
    private static Optional<BodyId> readBodyId(CompoundTag tag) {
        if (tag == null || !tag.hasUUID(UUID_TAG)) {
            return Optional.empty();
        }
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString(DIMENSION_TAG));
        if (dimensionId == null) {
            return Optional.empty();
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        return Optional.of(new BodyId(dimension, tag.getUUID(UUID_TAG)));
    }

    /**
     * A null vector is written as (0, 0, 0).
     */
    public static CompoundTag writeVector(Vector3dc vector) {
        Vector3d value = vector == null ? new Vector3d() : new Vector3d(vector);
        CompoundTag tag = new CompoundTag();
        tag.putDouble(X_TAG, value.x);
        tag.putDouble(Y_TAG, value.y);
        tag.putDouble(Z_TAG, value.z);
        return tag;
    }

    /**
     * Each missing component reads as 0, so a tag holding only x = 1.5 gives (1.5, 0, 0).
     */
    public static Vector3d readVector(CompoundTag tag) {
        return new Vector3d(
                tag.getDouble(X_TAG),
                tag.getDouble(Y_TAG),
                tag.getDouble(Z_TAG)
        );
    }

    /**
     * Writes the components as given, without normalising; a null quaternion is written as
     * identity (0, 0, 0, 1).
     */
    public static CompoundTag writeQuaternion(Quaterniondc quaternion) {
        Quaterniond value = quaternion == null ? new Quaterniond() : new Quaterniond(quaternion);
        CompoundTag tag = new CompoundTag();
        tag.putDouble(X_TAG, value.x);
        tag.putDouble(Y_TAG, value.y);
        tag.putDouble(Z_TAG, value.z);
        tag.putDouble(W_TAG, value.w);
        return tag;
    }

    /**
     * w defaults to 1.0 when absent, so an empty tag reads as identity (0, 0, 0, 1). The result is
     * normalised, so a stored (0, 0, 0, 2) reads back as (0, 0, 0, 1).
     */
    public static Quaterniond readQuaternion(CompoundTag tag) {
        return new Quaterniond(
                tag.getDouble(X_TAG),
                tag.getDouble(Y_TAG),
                tag.getDouble(Z_TAG),
                tag.contains(W_TAG, Tag.TAG_DOUBLE) ? tag.getDouble(W_TAG) : 1.0
        ).normalize();
    }

    /**
     * Saves both angles, the arc name and three extra values; readAngularLimit accepts tags with
     * or without the last three.
     */
    static CompoundTag writeAngularLimit(WeldAngularLimit limit) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(LOWER_ANGLE_TAG, limit.lowerAngle());
        tag.putDouble(UPPER_ANGLE_TAG, limit.upperAngle());
        tag.putString(ARC_TAG, limit.arc().name());
        tag.putDouble(ANGLE_OFFSET_TAG, limit.angleOffset());
        tag.putDouble(NATIVE_MIN_TAG, limit.nativeMin());
        tag.putDouble(NATIVE_MAX_TAG, limit.nativeMax());
        return tag;
    }

    static Optional<WeldAngularLimit> readAngularLimit(CompoundTag tag) {
        // Both angles must be stored as doubles, or the weld loads without an angular limit.
        if (tag == null || !tag.contains(LOWER_ANGLE_TAG, Tag.TAG_DOUBLE) || !tag.contains(UPPER_ANGLE_TAG, Tag.TAG_DOUBLE)) {
            return Optional.empty();
        }
        try {
            double lowerAngle = tag.getDouble(LOWER_ANGLE_TAG);
            double upperAngle = tag.getDouble(UPPER_ANGLE_TAG);
            // An arc name that matches no constant makes valueOf throw IllegalArgumentException,
            // and the catch turns that into no limit rather than a failed load.
            WeldAngularLimit.ArcSelection arc = WeldAngularLimit.ArcSelection.valueOf(tag.getString(ARC_TAG));
            // The six-value constructor is used only when all three extra values are present; if
            // any one is missing, the three-value constructor is used and the others are ignored.
            if (
                    tag.contains(ANGLE_OFFSET_TAG, Tag.TAG_DOUBLE)
                            && tag.contains(NATIVE_MIN_TAG, Tag.TAG_DOUBLE)
                            && tag.contains(NATIVE_MAX_TAG, Tag.TAG_DOUBLE)
            ) {
                return Optional.of(new WeldAngularLimit(
                        lowerAngle,
                        upperAngle,
                        arc,
                        tag.getDouble(ANGLE_OFFSET_TAG),
                        tag.getDouble(NATIVE_MIN_TAG),
                        tag.getDouble(NATIVE_MAX_TAG)
                ));
            }
            return Optional.of(new WeldAngularLimit(lowerAngle, upperAngle, arc));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    static CompoundTag writeLinearLimit(WeldLinearLimit limit) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(MIN_DISTANCE_TAG, limit.minDistance());
        tag.putDouble(MAX_DISTANCE_TAG, limit.maxDistance());
        return tag;
    }

    static Optional<WeldLinearLimit> readLinearLimit(CompoundTag tag) {
        // Both distances must be stored as doubles; an IllegalArgumentException while building the
        // limit also yields no limit, so a bad entry loses its limit but keeps the weld.
        if (tag == null || !tag.contains(MIN_DISTANCE_TAG, Tag.TAG_DOUBLE) || !tag.contains(MAX_DISTANCE_TAG, Tag.TAG_DOUBLE)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new WeldLinearLimit(tag.getDouble(MIN_DISTANCE_TAG), tag.getDouble(MAX_DISTANCE_TAG)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
