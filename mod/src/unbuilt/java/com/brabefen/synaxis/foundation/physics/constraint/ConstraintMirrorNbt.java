/*
 * Converts constraint mirror records to and from NBT for ConstraintMirrorSavedData. Writing sorts
 * the records and turns each one into a compound holding a key, a spec and a status. The key holds
 * the owner's dimension and packed block position plus a name. The spec holds a kind tag, two
 * bodies and the kind's own vectors, quaternions and locked axes. Reading walks the list back
 * through the same helpers, and any record whose parsing throws a RuntimeException is logged and
 * skipped, so one bad entry does not lose the rest. The *ToTag and *FromTag pairs must stay
 * symmetric in key names and field order.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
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

final class ConstraintMirrorNbt {
    private static final String KEY_RECORDS = "records";
    private static final String KEY_KEY = "key";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SPEC = "spec";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_POS = "pos";
    private static final String KEY_ID = "id";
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
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_W = "w";
    /**
     * Used by parseDimension when the stored dimension string is null or blank.
     */
    private static final String DEFAULT_DIMENSION = "minecraft:overworld";

    private ConstraintMirrorNbt() {
    }

    static void writeRecords(CompoundTag tag, java.util.Collection<ConstraintMirrorRecord> records) {
        ListTag recordTags = new ListTag();
        // Sorts by the owner's packed BlockPos long, then by name string, so each save writes the
        // same order no matter what order the map holds. For example, owners packing to 3 and 5
        // write 3 first. Two records at the same position compare names, so "synaxis:a" comes
        // before "synaxis:b". The dimension takes no part in the order.
        records.stream()
                .sorted(Comparator.<ConstraintMirrorRecord>comparingLong(record -> record.key().owner().pos().asLong())
                        .thenComparing(record -> record.key().name().toString()))
                .map(ConstraintMirrorNbt::toTag)
                .forEach(recordTags::add);
        tag.put(KEY_RECORDS, recordTags);
    }

    static List<ConstraintMirrorRecord> readRecords(CompoundTag tag) {
        if (tag == null || !tag.contains(KEY_RECORDS, Tag.TAG_LIST)) {
            return List.of();
        }
        ArrayList<ConstraintMirrorRecord> records = new ArrayList<>();
        // Each element is cast to CompoundTag inside the try block, so a failed cast is caught and
        // that element is skipped like any other bad record.
        for (Tag recordTag : tag.getList(KEY_RECORDS, Tag.TAG_COMPOUND)) {
            try {
                records.add(fromTag((CompoundTag) recordTag));
            } catch (RuntimeException e) {
                Synaxis.LOGGER.warn("Skipping invalid constraint mirror record", e);
            }
        }
        // Returns an immutable list. An absent or non-list "records" entry gives an empty list
        // instead of an error.
        return List.copyOf(records);
    }

    private static CompoundTag toTag(ConstraintMirrorRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_KEY, keyToTag(record.key()));
        tag.put(KEY_SPEC, specToTag(record.spec()));
        tag.putString(KEY_STATUS, record.status().name());
        return tag;
    }

    private static ConstraintMirrorRecord fromTag(CompoundTag tag) {
        ConstraintKey key = keyFromTag(tag.getCompound(KEY_KEY));
        ConstraintSpec spec = specFromTag(tag.getCompound(KEY_SPEC));
        // An empty or unknown status string makes valueOf throw, which drops this record in
        // readRecords.
        ConstraintStatus status = ConstraintStatus.valueOf(tag.getString(KEY_STATUS));
        // REMOVED is rejected here with its own message. The ConstraintMirrorRecord constructor
        // rejects it too.
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed mirror records are not supported");
        }
        return new ConstraintMirrorRecord(key, spec, status);
    }

    private static CompoundTag keyToTag(ConstraintKey key) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_OWNER, worldBlockPosToTag(key.owner()));
        tag.putString(KEY_NAME, key.name().toString());
        return tag;
    }

    private static ConstraintKey keyFromTag(CompoundTag tag) {
        return new ConstraintKey(
                worldBlockPosFromTag(tag.getCompound(KEY_OWNER)),
                ResourceLocation.parse(tag.getString(KEY_NAME))
        );
    }

    private static CompoundTag worldBlockPosToTag(WorldBlockPos worldBlockPos) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_DIMENSION, worldBlockPos.dimension().location().toString());
        // BlockPos.asLong packs x, y and z into one long. worldBlockPosFromTag undoes it with
        // BlockPos.of.
        tag.putLong(KEY_POS, worldBlockPos.pos().asLong());
        return tag;
    }

    private static WorldBlockPos worldBlockPosFromTag(CompoundTag tag) {
        return new WorldBlockPos(parseDimension(tag.getString(KEY_DIMENSION)), BlockPos.of(tag.getLong(KEY_POS)));
    }

    private static CompoundTag bodyToTag(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_DIMENSION, bodyId.dimension().location().toString());
        // The body's UUID is stored beside its dimension, and bodyFromTag reads it back with
        // getUUID.
        tag.putUUID(KEY_ID, bodyId.id());
        return tag;
    }

    private static BodyId bodyFromTag(CompoundTag tag) {
        return new BodyId(parseDimension(tag.getString(KEY_DIMENSION)), tag.getUUID(KEY_ID));
    }

    private static CompoundTag specToTag(ConstraintSpec spec) {
        CompoundTag tag = new CompoundTag();
        // The kind name written here is what specFromTag passes to ConstraintKind.valueOf.
        // Renaming an enum constant would stop older saves from loading.
        tag.putString(KEY_TYPE, ConstraintKind.fromSpec(spec).name());
        tag.put(KEY_BODY_A, bodyToTag(spec.bodyA()));
        tag.put(KEY_BODY_B, bodyToTag(spec.bodyB()));
        // Each branch copies its fields into fresh Vector3d or Quaterniond objects before passing
        // them to the writer helpers. The branches test the same classes as
        // ConstraintKind.fromSpec.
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
        // Only reached for a spec class outside the four handled above, though fromSpec at the top
        // would already have thrown for such a class.
        throw new IllegalArgumentException("Unsupported constraint spec: " + spec.getClass().getName());
    }

    private static ConstraintSpec specFromTag(CompoundTag tag) {
        BodyId bodyA = bodyFromTag(tag.getCompound(KEY_BODY_A));
        BodyId bodyB = bodyFromTag(tag.getCompound(KEY_BODY_B));
        // An unknown type string throws here, after both bodies have been parsed. The switch below
        // is an exhaustive switch expression over the enum, so adding a ConstraintKind constant
        // without a case will not compile.
        ConstraintKind kind = ConstraintKind.valueOf(tag.getString(KEY_TYPE));
        return switch (kind) {
            case FIXED -> new FixedConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_ORIENTATION))
            );
            case FREE -> new FreeConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_ORIENTATION))
            );
            case GENERIC -> new GenericConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    quaternionFromTag(tag.getCompound(KEY_FRAME_A)),
                    quaternionFromTag(tag.getCompound(KEY_FRAME_B)),
                    axesFromTag(tag.getList(KEY_LOCKED_AXES, Tag.TAG_STRING))
            );
            case ROTARY -> new RotaryConstraintSpec(
                    bodyA,
                    bodyB,
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_A)),
                    vectorFromTag(tag.getCompound(KEY_ANCHOR_B)),
                    vectorFromTag(tag.getCompound(KEY_NORMAL_A)),
                    vectorFromTag(tag.getCompound(KEY_NORMAL_B))
            );
        };
    }

    private static ListTag axesToTag(Collection<ConstraintAxis> axes) {
        ListTag tag = new ListTag();
        // A null collection gives an empty list, which axesFromTag reads back as an empty set.
        if (axes == null) {
            return tag;
        }
        // Axes are written in name order, so for example {LINEAR_Y, ANGULAR_X} is stored as
        // ["ANGULAR_X", "LINEAR_Y"].
        axes.stream()
                .sorted(Comparator.comparing(Enum::name))
                .map(axis -> StringTag.valueOf(axis.name()))
                .forEach(tag::add);
        return tag;
    }

    private static Set<ConstraintAxis> axesFromTag(ListTag tag) {
        EnumSet<ConstraintAxis> axes = EnumSet.noneOf(ConstraintAxis.class);
        if (tag == null) {
            return axes;
        }
        // The list is read only as strings (TAG_STRING). Repeated names collapse in the EnumSet,
        // and an unknown name throws in valueOf, which drops the whole record.
        for (int i = 0; i < tag.size(); i++) {
            axes.add(ConstraintAxis.valueOf(tag.getString(i)));
        }
        return axes;
    }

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

    private static CompoundTag quaternionToTag(Quaterniond quaternion) {
        CompoundTag tag = new CompoundTag();
        // Components are stored as x, y, z, w. quaternionFromTag passes them back in the same
        // order to the (x, y, z, w) Quaterniond constructor.
        tag.putDouble(KEY_X, quaternion.x);
        tag.putDouble(KEY_Y, quaternion.y);
        tag.putDouble(KEY_Z, quaternion.z);
        tag.putDouble(KEY_W, quaternion.w);
        return tag;
    }

    private static Quaterniond quaternionFromTag(CompoundTag tag) {
        return new Quaterniond(tag.getDouble(KEY_X), tag.getDouble(KEY_Y), tag.getDouble(KEY_Z), tag.getDouble(KEY_W));
    }

    private static ResourceKey<Level> parseDimension(String id) {
        // A missing dimension string comes back as "" from getString, so it falls back to the
        // overworld. A malformed identifier still throws in ResourceLocation.parse.
        String value = id == null || id.isBlank() ? DEFAULT_DIMENSION : id;
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(value));
    }
}
