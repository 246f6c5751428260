/*
 * Describes which plant a proxy component is wired to and which of that plant's ports it exposes,
 * and converts this description to and from NBT. The canonical constructor replaces each null with
 * a placeholder constant and rebuilds the enabled port sets as unmodifiable ordered sets without
 * blank names, so later code can read every field without null checks. exposedSchema and
 * supportedDomains derive the visible ports and execution domains from the stored target schema,
 * capabilities and attach mode, while trimmedTo and withEnabledPorts return narrowed copies. toTag
 * and fromTag back the codec, and decoding tolerates missing keys.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record PlantProxyConfig(
        PlantProxyAttachMode attachMode,
        EndpointId routePlantId,
        ComponentTypeId targetComponentType,
        ComponentSchema targetSchema,
        PlantCapabilities targetCapabilities,
        Set<String> enabledInputPorts,
        Set<String> enabledOutputPorts
) implements ComponentConfig {
    /**
     * Marks an unset route; hasActiveRoute treats a route holding this UUID as no route.
     */
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static final EndpointId NIL_ENDPOINT = EndpointId.of(NIL_UUID);
    /**
     * Stands in for a missing or unparsable target type when decoding.
     */
    public static final ComponentTypeId UNKNOWN_TYPE = ComponentTypeId.of("synaxis:plant_proxy/unknown");
    public static final ComponentSchema EMPTY_SCHEMA = ComponentSchema.of(List.of(), List.of());
    public static final PlantCapabilities EMPTY_CAPABILITIES = new PlantCapabilities(List.of(), List.of(), false, false, false);
    /**
     * Round-trips through a compound tag: decoding calls fromTag and encoding calls toTag.
     */
    public static final Codec<PlantProxyConfig> CODEC = SynaxisCodecs.COMPOUND_TAG_CODEC.xmap(
            PlantProxyConfig::fromTag,
            PlantProxyConfig::toTag
    );

    private static final String KEY_MODE = "mode";
    private static final String KEY_ROUTE_ID = "route_id";
    private static final String KEY_COMPONENT_TYPE = "component_type";
    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_CAPABILITIES = "capabilities";
    private static final String KEY_ENABLED_INPUTS = "enabled_inputs";
    private static final String KEY_ENABLED_OUTPUTS = "enabled_outputs";
    private static final String KEY_INPUTS = "inputs";
    private static final String KEY_OUTPUTS = "outputs";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_WRITABLE_INPUTS = "writable_inputs";
    private static final String KEY_READABLE_OUTPUTS = "readable_outputs";
    private static final String KEY_GAME_TICK = "game_tick";
    private static final String KEY_PHYSICS_READONLY = "physics_readonly";
    private static final String KEY_PHYSICS_CONTROL = "physics_control";

    /**
     * Null arguments become NONE, NIL_ENDPOINT, UNKNOWN_TYPE, EMPTY_SCHEMA and EMPTY_CAPABILITIES;
     * the enabled sets are copied, so later changes to the caller's sets do not reach this record.
     */
    public PlantProxyConfig {
        attachMode = attachMode == null ? PlantProxyAttachMode.NONE : attachMode;
        routePlantId = routePlantId == null ? NIL_ENDPOINT : routePlantId;
        targetComponentType = targetComponentType == null ? UNKNOWN_TYPE : targetComponentType;
        targetSchema = targetSchema == null ? EMPTY_SCHEMA : targetSchema;
        targetCapabilities = targetCapabilities == null ? EMPTY_CAPABILITIES : targetCapabilities;
        enabledInputPorts = immutableOrderedSet(enabledInputPorts);
        enabledOutputPorts = immutableOrderedSet(enabledOutputPorts);
    }

    public static PlantProxyConfig empty() {
        return new PlantProxyConfig(PlantProxyAttachMode.NONE, NIL_ENDPOINT, UNKNOWN_TYPE, EMPTY_SCHEMA, EMPTY_CAPABILITIES, Set.of(), Set.of());
    }

    /**
     * Both a non-NONE attach mode and a plant id other than NIL_UUID are needed; either one alone
     * leaves the route inactive.
     */
    public boolean hasActiveRoute() {
        return attachMode != PlantProxyAttachMode.NONE && !NIL_UUID.equals(routePlantId.value());
    }

    /**
     * Keeps the target schema's order and port definitions, filtered by the enabled names; an
     * enabled name absent from the target exposes nothing. Example: target inputs [a, b, c] with
     * enabled {c, a, x} exposes [a, c].
     */
    public ComponentSchema exposedSchema() {
        return ComponentSchema.of(
                targetSchema.inputs().stream().filter(port -> enabledInputPorts.contains(port.name())).toList(),
                targetSchema.outputs().stream().filter(port -> enabledOutputPorts.contains(port.name())).toList()
        );
    }

    /**
     * NONE yields game tick only. Otherwise each capability flag adds its domain, and if no flag
     * is set game tick is added as a fallback, so the result is never empty. Example: only the
     * physics readonly flag set gives just PHYSICS_SUBSTEP_READONLY, without GAME_TICK.
     */
    public Set<ExecutionDomain> supportedDomains() {
        if (attachMode == PlantProxyAttachMode.NONE) {
            return Set.of(ExecutionDomain.GAME_TICK);
        }
        EnumSet<ExecutionDomain> domains = EnumSet.noneOf(ExecutionDomain.class);
        if (targetCapabilities.supportsGameTick()) {
            domains.add(ExecutionDomain.GAME_TICK);
        }
        if (targetCapabilities.supportsPhysicsReadonly()) {
            domains.add(ExecutionDomain.PHYSICS_SUBSTEP_READONLY);
        }
        if (targetCapabilities.supportsPhysicsControl()) {
            domains.add(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL);
        }
        if (domains.isEmpty()) {
            domains.add(ExecutionDomain.GAME_TICK);
        }
        return Set.copyOf(domains);
    }

    public boolean supportsDomain(ExecutionDomain domain) {
        // A null domain is checked as GAME_TICK, which is still rejected when the set lacks it, as
        // in the readonly-only case.
        ExecutionDomain resolved = domain == null ? ExecutionDomain.GAME_TICK : domain;
        return supportedDomains().contains(resolved);
    }

    /**
     * Returns a copy whose new sets go through the constructor, so blank names are dropped and
     * null sets become empty.
     */
    public PlantProxyConfig withEnabledPorts(Set<String> inputs, Set<String> outputs) {
        return new PlantProxyConfig(attachMode, routePlantId, targetComponentType, targetSchema, targetCapabilities, inputs, outputs);
    }

    /**
     * Narrows the enabled sets to names present in the given schema, keeping their existing order;
     * a null schema clears both. Example: enabled inputs {b, a} against schema inputs [a, c]
     * leaves {a}.
     */
    public PlantProxyConfig trimmedTo(ComponentSchema schema) {
        ComponentSchema safeSchema = schema == null ? EMPTY_SCHEMA : schema;
        Set<String> inputNames = portNames(safeSchema.inputs());
        Set<String> outputNames = portNames(safeSchema.outputs());
        // Mutable copies are needed because the stored sets are unmodifiable and retainAll would
        // throw on them.
        LinkedHashSet<String> nextInputs = new LinkedHashSet<>(enabledInputPorts);
        LinkedHashSet<String> nextOutputs = new LinkedHashSet<>(enabledOutputPorts);
        nextInputs.retainAll(inputNames);
        nextOutputs.retainAll(outputNames);
        return withEnabledPorts(nextInputs, nextOutputs);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_MODE, attachMode.serializedName());
        tag.putUUID(KEY_ROUTE_ID, routePlantId.value());
        tag.putString(KEY_COMPONENT_TYPE, targetComponentType.value());
        tag.put(KEY_SCHEMA, schemaToTag(targetSchema));
        tag.put(KEY_CAPABILITIES, capabilitiesToTag(targetCapabilities));
        tag.put(KEY_ENABLED_INPUTS, stringListToTag(enabledInputPorts));
        tag.put(KEY_ENABLED_OUTPUTS, stringListToTag(enabledOutputPorts));
        return tag;
    }

    /**
     * A null or empty tag decodes to empty(). Otherwise missing keys fall back through Minecraft's
     * getters, which return an empty string, compound or list: an absent route becomes NIL_UUID,
     * an absent type UNKNOWN_TYPE and an absent schema EMPTY_SCHEMA.
     */
    public static PlantProxyConfig fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return empty();
        }
        // The schema is decoded first because capabilitiesFromTag falls back to it when the
        // capabilities compound is absent.
        ComponentSchema schema = schemaFromTag(tag.getCompound(KEY_SCHEMA));
        return new PlantProxyConfig(
                PlantProxyAttachMode.parse(tag.getString(KEY_MODE)),
                EndpointId.of(tag.hasUUID(KEY_ROUTE_ID) ? tag.getUUID(KEY_ROUTE_ID) : NIL_UUID),
                componentType(tag.getString(KEY_COMPONENT_TYPE)),
                schema,
                capabilitiesFromTag(tag.getCompound(KEY_CAPABILITIES), schema),
                stringsFromTag(tag.getList(KEY_ENABLED_INPUTS, Tag.TAG_STRING)),
                stringsFromTag(tag.getList(KEY_ENABLED_OUTPUTS, Tag.TAG_STRING))
        );
    }

    public static CompoundTag schemaToTag(ComponentSchema schema) {
        ComponentSchema safe = schema == null ? EMPTY_SCHEMA : schema;
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_INPUTS, portsToTag(safe.inputs()));
        tag.put(KEY_OUTPUTS, portsToTag(safe.outputs()));
        return tag;
    }

    public static ComponentSchema schemaFromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return EMPTY_SCHEMA;
        }
        return ComponentSchema.of(
                portsFromTag(tag.getList(KEY_INPUTS, Tag.TAG_COMPOUND)),
                portsFromTag(tag.getList(KEY_OUTPUTS, Tag.TAG_COMPOUND))
        );
    }

    public static CompoundTag capabilitiesToTag(PlantCapabilities capabilities) {
        PlantCapabilities safe = capabilities == null ? EMPTY_CAPABILITIES : capabilities;
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_WRITABLE_INPUTS, stringListToTag(safe.writableInputs()));
        tag.put(KEY_READABLE_OUTPUTS, stringListToTag(safe.readableOutputs()));
        tag.putBoolean(KEY_GAME_TICK, safe.supportsGameTick());
        tag.putBoolean(KEY_PHYSICS_READONLY, safe.supportsPhysicsReadonly());
        tag.putBoolean(KEY_PHYSICS_CONTROL, safe.supportsPhysicsControl());
        return tag;
    }

    /**
     * With a missing or empty tag, every schema input counts as writable and every output as
     * readable, with all domain flags false, so supportedDomains falls back to game tick for an
     * attached proxy. A present tag is read as written, with duplicate and blank names dropped by
     * stringsFromTag.
     */
    public static PlantCapabilities capabilitiesFromTag(CompoundTag tag, ComponentSchema fallbackSchema) {
        ComponentSchema schema = fallbackSchema == null ? EMPTY_SCHEMA : fallbackSchema;
        if (tag == null || tag.isEmpty()) {
            return new PlantCapabilities(
                    schema.inputs().stream().map(PortDef::name).toList(),
                    schema.outputs().stream().map(PortDef::name).toList(),
                    false,
                    false,
                    false
            );
        }
        return new PlantCapabilities(
                List.copyOf(stringsFromTag(tag.getList(KEY_WRITABLE_INPUTS, Tag.TAG_STRING))),
                List.copyOf(stringsFromTag(tag.getList(KEY_READABLE_OUTPUTS, Tag.TAG_STRING))),
                tag.getBoolean(KEY_GAME_TICK),
                tag.getBoolean(KEY_PHYSICS_READONLY),
                tag.getBoolean(KEY_PHYSICS_CONTROL)
        );
    }

    /**
     * Returns a mutable ordered set of the names; a null list gives an empty set.
     */
    public static Set<String> portNames(List<PortDef> ports) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (ports != null) {
            ports.forEach(port -> names.add(port.name()));
        }
        return names;
    }

    /**
     * Drops null and blank names, keeps first-seen order and collapses duplicates.
     */
    private static Set<String> immutableOrderedSet(Set<String> values) {
        LinkedHashSet<String> copy = new LinkedHashSet<>();
        if (values != null) {
            values.stream().filter(value -> value != null && !value.isBlank()).forEach(copy::add);
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Blank strings and strings that ComponentTypeId.of rejects with IllegalArgumentException both
     * map to UNKNOWN_TYPE rather than failing the decode.
     */
    private static ComponentTypeId componentType(String value) {
        if (value == null || value.isBlank()) {
            return UNKNOWN_TYPE;
        }
        try {
            return ComponentTypeId.of(value);
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN_TYPE;
        }
    }

    private static ListTag portsToTag(List<PortDef> ports) {
        ListTag list = new ListTag();
        if (ports != null) {
            // Null entries are skipped so they never reach portToTag.
            ports.stream().filter(port -> port != null).map(PlantProxyConfig::portToTag).forEach(list::add);
        }
        return list;
    }

    private static List<PortDef> portsFromTag(ListTag list) {
        if (list == null || list.isEmpty()) {
            return List.of();
        }
        // Entries that are not compounds are skipped instead of failing the whole list.
        return list.stream()
                .filter(CompoundTag.class::isInstance)
                .map(CompoundTag.class::cast)
                .map(PlantProxyConfig::portFromTag)
                .toList();
    }

    private static CompoundTag portToTag(PortDef port) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_NAME, port.name());
        // Direction is stored as the lowercase enum name, which parseDirection accepts by
        // upper-casing it again.
        tag.putString(KEY_DIRECTION, port.direction().name().toLowerCase(Locale.ROOT));
        tag.put(KEY_TYPE, CimulinkCircuitNbt.signalTypeToTag(port.type()));
        tag.put(KEY_DEFAULT, CimulinkCircuitNbt.signalValueToTag(port.defaultValue()));
        return tag;
    }

    private static PortDef portFromTag(CompoundTag tag) {
        SignalType type = CimulinkCircuitNbt.signalTypeFromTag(tag.getCompound(KEY_TYPE));
        // A missing default falls back to the signal type's own default value.
        SignalValue defaultValue = tag.contains(KEY_DEFAULT, Tag.TAG_COMPOUND)
                ? CimulinkCircuitNbt.signalValueFromTag(tag.getCompound(KEY_DEFAULT), type)
                : type.defaultValue();
        return new PortDef(tag.getString(KEY_NAME), parseDirection(tag.getString(KEY_DIRECTION)), type, defaultValue);
    }

    private static PortDirection parseDirection(String value) {
        // Matching is trimmed and case-insensitive; any unrecognised or empty value, including a
        // missing key, reads as INPUT.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "OUTPUT" -> PortDirection.OUTPUT;
            case "INPUT" -> PortDirection.INPUT;
            default -> PortDirection.INPUT;
        };
    }

    private static ListTag stringListToTag(Iterable<String> values) {
        ListTag list = new ListTag();
        if (values != null) {
            for (String value : values) {
                // Null and blank names are not written, matching what the constructor and
                // stringsFromTag keep.
                if (value != null && !value.isBlank()) {
                    list.add(StringTag.valueOf(value));
                }
            }
        }
        return list;
    }

    private static Set<String> stringsFromTag(ListTag list) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (list != null) {
            for (Tag entry : list) {
                // getAsString is taken from each entry whatever its tag type; blank results are
                // dropped and duplicates collapse in the ordered set.
                String value = entry.getAsString();
                if (value != null && !value.isBlank()) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
