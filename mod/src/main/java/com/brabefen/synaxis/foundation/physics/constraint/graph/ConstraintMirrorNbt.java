/*
 * Converts constraint mirror records to and from Minecraft NBT compound tags. writeRecords sorts
 * records by owner dimension, owner type, owner stable id and key name, then writes each one into
 * a list under "records", so the same set of records gives the same list order. readRecords walks
 * that list and rebuilds each record through fromTag; any entry that throws a runtime exception is
 * logged and skipped. Each record tag nests a key (owner plus name), a spec (kind, two bodies and
 * kind-specific geometry), an optional configuration and a status name. A missing or blank
 * dimension string reads back as the overworld.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BlockConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BodyConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.SystemConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.RotaryConstraintSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class ConstraintMirrorNbt {
    private static final String KEY_RECORDS = "records";

    private static final String KEY_KEY = "key";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SPEC = "spec";
    private static final String KEY_CONFIGURATION = "configuration";

    private static final String KEY_TYPE = "type";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_POS = "pos";

    private static final String KEY_ID = "id";
    private static final String KEY_BODY = "body";
    private static final String KEY_SLOT = "slot";
    private static final String KEY_SYSTEM = "system";
    private static final String KEY_LOCAL_ID = "local_id";

    private static final String KEY_BODY_A = "body_a";
    private static final String KEY_BODY_B = "body_b";
    private static final String KEY_ANCHOR_A = "anchor_a";
    private static final String KEY_ANCHOR_B = "anchor_b";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_FRAME_A = "frame_a";
    private static final String KEY_FRAME_B = "frame_b";
    private static final String KEY_NORMAL_A = "normal_a";
    private static final String KEY_NORMAL_B = "normal_b";
    private static final String KEY_LOCKED_AXES = "locked_axes";
    private static final String KEY_CONTACTS_ENABLED = "contacts_enabled";
    private static final String KEY_GENERIC_LIMITS = "generic_limits";
    private static final String KEY_AXIS = "axis";
    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";

    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_W = "w";

    /**
     * Used by parseDimension when the stored id is null or blank, for example when a tag has no
     * "dimension" entry at all.
     */
    private static final String DEFAULT_DIMENSION = "minecraft:overworld";

    private ConstraintMirrorNbt() {
    }

    /**
     * The comparator chain gives a fixed order, so saving an unchanged set twice gives the same
     * tag contents. The "records" entry in the given tag is replaced by the new list. An
     * unsupported owner or spec throws out of toTag, and nothing here catches it.
     */
    static void writeRecords(CompoundTag tag, Collection<ConstraintMirrorRecord> records) {
        ListTag recordTags = new ListTag();
        records.stream()
                .sorted(Comparator
                        .comparing((ConstraintMirrorRecord record) -> record.key().owner().dimension().location().toString())
                        .thenComparing(record -> record.key().owner().type().toString())
                        .thenComparing(record -> record.key().owner().stableId())
                        .thenComparing(record -> record.key().name().toString()))
                .map(ConstraintMirrorNbt::toTag)
                .forEach(recordTags::add);
        tag.put(KEY_RECORDS, recordTags);
    }

    /**
     * A null tag, or a tag without a list under "records", gives an empty list instead of an
     * error.
     */
    static List<ConstraintMirrorRecord> readRecords(CompoundTag tag) {
        if (tag == null || !tag.contains(KEY_RECORDS, Tag.TAG_LIST)) {
            return List.of();
        }
        List<ConstraintMirrorRecord> records = new ArrayList<>();
        for (Tag recordTag : tag.getList(KEY_RECORDS, Tag.TAG_COMPOUND)) {
            try {
                // Each entry is parsed on its own, so one bad record does not stop the rest from
                // loading.
                records.add(fromTag((CompoundTag) recordTag));
            } catch (RuntimeException error) {
                Synaxis.LOGGER.warn("Skipping invalid constraint mirror record", error);
            }
        }
        // The returned list cannot be modified.
        return List.copyOf(records);
    }

    /**
     * The configuration is written only when it is not empty. fromTag maps its absence back to
     * ConstraintConfiguration.EMPTY, so an empty configuration survives the round trip. The status
     * is stored by its enum name.
     */
    private static CompoundTag toTag(ConstraintMirrorRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_KEY, keyToTag(record.key()));
        tag.put(KEY_SPEC, specToTag(record.spec()));
        if (!record.configuration().isEmpty())
            tag.put(KEY_CONFIGURATION, configurationToTag(record.configuration()));
        tag.putString(KEY_STATUS, record.status().name());
        return tag;
    }

    /**
     * A missing or unknown status name makes valueOf throw, and readRecords then skips the record.
     */
    private static ConstraintMirrorRecord fromTag(CompoundTag tag) {
        ConstraintKey key = keyFromTag(tag.getCompound(KEY_KEY));
        ConstraintSpec spec = specFromTag(tag.getCompound(KEY_SPEC));
        ConstraintConfiguration configuration = tag.contains(KEY_CONFIGURATION, Tag.TAG_COMPOUND)
                ? configurationFromTag(tag.getCompound(KEY_CONFIGURATION))
                : ConstraintConfiguration.EMPTY;
        ConstraintStatus status = ConstraintStatus.valueOf(tag.getString(KEY_STATUS));
        // REMOVED records are rejected before construction, with a message specific to reading.
        // The record constructor enforces the same rule.
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed mirror records are not supported");
        }
        return new ConstraintMirrorRecord(key, spec, configuration, status);
    }

    private static CompoundTag keyToTag(ConstraintKey key) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_OWNER, ownerToTag(key.owner()));
        tag.putString(KEY_NAME, key.name().toString());
        return tag;
    }

    /**
     * The name is parsed with ResourceLocation.parse, which throws on an id it cannot parse.
     */
    private static ConstraintKey keyFromTag(CompoundTag tag) {
        return new ConstraintKey(
                ownerFromTag(tag.getCompound(KEY_OWNER)),
                ResourceLocation.parse(tag.getString(KEY_NAME)));
    }

    /**
     * The owner type string is written first, then the fields for the concrete owner class. A
     * block owner stores its dimension and its position packed with BlockPos.asLong. A body owner
     * nests a body tag, which carries its own dimension, plus a slot. A system owner stores its
     * dimension, system and local id.
     */
    private static CompoundTag ownerToTag(ConstraintOwner owner) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_TYPE, owner.type().toString());

        if (owner instanceof BlockConstraintOwner blockOwner) {
            tag.putString(KEY_DIMENSION, blockOwner.pos().dimension().location().toString());
            tag.putLong(KEY_POS, blockOwner.pos().pos().asLong());
            return tag;
        }
        if (owner instanceof BodyConstraintOwner bodyOwner) {
            tag.put(KEY_BODY, bodyToTag(bodyOwner.body()));
            tag.putString(KEY_SLOT, bodyOwner.slot().toString());
            return tag;
        }
        if (owner instanceof SystemConstraintOwner systemOwner) {
            tag.putString(KEY_DIMENSION, systemOwner.dimension().location().toString());
            tag.putString(KEY_SYSTEM, systemOwner.system().toString());
            tag.putString(KEY_LOCAL_ID, systemOwner.localId().toString());
            return tag;
        }
        throw new IllegalArgumentException("Unsupported constraint owner: " + owner.getClass().getName());
    }

    private static ConstraintOwner ownerFromTag(CompoundTag tag) {
        // A tag with no string type is decoded as a block owner, from its dimension and packed
        // position.
        if (!tag.contains(KEY_TYPE, Tag.TAG_STRING)) {
            return new BlockConstraintOwner(worldBlockPosFromTag(tag));
        }

        // Any other type is matched against each owner class's TYPE constant. An unknown type
        // reaches the throw at the end.
        ResourceLocation type = ResourceLocation.parse(tag.getString(KEY_TYPE));
        if (BlockConstraintOwner.TYPE.equals(type)) {
            return new BlockConstraintOwner(worldBlockPosFromTag(tag));
        }
        if (BodyConstraintOwner.TYPE.equals(type)) {
            return new BodyConstraintOwner(
                    bodyFromTag(tag.getCompound(KEY_BODY)),
                    ResourceLocation.parse(tag.getString(KEY_SLOT)));
        }
        if (SystemConstraintOwner.TYPE.equals(type)) {
            return new SystemConstraintOwner(
                    parseDimension(tag.getString(KEY_DIMENSION)),
                    ResourceLocation.parse(tag.getString(KEY_SYSTEM)),
                    ResourceLocation.parse(tag.getString(KEY_LOCAL_ID)));
        }
        throw new IllegalArgumentException("Unsupported constraint owner type: " + type);
    }

    /**
     * BlockPos.of reverses the asLong packing written by ownerToTag.
     */
    private static WorldBlockPos worldBlockPosFromTag(CompoundTag tag) {
        return new WorldBlockPos(
                parseDimension(tag.getString(KEY_DIMENSION)),
                BlockPos.of(tag.getLong(KEY_POS)));
    }

    /**
     * The UUID is written with putUUID and read back with getUUID, so the two must stay paired.
     */
    private static CompoundTag bodyToTag(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_DIMENSION, bodyId.dimension().location().toString());
        tag.putUUID(KEY_ID, bodyId.id());
        return tag;
    }

    private static BodyId bodyFromTag(CompoundTag tag) {
        return new BodyId(parseDimension(tag.getString(KEY_DIMENSION)), tag.getUUID(KEY_ID));
    }

    /**
     * The type string is the ConstraintKind name, and specFromTag switches on it with valueOf.
     * Each vector and quaternion is copied into a new JOML instance before it is written. Fixed,
     * free and no-contact specs write the same anchor and orientation fields. Generic specs add
     * two frames and the locked axes. Rotary specs add two normals.
     */
    private static CompoundTag specToTag(ConstraintSpec spec) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_TYPE, ConstraintKind.fromSpec(spec).name());
        tag.put(KEY_BODY_A, bodyToTag(spec.bodyA()));
        tag.put(KEY_BODY_B, bodyToTag(spec.bodyB()));

        if (spec instanceof FixedConstraintSpec fixed) {
            tag.put(KEY_ANCHOR_A, vectorToTag(new Vector3d(fixed.anchorA())));
            tag.put(KEY_ANCHOR_B, vectorToTag(new Vector3d(fixed.anchorB())));
            tag.put(KEY_ORIENTATION, quaternionToTag(new Quaterniond(fixed.orientation())));
            return tag;
        }
        if (spec instanceof FreeConstraintSpec free) {
            tag.put(KEY_ANCHOR_A, vectorToTag(new Vector3d(free.anchorA())));
            tag.put(KEY_ANCHOR_B, vectorToTag(new Vector3d(free.anchorB())));
            tag.put(KEY_ORIENTATION, quaternionToTag(new Quaterniond(free.orientation())));
            return tag;
        }
        if (spec instanceof NoContactConstraintSpec noContact) {
            tag.put(KEY_ANCHOR_A, vectorToTag(new Vector3d(noContact.anchorA())));
            tag.put(KEY_ANCHOR_B, vectorToTag(new Vector3d(noContact.anchorB())));
            tag.put(KEY_ORIENTATION, quaternionToTag(new Quaterniond(noContact.orientation())));
            return tag;
        }
        if (spec instanceof GenericConstraintSpec generic) {
            tag.put(KEY_ANCHOR_A, vectorToTag(new Vector3d(generic.anchorA())));
            tag.put(KEY_ANCHOR_B, vectorToTag(new Vector3d(generic.anchorB())));
            tag.put(KEY_FRAME_A, quaternionToTag(new Quaterniond(generic.frameA())));
            tag.put(KEY_FRAME_B, quaternionToTag(new Quaterniond(generic.frameB())));
            tag.put(KEY_LOCKED_AXES, axesToTag(generic.lockedAxes()));
            return tag;
        }
        if (spec instanceof RotaryConstraintSpec rotary) {
            tag.put(KEY_ANCHOR_A, vectorToTag(new Vector3d(rotary.anchorA())));
            tag.put(KEY_ANCHOR_B, vectorToTag(new Vector3d(rotary.anchorB())));
            tag.put(KEY_NORMAL_A, vectorToTag(new Vector3d(rotary.normalA())));
            tag.put(KEY_NORMAL_B, vectorToTag(new Vector3d(rotary.normalB())));
            return tag;
        }
        throw new IllegalArgumentException("Unsupported constraint spec: " + spec.getClass().getName());
    }

    /**
     * Both bodies are read before the kind switch because every kind needs them. The switch
     * expression has no default, so it must cover every ConstraintKind constant. A missing
     * geometry compound comes back empty, so its doubles read as 0; for example, a missing anchor
     * becomes the origin.
     */
    private static ConstraintSpec specFromTag(CompoundTag tag) {
        BodyId bodyA = bodyFromTag(tag.getCompound(KEY_BODY_A));
        BodyId bodyB = bodyFromTag(tag.getCompound(KEY_BODY_B));
        return switch (ConstraintKind.valueOf(tag.getString(KEY_TYPE))) {
            case FIXED -> new FixedConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_ORIENTATION)));
            case FREE -> new FreeConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_ORIENTATION)));
            case NO_CONTACT -> new NoContactConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_ORIENTATION)));
            case GENERIC -> new GenericConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_FRAME_A)),
                    quaternionFromTag(tag.getCompound(KEY_FRAME_B)),
                    axesFromTag(tag.getList(KEY_LOCKED_AXES, Tag.TAG_STRING)));
            case ROTARY -> new RotaryConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    vectorFromTag(tag.getCompound(KEY_NORMAL_A)),
                    vectorFromTag(tag.getCompound(KEY_NORMAL_B)));
        };
    }

    /**
     * A null collection is written as an empty list. Sorting by name gives a fixed order in the
     * tag.
     */
    private static ListTag axesToTag(Collection<ConstraintAxis> axes) {
        ListTag tag = new ListTag();
        if (axes == null) {
            return tag;
        }
        axes.stream()
                .sorted(Comparator.comparing(Enum::name))
                .map(axis -> StringTag.valueOf(axis.name()))
                .forEach(tag::add);
        return tag;
    }

    /**
     * The axes are collected into an EnumSet, so duplicate names collapse into one entry. An
     * unknown name throws.
     */
    private static Set<ConstraintAxis> axesFromTag(ListTag tag) {
        EnumSet<ConstraintAxis> axes = EnumSet.noneOf(ConstraintAxis.class);
        if (tag == null) {
            return axes;
        }
        for (int index = 0; index < tag.size(); index++) {
            axes.add(ConstraintAxis.valueOf(tag.getString(index)));
        }
        return axes;
    }

    private static CompoundTag configurationToTag(ConstraintConfiguration configuration) {
        CompoundTag tag = new CompoundTag();
        // contactsEnabled is written only when the Optional holds a value, so an unset value stays
        // unset after reading.
        configuration.contactsEnabled().ifPresent(enabled -> tag.putBoolean(KEY_CONTACTS_ENABLED, enabled));
        // Limits are sorted by axis name, and each axis becomes one compound holding its axis, min
        // and max.
        if (!configuration.genericLimits().isEmpty()) {
            ListTag limits = new ListTag();
            configuration.genericLimits().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(Enum::name)))
                    .map(entry -> genericLimitToTag(entry.getKey(), entry.getValue()))
                    .forEach(limits::add);
            tag.put(KEY_GENERIC_LIMITS, limits);
        }
        return tag;
    }

    private static ConstraintConfiguration configurationFromTag(CompoundTag tag) {
        ConstraintConfiguration.Builder builder = ConstraintConfiguration.builder();
        // putBoolean stores a byte tag, so the presence check looks for TAG_BYTE.
        if (tag.contains(KEY_CONTACTS_ENABLED, Tag.TAG_BYTE)) {
            builder.contactsEnabled(tag.getBoolean(KEY_CONTACTS_ENABLED));
        }
        // Each limit entry is passed to the builder in the order it appears in the list. An
        // unknown axis name throws and makes readRecords skip the whole record.
        if (tag.contains(KEY_GENERIC_LIMITS, Tag.TAG_LIST)) {
            for (Tag limitTag : tag.getList(KEY_GENERIC_LIMITS, Tag.TAG_COMPOUND)) {
                CompoundTag limit = (CompoundTag) limitTag;
                ConstraintAxis axis = ConstraintAxis.valueOf(limit.getString(KEY_AXIS));
                builder.genericLimit(axis, limit.getDouble(KEY_MIN), limit.getDouble(KEY_MAX));
            }
        }
        return builder.build();
    }

    private static CompoundTag genericLimitToTag(ConstraintAxis axis, ConstraintConfiguration.AxisLimit limit) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_AXIS, axis.name());
        tag.putDouble(KEY_MIN, limit.min());
        tag.putDouble(KEY_MAX, limit.max());
        return tag;
    }

    /**
     * The vector is stored as three doubles under x, y and z.
     */
    private static CompoundTag vectorToTag(Vector3d vector) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(KEY_X, vector.x);
        tag.putDouble(KEY_Y, vector.y);
        tag.putDouble(KEY_Z, vector.z);
        return tag;
    }

    private static Vector3d vectorFromTag(CompoundTag tag) {
        return new Vector3d(tag.getDouble(KEY_X), tag.getDouble(KEY_Y), tag.getDouble(KEY_Z));
    }

    /**
     * The components are stored as x, y, z and w, the same argument order that quaternionFromTag
     * passes to the Quaterniond constructor.
     */
    private static CompoundTag quaternionToTag(Quaterniond quaternion) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(KEY_X, quaternion.x);
        tag.putDouble(KEY_Y, quaternion.y);
        tag.putDouble(KEY_Z, quaternion.z);
        tag.putDouble(KEY_W, quaternion.w);
        return tag;
    }

    private static Quaterniond quaternionFromTag(CompoundTag tag) {
        return new Quaterniond(tag.getDouble(KEY_X), tag.getDouble(KEY_Y), tag.getDouble(KEY_Z), tag.getDouble(KEY_W));
    }

    /**
     * An id that is null or blank falls back to the overworld. Any other value is parsed as is, so
     * an invalid id throws.
     */
    private static ResourceKey<Level> parseDimension(String id) {
        String value = id == null || id.isBlank() ? DEFAULT_DIMENSION : id;
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(value));
    }
}
