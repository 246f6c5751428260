/*
 * Converts the Cimulink link graph to and from Minecraft NBT: writeGraph stores each
 * non-tombstoned endpoint and link under the "endpoints" and "links" lists, and readEndpoints and
 * readLinks rebuild records from those lists. Each record is split into nested compounds by
 * private to/from pairs for addresses, body ids, schemas, ports and port references. Signal types
 * and values are handed to CimulinkCircuitNbt. State is never stored, so read endpoints always
 * come back UNLOADED and read links PENDING_BOTH, whatever they were when written.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class CimulinkGraphNbt {
    private static final String KEY_ENDPOINTS = "endpoints";
    private static final String KEY_LINKS = "links";

    private static final String KEY_ID = "id";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_BODY = "body";
    private static final String KEY_STRUCTURE_INSTANCE_ID = "structure_instance_id";
    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_INPUTS = "inputs";
    private static final String KEY_OUTPUTS = "outputs";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_PASTE_SESSION_ID = "paste_session_id";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_ENDPOINT_ID = "endpoint_id";
    private static final String KEY_PORT = "port";

    /**
     * NBT type id of a compound tag. getList returns an empty list when the key is missing or its
     * elements are another type, so every list read here yields only compounds and the casts below
     * hold.
     */
    private static final int COMPOUND_TAG = 10;

    private CimulinkGraphNbt() {
    }

    /**
     * Writes nothing when tag or graph is null. Tombstoned endpoints and links are filtered out,
     * so a deleted record vanishes from the save rather than being kept as a marker.
     */
    public static void writeGraph(CompoundTag tag, SavedCimulinkGraph graph, HolderLookup.Provider registries) {
        if (tag == null || graph == null) {
            return;
        }

        ListTag endpoints = new ListTag();
        graph.endpointRecords().stream()
                .filter(record -> record.state() != EndpointRecordState.TOMBSTONED)
                .map(CimulinkGraphNbt::endpointToTag)
                .forEach(endpoints::add);
        tag.put(KEY_ENDPOINTS, endpoints);

        ListTag links = new ListTag();
        graph.linkRecords().stream()
                .filter(record -> record.state() != LinkState.TOMBSTONED)
                .map(CimulinkGraphNbt::linkToTag)
                .forEach(links::add);
        tag.put(KEY_LINKS, links);
    }

    /**
     * Returns an immutable list, empty for a null tag or absent key. A malformed entry, such as an
     * unknown port direction, throws and aborts the whole read rather than skipping that one
     * entry.
     */
    public static List<EndpointRecord> readEndpoints(CompoundTag tag) {
        if (tag == null) {
            return List.of();
        }
        List<EndpointRecord> endpoints = new ArrayList<>();
        for (Tag endpointTag : tag.getList(KEY_ENDPOINTS, COMPOUND_TAG)) {
            endpoints.add(endpointFromTag((CompoundTag) endpointTag));
        }
        return List.copyOf(endpoints);
    }

    /**
     * Each link is rebuilt through LinkRecord.pending, so its constructor also rejects a stored
     * link whose two ends name the same endpoint and port.
     */
    public static List<LinkRecord> readLinks(CompoundTag tag) {
        if (tag == null) {
            return List.of();
        }
        List<LinkRecord> links = new ArrayList<>();
        for (Tag linkTag : tag.getList(KEY_LINKS, COMPOUND_TAG)) {
            links.add(linkFromTag((CompoundTag) linkTag));
        }
        return List.copyOf(links);
    }

    /**
     * Id and address are always written. The schema and paste session keys appear only when
     * present, and state is not written at all.
     */
    private static CompoundTag endpointToTag(EndpointRecord endpoint) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY_ID, endpoint.id().value());
        tag.put(KEY_ADDRESS, addressToTag(endpoint.lastKnownAddress()));
        endpoint.lastKnownSchema().ifPresent(schema -> tag.put(KEY_SCHEMA, schemaToTag(schema)));
        endpoint.pasteSessionId().ifPresent(uuid -> tag.putUUID(KEY_PASTE_SESSION_ID, uuid));
        return tag;
    }

    /**
     * Optional keys are tested with contains or hasUUID before reading, so an absent key maps to
     * Optional.empty. State is not stored, so the record starts as UNLOADED regardless of its
     * saved state.
     */
    private static EndpointRecord endpointFromTag(CompoundTag tag) {
        EndpointId id = EndpointId.of(tag.getUUID(KEY_ID));
        EndpointAddress address = addressFromTag(tag.getCompound(KEY_ADDRESS));
        Optional<ComponentSchema> schema = tag.contains(KEY_SCHEMA, COMPOUND_TAG)
                ? Optional.of(schemaFromTag(tag.getCompound(KEY_SCHEMA)))
                : Optional.empty();
        Optional<UUID> pasteSessionId = tag.hasUUID(KEY_PASTE_SESSION_ID)
                ? Optional.of(tag.getUUID(KEY_PASTE_SESSION_ID))
                : Optional.empty();
        return new EndpointRecord(id, address, EndpointRecordState.UNLOADED, schema, pasteSessionId);
    }

    /**
     * Only the id and the two port references are stored. State and diagnostic are dropped,
     * matching the reset to PENDING_BOTH in linkFromTag.
     */
    private static CompoundTag linkToTag(LinkRecord link) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY_ID, link.id().value());
        tag.put(KEY_FROM, portRefToTag(link.from()));
        tag.put(KEY_TO, portRefToTag(link.to()));
        return tag;
    }

    private static LinkRecord linkFromTag(CompoundTag tag) {
        return LinkRecord.pending(
                LinkId.of(tag.getUUID(KEY_ID)),
                portRefFromTag(tag.getCompound(KEY_FROM)),
                portRefFromTag(tag.getCompound(KEY_TO))
        );
    }

    /**
     * Dimension is stored as its resource location string, e.g. minecraft:overworld, and the
     * position as three separate ints. Body and structure instance keys are written only when
     * present.
     */
    private static CompoundTag addressToTag(EndpointAddress address) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_DIMENSION, address.dimension().location().toString());
        tag.putInt(KEY_X, address.pos().getX());
        tag.putInt(KEY_Y, address.pos().getY());
        tag.putInt(KEY_Z, address.pos().getZ());
        address.bodyId().ifPresent(bodyId -> tag.put(KEY_BODY, bodyIdToTag(bodyId)));
        address.structureInstanceId().ifPresent(uuid -> tag.putUUID(KEY_STRUCTURE_INSTANCE_ID, uuid));
        return tag;
    }

    /**
     * Builds the base address from dimension and position, then applies withBody and withStructure
     * only when their keys exist.
     */
    private static EndpointAddress addressFromTag(CompoundTag tag) {
        ResourceKey<Level> dimension = levelKey(tag.getString(KEY_DIMENSION));
        EndpointAddress address = EndpointAddress.of(
                dimension,
                new BlockPos(tag.getInt(KEY_X), tag.getInt(KEY_Y), tag.getInt(KEY_Z))
        );
        if (tag.contains(KEY_BODY, COMPOUND_TAG)) {
            address = address.withBody(Optional.of(bodyIdFromTag(tag.getCompound(KEY_BODY))));
        }
        if (tag.hasUUID(KEY_STRUCTURE_INSTANCE_ID)) {
            address = address.withStructure(Optional.of(tag.getUUID(KEY_STRUCTURE_INSTANCE_ID)));
        }
        return address;
    }

    /**
     * A body id carries its own dimension, written in the same string form as addresses and reread
     * through levelKey.
     */
    private static CompoundTag bodyIdToTag(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_DIMENSION, bodyId.dimension().location().toString());
        tag.putUUID(KEY_ID, bodyId.id());
        return tag;
    }

    private static BodyId bodyIdFromTag(CompoundTag tag) {
        return new BodyId(levelKey(tag.getString(KEY_DIMENSION)), tag.getUUID(KEY_ID));
    }

    /**
     * A null schema still writes both keys, each holding an empty list.
     */
    private static CompoundTag schemaToTag(ComponentSchema schema) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_INPUTS, portsToTag(schema == null ? List.of() : schema.inputs()));
        tag.put(KEY_OUTPUTS, portsToTag(schema == null ? List.of() : schema.outputs()));
        return tag;
    }

    /**
     * A missing inputs or outputs key reads as an empty list, so ComponentSchema.of receives no
     * ports for that side.
     */
    private static ComponentSchema schemaFromTag(CompoundTag tag) {
        return ComponentSchema.of(
                portsFromTag(tag.getList(KEY_INPUTS, COMPOUND_TAG)),
                portsFromTag(tag.getList(KEY_OUTPUTS, COMPOUND_TAG))
        );
    }

    /**
     * A null collection gives an empty list and null ports are skipped, so the stored list can be
     * shorter than the collection.
     */
    private static ListTag portsToTag(Collection<PortDef> ports) {
        ListTag list = new ListTag();
        if (ports == null) {
            return list;
        }
        ports.stream()
                .filter(port -> port != null)
                .map(CimulinkGraphNbt::portToTag)
                .forEach(list::add);
        return list;
    }

    private static List<PortDef> portsFromTag(ListTag list) {
        List<PortDef> ports = new ArrayList<>();
        for (Tag entry : list) {
            ports.add(portFromTag((CompoundTag) entry));
        }
        return List.copyOf(ports);
    }

    /**
     * Direction is stored as its lowercase enum name, so INPUT becomes "input"; parseDirection
     * upper-cases it back.
     */
    private static CompoundTag portToTag(PortDef port) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_NAME, port.name());
        tag.putString(KEY_DIRECTION, port.direction().name().toLowerCase(Locale.ROOT));
        tag.put(KEY_TYPE, CimulinkCircuitNbt.signalTypeToTag(port.type()));
        tag.put(KEY_DEFAULT, CimulinkCircuitNbt.signalValueToTag(port.defaultValue()));
        return tag;
    }

    /**
     * The type is decoded first because signalValueFromTag needs it to interpret the stored
     * default value.
     */
    private static PortDef portFromTag(CompoundTag tag) {
        SignalType type = CimulinkCircuitNbt.signalTypeFromTag(tag.getCompound(KEY_TYPE));
        SignalValue defaultValue = CimulinkCircuitNbt.signalValueFromTag(tag.getCompound(KEY_DEFAULT), type);
        return new PortDef(
                tag.getString(KEY_NAME),
                parseDirection(tag.getString(KEY_DIRECTION)),
                type,
                defaultValue
        );
    }

    private static CompoundTag portRefToTag(EndpointPortRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY_ENDPOINT_ID, ref.endpointId().value());
        tag.putString(KEY_PORT, ref.port());
        return tag;
    }

    private static EndpointPortRef portRefFromTag(CompoundTag tag) {
        return EndpointPortRef.of(EndpointId.of(tag.getUUID(KEY_ENDPOINT_ID)), tag.getString(KEY_PORT));
    }

    /**
     * ResourceLocation.parse rejects text that is not a valid location, so a corrupt dimension
     * string throws and fails the surrounding read.
     */
    private static ResourceKey<Level> levelKey(String value) {
        ResourceLocation id = ResourceLocation.parse(value);
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Trims and upper-cases before matching, so "input", " Output " and "OUTPUT" are all accepted.
     * Null and any other text end in IllegalArgumentException.
     */
    private static PortDirection parseDirection(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "INPUT" -> PortDirection.INPUT;
            case "OUTPUT" -> PortDirection.OUTPUT;
            default -> throw new IllegalArgumentException("Unknown port direction: " + value);
        };
    }
}
