/*
 * Converts circuit definitions, signal types and signal values to Minecraft NBT compound tags and
 * back. A definition becomes four lists: public inputs, public outputs, nodes and links. Each list
 * element is handled by a paired to/from helper, and those helpers recurse into the signal type
 * and value codecs. Types and values are tagged with their lowercase kind name. Decoding is
 * lenient: a blank or unknown kind reads as REAL, and a blank or unknown direction reads as INPUT.
 * Missing numeric or string keys come back as the defaults that CompoundTag getters return.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * NBT codec for Cimulink circuit definitions and their signal types/values.
 *
 * <p>The definition is a graph of component nodes, links, and exposed boundary ports.
 */
public final class CimulinkCircuitNbt {
    /**
     * These strings form the saved layout, and renaming one stops existing tags from being read.
     * Vec3 and quaternion values share the x, y and z keys.
     */
    private static final String KEY_PUBLIC_INPUTS = "public_inputs";
    private static final String KEY_PUBLIC_OUTPUTS = "public_outputs";
    private static final String KEY_NODES = "nodes";
    private static final String KEY_LINKS = "links";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_KIND = "kind";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_VALUE = "value";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_W = "w";
    private static final String KEY_POSITION = "position";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_VELOCITY = "velocity";
    private static final String KEY_OMEGA = "omega";
    private static final String KEY_ID = "id";
    private static final String KEY_NODE = "node";
    private static final String KEY_PORT = "port";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_CONFIG = "config";

    private CimulinkCircuitNbt() {
    }

    // --- CircuitDefinition ---

    public static CompoundTag definitionToTag(CircuitDefinition definition) {
        // A null definition is written as the empty definition, so reading it back yields four
        // empty lists rather than null.
        CircuitDefinition safe = definition == null ? CircuitDefinition.empty() : definition;
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_PUBLIC_INPUTS, portListToTag(safe.publicInputs()));
        tag.put(KEY_PUBLIC_OUTPUTS, portListToTag(safe.publicOutputs()));
        tag.put(KEY_NODES, nodeListToTag(safe.nodes()));
        tag.put(KEY_LINKS, linkListToTag(safe.links()));
        return tag;
    }

    public static CircuitDefinition definitionFromTag(CompoundTag tag) {
        // An empty tag short-circuits to the empty definition. Otherwise an absent list comes back
        // from getList as an empty list, so partially written tags still decode.
        if (tag == null || tag.isEmpty()) {
            return CircuitDefinition.empty();
        }
        return new CircuitDefinition(
                portListFromTag(tag.getList(KEY_PUBLIC_INPUTS, Tag.TAG_COMPOUND)),
                portListFromTag(tag.getList(KEY_PUBLIC_OUTPUTS, Tag.TAG_COMPOUND)),
                nodeListFromTag(tag.getList(KEY_NODES, Tag.TAG_COMPOUND)),
                linkListFromTag(tag.getList(KEY_LINKS, Tag.TAG_COMPOUND))
        );
    }

    // --- SignalType / SignalValue ---

    public static CompoundTag signalTypeToTag(SignalType type) {
        // A null type is written as REAL. Only a bundle writes a fields list, in the iteration
        // order of its field map, and each field's type is encoded recursively.
        SignalType safe = type == null ? SignalType.REAL : type;
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_KIND, safe.kind().name().toLowerCase(Locale.ROOT));
        if (safe.kind() == SignalKind.BUNDLE) {
            ListTag fields = new ListTag();
            safe.fields().forEach((name, fieldType) -> {
                CompoundTag field = new CompoundTag();
                field.putString(KEY_NAME, name);
                field.put(KEY_TYPE, signalTypeToTag(fieldType));
                fields.add(field);
            });
            tag.put(KEY_FIELDS, fields);
        }
        return tag;
    }

    public static SignalType signalTypeFromTag(CompoundTag tag) {
        // A null tag gives a blank kind, which parses as REAL. The method then returns before the
        // tag is dereferenced.
        SignalKind kind = parseKind(tag == null ? "" : tag.getString(KEY_KIND));
        if (kind != SignalKind.BUNDLE) {
            return new SignalType(kind);
        }
        // A LinkedHashMap keeps the order in which fields appear in the list. If a name repeats,
        // the later entry wins.
        Map<String, SignalType> fields = new LinkedHashMap<>();
        for (Tag fieldTag : tag.getList(KEY_FIELDS, Tag.TAG_COMPOUND)) {
            CompoundTag field = (CompoundTag) fieldTag;
            fields.put(field.getString(KEY_NAME), signalTypeFromTag(field.getCompound(KEY_TYPE)));
        }
        return SignalType.bundle(fields);
    }

    public static CompoundTag signalValueToTag(SignalValue value) {
        // A null value is written as the default value of REAL. The kind string is stored next to
        // the payload so the reader can pick the variant.
        SignalValue safe = value == null ? SignalType.REAL.defaultValue() : value;
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_KIND, safe.kind().name().toLowerCase(Locale.ROOT));
        // This pattern switch has no default branch, so it must cover every SignalValue variant. A
        // new variant therefore needs a case here and a matching case in signalValueFromTag.
        switch (safe) {
            case SignalValue.Real real -> tag.putDouble(KEY_VALUE, real.value());
            case SignalValue.Bool bool -> tag.putBoolean(KEY_VALUE, bool.value());
            case SignalValue.Vec3 vec3 -> writeVec3(tag, vec3);
            case SignalValue.Quaternion quaternion -> writeQuaternion(tag, quaternion);
            // Pose and twist parts are nested as full value tags, each carrying its own kind, so
            // they decode through the same recursive path.
            case SignalValue.Pose pose -> {
                tag.put(KEY_POSITION, signalValueToTag(pose.position()));
                tag.put(KEY_ORIENTATION, signalValueToTag(pose.orientation()));
            }
            case SignalValue.Twist twist -> {
                tag.put(KEY_VELOCITY, signalValueToTag(twist.velocity()));
                tag.put(KEY_OMEGA, signalValueToTag(twist.omega()));
            }
            case SignalValue.Bundle bundle -> {
                ListTag fields = new ListTag();
                bundle.fields().forEach((name, fieldValue) -> {
                    CompoundTag field = new CompoundTag();
                    field.putString(KEY_NAME, name);
                    field.put(KEY_VALUE, signalValueToTag(fieldValue));
                    fields.add(field);
                });
                tag.put(KEY_FIELDS, fields);
            }
        }
        return tag;
    }

    public static SignalValue signalValueFromTag(CompoundTag tag, SignalType fallbackType) {
        // The variant is chosen by the kind stored in the tag, not by fallbackType. fallbackType
        // only supplies field types to bundle decoding.
        SignalKind kind = parseKind(tag == null ? "" : tag.getString(KEY_KIND));
        return switch (kind) {
            case REAL -> new SignalValue.Real(tag.getDouble(KEY_VALUE));
            case BOOLEAN -> new SignalValue.Bool(tag.getBoolean(KEY_VALUE));
            case VEC3 -> new SignalValue.Vec3(tag.getDouble(KEY_X), tag.getDouble(KEY_Y), tag.getDouble(KEY_Z));
            case QUATERNION -> new SignalValue.Quaternion(
                    tag.getDouble(KEY_X),
                    tag.getDouble(KEY_Y),
                    tag.getDouble(KEY_Z),
                    tag.contains(KEY_W) ? tag.getDouble(KEY_W) : 1.0
            );
            case POSE -> new SignalValue.Pose(
                    (SignalValue.Vec3) signalValueFromTag(tag.getCompound(KEY_POSITION), SignalType.VEC3),
                    (SignalValue.Quaternion) signalValueFromTag(tag.getCompound(KEY_ORIENTATION), SignalType.QUATERNION)
            );
            case TWIST -> new SignalValue.Twist(
                    (SignalValue.Vec3) signalValueFromTag(tag.getCompound(KEY_VELOCITY), SignalType.VEC3),
                    (SignalValue.Vec3) signalValueFromTag(tag.getCompound(KEY_OMEGA), SignalType.VEC3)
            );
            case BUNDLE -> bundleValueFromTag(tag, fallbackType);
        };
    }

    private static SignalValue.Bundle bundleValueFromTag(CompoundTag tag, SignalType fallbackType) {
        Map<String, SignalValue> fields = new LinkedHashMap<>();
        // A null fallback type gives an empty map, so each field gets a null type hint. That hint
        // only matters if the field is itself a bundle.
        Map<String, SignalType> fieldTypes = fallbackType == null ? Map.of() : fallbackType.fields();
        for (Tag fieldTag : tag.getList(KEY_FIELDS, Tag.TAG_COMPOUND)) {
            CompoundTag field = (CompoundTag) fieldTag;
            String name = field.getString(KEY_NAME);
            fields.put(name, signalValueFromTag(field.getCompound(KEY_VALUE), fieldTypes.get(name)));
        }
        return new SignalValue.Bundle(fields);
    }

    // --- Port lists ---

    private static ListTag portListToTag(List<PortDef> ports) {
        ListTag list = new ListTag();
        // Entries are written in list order, and the decoder appends them in the same order, so
        // port order survives a round trip.
        ports.forEach(port -> list.add(portToTag(port)));
        return list;
    }

    private static List<PortDef> portListFromTag(ListTag list) {
        List<PortDef> ports = new ArrayList<>();
        for (Tag entry : list) {
            ports.add(portFromTag((CompoundTag) entry));
        }
        return ports;
    }

    private static CompoundTag portToTag(PortDef port) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_NAME, port.name());
        tag.putString(KEY_DIRECTION, port.direction().name().toLowerCase(Locale.ROOT));
        tag.put(KEY_TYPE, signalTypeToTag(port.type()));
        // The default value is stored with its own kind rather than relying on the port's type.
        tag.put(KEY_DEFAULT, signalValueToTag(port.defaultValue()));
        return tag;
    }

    private static PortDef portFromTag(CompoundTag tag) {
        // The type is decoded first because it is passed as the fallback when the default value is
        // decoded, which lets a bundle default see its field types.
        SignalType type = signalTypeFromTag(tag.getCompound(KEY_TYPE));
        return new PortDef(
                tag.getString(KEY_NAME),
                parseDirection(tag.getString(KEY_DIRECTION)),
                type,
                signalValueFromTag(tag.getCompound(KEY_DEFAULT), type)
        );
    }

    // --- Nodes ---

    private static ListTag nodeListToTag(List<NodeDef> nodes) {
        ListTag list = new ListTag();
        nodes.forEach(node -> list.add(nodeToTag(node)));
        return list;
    }

    private static List<NodeDef> nodeListFromTag(ListTag list) {
        List<NodeDef> nodes = new ArrayList<>();
        for (Tag entry : list) {
            nodes.add(nodeFromTag((CompoundTag) entry));
        }
        return nodes;
    }

    private static CompoundTag nodeToTag(NodeDef node) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_ID, node.id().value());
        tag.putString(KEY_TYPE, node.type().value());
        // The config encoding is chosen by the node type, so nodeFromTag must read the type before
        // it decodes the config.
        tag.put(KEY_CONFIG, ComponentConfigCodecs.encode(node.type(), node.config()));
        return tag;
    }

    private static NodeDef nodeFromTag(CompoundTag tag) {
        ComponentTypeId type = ComponentTypeId.of(tag.getString(KEY_TYPE));
        ComponentConfig config = ComponentConfigCodecs.decode(type, tag.getCompound(KEY_CONFIG));
        return new NodeDef(new NodeId(tag.getString(KEY_ID)), type, config);
    }

    // --- Links ---

    private static ListTag linkListToTag(List<LinkDef> links) {
        ListTag list = new ListTag();
        links.forEach(link -> list.add(linkToTag(link)));
        return list;
    }

    private static List<LinkDef> linkListFromTag(ListTag list) {
        List<LinkDef> links = new ArrayList<>();
        for (Tag entry : list) {
            links.add(linkFromTag((CompoundTag) entry));
        }
        return links;
    }

    private static CompoundTag linkToTag(LinkDef link) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_FROM, portRefToTag(link.from()));
        tag.put(KEY_TO, portRefToTag(link.to()));
        return tag;
    }

    private static LinkDef linkFromTag(CompoundTag tag) {
        return new LinkDef(
                portRefFromTag(tag.getCompound(KEY_FROM)),
                portRefFromTag(tag.getCompound(KEY_TO))
        );
    }

    private static CompoundTag portRefToTag(PortRef ref) {
        CompoundTag tag = new CompoundTag();
        // A link endpoint is stored as a node id string plus a port name; nothing here checks that
        // the node exists.
        tag.putString(KEY_NODE, ref.node().value());
        tag.putString(KEY_PORT, ref.port());
        return tag;
    }

    private static PortRef portRefFromTag(CompoundTag tag) {
        return PortRef.of(new NodeId(tag.getString(KEY_NODE)), tag.getString(KEY_PORT));
    }

    // --- primitives ---

    private static void writeVec3(CompoundTag tag, SignalValue.Vec3 vec3) {
        tag.putDouble(KEY_X, vec3.x());
        tag.putDouble(KEY_Y, vec3.y());
        tag.putDouble(KEY_Z, vec3.z());
    }

    private static void writeQuaternion(CompoundTag tag, SignalValue.Quaternion quaternion) {
        tag.putDouble(KEY_X, quaternion.x());
        tag.putDouble(KEY_Y, quaternion.y());
        tag.putDouble(KEY_Z, quaternion.z());
        tag.putDouble(KEY_W, quaternion.w());
    }

    /**
     * The text is trimmed, hyphens and spaces become underscores, and the result is uppercased
     * before matching the enum name. For example, " Vec3 " becomes VEC3. An unknown string returns
     * REAL instead of throwing.
     */
    private static SignalKind parseKind(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return SignalKind.REAL;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return SignalKind.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return SignalKind.REAL;
        }
    }

    /**
     * Uses the same normalisation as parseKind. A blank or unrecognised direction returns INPUT
     * instead of throwing.
     */
    private static PortDirection parseDirection(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return PortDirection.INPUT;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return PortDirection.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return PortDirection.INPUT;
        }
    }
}
