/*
 * Holds a named circuit as a format version, a name, a circuit definition and a graph layout, and
 * converts the whole bundle to and from one NBT compound. The compact constructor replaces nulls
 * and non-positive versions with defaults, so every instance, including those from the with-copies
 * and from fromTag, has non-null parts. The definition is encoded by CimulinkCircuitNbt, and the
 * layout encodes itself.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A named, reusable circuit: the graph (component nodes + links + exposed boundary ports) plus its
 * editor layout.
 *
 * <p>The definition and layout are carried as typed values; {@link #toTag()} / {@link #fromTag(CompoundTag)}
 * bridge them to NBT.
 */
public record CircuitBlueprint(
        int formatVersion,
        String name,
        CircuitDefinition definition,
        GraphLayout layout
) {
    /**
     * The format used by empty() and substituted for any version of zero or less.
     */
    public static final int CURRENT_FORMAT = 1;

    private static final String KEY_FORMAT = "format";
    private static final String KEY_NAME = "name";
    private static final String KEY_DEFINITION = "definition";
    private static final String KEY_LAYOUT = "layout";

    public CircuitBlueprint {
        // A tag with no format key reads 0 from getInt, which is replaced here by 1.
        formatVersion = formatVersion <= 0 ? CURRENT_FORMAT : formatVersion;
        name = name == null ? "" : name;
        definition = definition == null ? CircuitDefinition.empty() : definition;
        layout = layout == null ? GraphLayout.empty() : layout;
    }

    public static CircuitBlueprint empty() {
        return new CircuitBlueprint(CURRENT_FORMAT, "", CircuitDefinition.empty(), GraphLayout.empty());
    }

    public CircuitBlueprint withName(String nextName) {
        // Each with-method goes through the canonical constructor, so, for example, withName(null)
        // yields an empty name.
        return new CircuitBlueprint(formatVersion, nextName, definition, layout);
    }

    public CircuitBlueprint withDefinition(CircuitDefinition nextDefinition) {
        return new CircuitBlueprint(formatVersion, name, nextDefinition, layout);
    }

    public CircuitBlueprint withLayout(GraphLayout nextLayout) {
        return new CircuitBlueprint(formatVersion, name, definition, nextLayout);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(KEY_FORMAT, formatVersion);
        tag.putString(KEY_NAME, name);
        tag.put(KEY_DEFINITION, CimulinkCircuitNbt.definitionToTag(definition));
        tag.put(KEY_LAYOUT, layout.toTag());
        return tag;
    }

    public static CircuitBlueprint fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            // A null or empty tag gives the same result as empty().
            return empty();
        }
        // A definition or layout entry that is missing or not a compound falls back to its empty
        // value instead of being decoded.
        return new CircuitBlueprint(
                tag.getInt(KEY_FORMAT),
                tag.getString(KEY_NAME),
                tag.contains(KEY_DEFINITION, Tag.TAG_COMPOUND)
                        ? CimulinkCircuitNbt.definitionFromTag(tag.getCompound(KEY_DEFINITION))
                        : CircuitDefinition.empty(),
                tag.contains(KEY_LAYOUT, Tag.TAG_COMPOUND)
                        ? GraphLayout.fromTag(tag.getCompound(KEY_LAYOUT))
                        : GraphLayout.empty()
        );
    }
}
