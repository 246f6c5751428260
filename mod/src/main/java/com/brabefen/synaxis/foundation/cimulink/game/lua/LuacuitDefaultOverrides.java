/*
 * Stores per-input default overrides for a script component as an NBT compound that holds an
 * "entries" list of name and value pairs. Every read goes through compatibleValues, which keeps
 * only entries that name an input of the given schema and whose decoded value that port's type
 * accepts. Every tag produced goes through write, which emits entries in schema input order.
 * effectiveSchema lays the overrides over a definition's declared inputs,
 * reconcileAfterSourceApply and withInputDefault build new override tags from old ones, and the
 * command helpers pack or unpack a single port and value pair.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class LuacuitDefaultOverrides {
    /**
     * Decoding converts the dynamic value to NBT and falls back to an empty compound when the
     * result is not a compound. Both directions copy the tag, so the codec and its caller never
     * hold the same tag.
     */
    public static final Codec<CompoundTag> CODEC = Codec.PASSTHROUGH.xmap(
        dynamic -> {
            Tag tag = dynamic.convert(NbtOps.INSTANCE).getValue();
            return tag instanceof CompoundTag compound ? copyOf(compound) : new CompoundTag();
        },
        tag -> new Dynamic<>(NbtOps.INSTANCE, copyOf(tag))
    );

    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_PORT = "port";

    private LuacuitDefaultOverrides() {
    }

    public static CompoundTag empty() {
        return new CompoundTag();
    }

    public static CompoundTag copyOf(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * Both sides are copied first, so a null tag and an empty compound count as equal.
     */
    public static boolean equivalent(CompoundTag left, CompoundTag right) {
        return Objects.equals(copyOf(left), copyOf(right));
    }

    /**
     * With no definition, the result has no ports. Otherwise each declared input keeps its name
     * and type but takes the stored override when one is valid, and its declared default when not.
     * Outputs pass through unchanged, so an empty override tag yields exactly the declared schema.
     */
    public static ComponentSchema effectiveSchema(LuacuitDefinition definition, CompoundTag overrides) {
        if (definition == null) {
            return ComponentSchema.of(List.of(), List.of());
        }
        ComponentSchema declaredSchema = definition.schema();
        Map<String, SignalValue> values = compatibleValues(overrides, declaredSchema);
        return ComponentSchema.of(
            definition.inputDeclarations()
                .stream()
                .map(declaration -> effectivePort(declaration.port(), values.get(declaration.port().name())))
                .toList(),
            definition.outputs()
        );
    }

    /**
     * Keeps the previous overrides that still fit the new schema, then lets any default written
     * explicitly in the source replace them. Example: previous speed=3, and the new source
     * declares speed with an explicit default of 5, so the result stores speed=5. An input without
     * an explicit default keeps 3.
     */
    public static CompoundTag reconcileAfterSourceApply(CompoundTag previous, LuacuitDefinition definition) {
        if (definition == null) {
            return empty();
        }
        ComponentSchema declaredSchema = definition.schema();
        Map<String, SignalValue> values = compatibleValues(previous, declaredSchema);
        for (LuacuitInputDeclaration declaration : definition.inputDeclarations()) {
            if (declaration.defaultDeclared()) {
                values.put(declaration.port().name(), declaration.port().defaultValue());
            }
        }
        return write(values, declaredSchema);
    }

    public static CompoundTag withInputDefault(
        CompoundTag previous,
        ComponentSchema schema,
        String name,
        SignalValue defaultValue
    ) {
        if (schema == null) {
            throw new IllegalArgumentException("Luacuit default override requires a schema");
        }
        PortDef port = schema.input(name);
        // A value the port type does not accept is rejected here rather than stored, since
        // compatibleValues would drop it on the next read anyway.
        if (!port.type().accepts(defaultValue)) {
            throw new IllegalArgumentException("Default value for Luacuit input " + name + " does not match " + port.type().kind());
        }
        Map<String, SignalValue> values = compatibleValues(previous, schema);
        // Keys by the port's own name, so this replaces any earlier override for the same input
        // and keeps the overrides for other inputs.
        values.put(port.name(), defaultValue);
        return write(values, schema);
    }

    public static CompoundTag commandPayload(String port, SignalValue value) {
        CompoundTag tag = new CompoundTag();
        // A null port is written as an empty string, so the payload always has the port key.
        tag.putString(KEY_PORT, port == null ? "" : port);
        tag.put(KEY_VALUE, CimulinkCircuitNbt.signalValueToTag(value));
        return tag;
    }

    public static String commandPortName(CompoundTag payload) {
        return payload == null ? "" : payload.getString(KEY_PORT);
    }

    /**
     * The caller supplies the expected type because the value tag is decoded against it. A null
     * payload or a missing value is read from an empty compound.
     */
    public static SignalValue commandValue(CompoundTag payload, SignalType type) {
        CompoundTag safePayload = payload == null ? new CompoundTag() : payload;
        return CimulinkCircuitNbt.signalValueFromTag(safePayload.getCompound(KEY_VALUE), type);
    }

    private static PortDef effectivePort(PortDef declared, SignalValue override) {
        // An override of the wrong type falls back to the declared default instead of failing.
        SignalValue value = override != null && declared.type().accepts(override) ? override : declared.defaultValue();
        return PortDef.input(declared.name(), declared.type(), value);
    }

    /**
     * Builds an insertion-ordered, mutable map that callers add to. It skips non-compound entries,
     * names that are not inputs of the schema, entries without a compound value, values that fail
     * to decode and values the port type rejects. A later entry with the same name replaces an
     * earlier one. A null tag, a null schema or a tag with no entries list gives an empty map.
     */
    private static Map<String, SignalValue> compatibleValues(CompoundTag tag, ComponentSchema schema) {
        Map<String, SignalValue> values = new LinkedHashMap<>();
        if (tag == null || schema == null || !tag.contains(KEY_ENTRIES, Tag.TAG_LIST)) {
            return values;
        }
        ListTag entries = tag.getList(KEY_ENTRIES, Tag.TAG_COMPOUND);
        for (Tag rawEntry : entries) {
            if (!(rawEntry instanceof CompoundTag entry)) {
                continue;
            }
            String name = entry.getString(KEY_NAME);
            if (!schema.hasInput(name) || !entry.contains(KEY_VALUE, Tag.TAG_COMPOUND)) {
                continue;
            }
            PortDef port = schema.input(name);
            SignalValue value;
            try {
                value = CimulinkCircuitNbt.signalValueFromTag(entry.getCompound(KEY_VALUE), port.type());
            } catch (RuntimeException ignored) {
                continue;
            }
            if (port.type().accepts(value)) {
                values.put(name, value);
            }
        }
        return values;
    }

    /**
     * Emits entries in schema input order, not map order, and drops values for names outside the
     * schema or of the wrong type. The entries list is written even when it is empty.
     */
    private static CompoundTag write(Map<String, SignalValue> values, ComponentSchema schema) {
        CompoundTag tag = new CompoundTag();
        ListTag entries = new ListTag();
        if (schema != null) {
            for (PortDef port : schema.inputs()) {
                SignalValue value = values.get(port.name());
                if (value != null && port.type().accepts(value)) {
                    CompoundTag entry = new CompoundTag();
                    entry.putString(KEY_NAME, port.name());
                    entry.put(KEY_VALUE, CimulinkCircuitNbt.signalValueToTag(value));
                    entries.add(entry);
                }
            }
        }
        tag.put(KEY_ENTRIES, entries);
        return tag;
    }

}
