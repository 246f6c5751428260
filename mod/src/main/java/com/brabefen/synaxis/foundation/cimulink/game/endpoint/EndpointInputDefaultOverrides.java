/*
 * Stores per-endpoint overrides of input port default values as an NBT compound holding an entries
 * list of name and value compounds, and applies them to schemas and circuit definitions. Every
 * read goes through compatibleValues, which keeps only entries that name an existing input and
 * decode to a value that port's type accepts. Every write goes through write, which emits entries
 * in the schema's input order. Reconciling against a changed schema therefore drops overrides for
 * removed or retyped ports, while effectiveSchema and effectiveDefinition replace declared input
 * defaults with the surviving overrides and leave outputs untouched.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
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

public final class EndpointInputDefaultOverrides {
    /**
     * Decoding converts any serialized form to NBT, keeps it only if it is a compound and
     * otherwise yields an empty one; both directions copy, so the codec never shares a tag with
     * its caller.
     */
    public static final Codec<CompoundTag> CODEC = Codec.PASSTHROUGH.xmap(
            dynamic -> {
                Tag tag = dynamic.convert(NbtOps.INSTANCE).getValue();
                return tag instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, copyOf(tag))
    );

    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";

    private EndpointInputDefaultOverrides() {
    }

    public static CompoundTag empty() {
        return new CompoundTag();
    }

    public static CompoundTag copyOf(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * Null counts as an empty compound, so null and empty() compare equal. A written tag with an
     * empty entries list still differs from empty(), which has no entries key.
     */
    public static boolean equivalent(CompoundTag left, CompoundTag right) {
        return Objects.equals(copyOf(left), copyOf(right));
    }

    public static ComponentSchema effectiveSchema(
            ComponentSchema schema,
            CompoundTag overrides
    ) {
        if (schema == null) {
            // A missing schema yields one with no inputs or outputs rather than null.
            return ComponentSchema.of(List.of(), List.of());
        }
        Map<String, SignalValue> values = compatibleValues(overrides, schema);
        return ComponentSchema.of(
                schema.inputs().stream()
                        .map(port -> effectivePort(port, values.get(port.name())))
                        .toList(),
                schema.outputs()
        );
    }

    public static CircuitDefinition effectiveDefinition(
            CircuitDefinition definition,
            CompoundTag overrides
    ) {
        // Public inputs and outputs form the schema used to filter overrides; nodes and links pass
        // through unchanged.
        CircuitDefinition safe = definition == null ? CircuitDefinition.empty() : definition;
        ComponentSchema schema = ComponentSchema.of(safe.publicInputs(), safe.publicOutputs());
        Map<String, SignalValue> values = compatibleValues(overrides, schema);
        return new CircuitDefinition(
                safe.publicInputs().stream()
                        .map(port -> effectivePort(port, values.get(port.name())))
                        .toList(),
                safe.publicOutputs(),
                safe.nodes(),
                safe.links()
        );
    }

    public static CompoundTag reconcile(
            CompoundTag previous,
            ComponentSchema schema
    ) {
        // Example: previous holds entries for a and gone, and the schema inputs are a and b; the
        // result holds only a, since gone is unknown and b has no value.
        return write(compatibleValues(previous, schema), schema);
    }

    public static CompoundTag reconcile(
            CompoundTag previous,
            CircuitDefinition definition
    ) {
        CircuitDefinition safe = definition == null ? CircuitDefinition.empty() : definition;
        return reconcile(previous, ComponentSchema.of(safe.publicInputs(), safe.publicOutputs()));
    }

    public static CompoundTag withInputDefault(
            CompoundTag previous,
            ComponentSchema schema,
            String portName,
            SignalValue value
    ) {
        if (schema == null) {
            throw new IllegalArgumentException("Input default override requires a schema");
        }
        PortDef port = schema.input(portName);
        // Unlike reads, which skip them, an incompatible explicit value is an error here.
        if (!port.type().accepts(value)) {
            throw new IllegalArgumentException(
                    "Default value for input " + portName
                            + " does not match " + port.type().kind()
            );
        }
        // Existing overrides are filtered against the schema first, so this also discards stale
        // entries; the put replaces any earlier value for the same port.
        Map<String, SignalValue> values = compatibleValues(previous, schema);
        values.put(port.name(), value);
        return write(values, schema);
    }

    private static PortDef effectivePort(
            PortDef declared,
            SignalValue override
    ) {
        // Falls back to the declared default when there is no override or the stored value no
        // longer fits the port type.
        SignalValue value = override != null && declared.type().accepts(override)
                ? override
                : declared.defaultValue();
        return PortDef.input(declared.name(), declared.type(), value);
    }

    private static Map<String, SignalValue> compatibleValues(
            CompoundTag tag,
            ComponentSchema schema
    ) {
        Map<String, SignalValue> values = new LinkedHashMap<>();
        if (tag == null || schema == null || !tag.contains(KEY_ENTRIES, Tag.TAG_LIST)) {
            return values;
        }
        // Entries that are not compounds, name an unknown input, lack a value compound or fail to
        // decode are skipped. A later entry for the same name overwrites an earlier one.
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
                value = CimulinkCircuitNbt.signalValueFromTag(
                        entry.getCompound(KEY_VALUE),
                        port.type()
                );
            } catch (RuntimeException ignored) {
                // Entries that cannot be read as the port's type are skipped.
                continue;
            }
            if (port.type().accepts(value)) {
                values.put(name, value);
            }
        }
        return values;
    }

    private static CompoundTag write(
            Map<String, SignalValue> values,
            ComponentSchema schema
    ) {
        CompoundTag tag = new CompoundTag();
        ListTag entries = new ListTag();
        // Without a schema the result still carries an empty entries list.
        if (schema != null) {
            for (PortDef port : schema.inputs()) {
                SignalValue value = values.get(port.name());
                // Values for names outside the schema inputs are dropped because iteration runs
                // over the schema, not the map.
                if (value == null || !port.type().accepts(value)) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.putString(KEY_NAME, port.name());
                entry.put(KEY_VALUE, CimulinkCircuitNbt.signalValueToTag(value));
                entries.add(entry);
            }
        }
        tag.put(KEY_ENTRIES, entries);
        return tag;
    }
}
