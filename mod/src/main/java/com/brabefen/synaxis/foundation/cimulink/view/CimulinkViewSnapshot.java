/*
 * Carries one view's state as a scope, a tick, an optional focus endpoint, endpoint summaries and
 * link summaries, and round-trips it through Minecraft NBT compounds. toTag works downward from
 * the snapshot through each endpoint, its address, its ports and their anchors, and each link,
 * with every nested record writing its own compound. fromTag reverses that walk and fills defaults
 * for missing keys, including an older flat endpoint layout. Each compact constructor turns nulls
 * into empty values or defaults and copies lists, so the caller's collections are not shared.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record CimulinkViewSnapshot(
        ViewScope scope,
        long tick,
        Optional<EndpointId> focusEndpointId,
        List<CimulinkViewSnapshot.EndpointSummary> endpoints,
        List<CimulinkViewSnapshot.LinkSummary> links
) {
    /**
     * NBT keys of the top-level compound; changing any of these strings stops tags already written
     * from being read back.
     */
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_SCOPE_BODY = "scopeBody";
    private static final String KEY_TICK = "tick";
    private static final String KEY_FOCUS = "focus";
    private static final String KEY_ENDPOINTS = "endpoints";
    private static final String KEY_LINKS = "links";

    /**
     * Scope is the only required component. A null focus becomes empty, and lists are copied with
     * List.copyOf, which also rejects null elements, so later changes to the caller's lists do not
     * reach the snapshot.
     */
    public CimulinkViewSnapshot {
        if (scope == null) {
            throw new IllegalArgumentException("Cimulink view snapshot requires a scope");
        }
        focusEndpointId = focusEndpointId == null ? Optional.empty() : focusEndpointId;
        endpoints = endpoints == null ? List.of() : List.copyOf(endpoints);
        links = links == null ? List.of() : List.copyOf(links);
    }

    /**
     * Snapshot with no focus, endpoints or links; fromTag also returns one for a null tag.
     */
    public static CimulinkViewSnapshot empty(ViewScope scope, long tick) {
        return new CimulinkViewSnapshot(scope, tick, Optional.empty(), List.of(), List.of());
    }

    /**
     * Resolves the focus id against the endpoint list. It is empty both when no focus is set and
     * when the focused id has no matching summary.
     */
    public Optional<EndpointSummary> focusEndpoint() {
        return focusEndpointId.flatMap(this::endpoint);
    }

    /**
     * Linear scan by id. With duplicate ids the first summary in list order wins, and a null id
     * gives empty instead of failing.
     */
    public Optional<EndpointSummary> endpoint(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return endpoints.stream()
                .filter(endpoint -> endpoint.endpointId().equals(endpointId))
                .findFirst();
    }

    /**
     * Writes the scope as its kind name, plus a separate scopeBody compound only when the scope
     * carries a body. Focus is left out when absent, while both lists are always written, possibly
     * empty.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_SCOPE, scope.name());
        scope.bodyId().ifPresent(bodyId -> tag.put(KEY_SCOPE_BODY, scopeBodyToTag(bodyId)));
        tag.putLong(KEY_TICK, tick);
        focusEndpointId.ifPresent(endpointId -> tag.putUUID(KEY_FOCUS, endpointId.value()));

        ListTag endpointTags = new ListTag();
        endpoints.forEach(endpoint -> endpointTags.add(endpoint.toTag()));
        tag.put(KEY_ENDPOINTS, endpointTags);

        ListTag linkTags = new ListTag();
        links.forEach(link -> linkTags.add(link.toTag()));
        tag.put(KEY_LINKS, linkTags);
        return tag;
    }

    /**
     * Reverses toTag. A null tag yields an empty LOOKING_AT snapshot at tick 0. A missing tick
     * reads as 0, and missing lists read as empty because getList returns an empty list when the
     * key is absent or holds another element type.
     */
    public static CimulinkViewSnapshot fromTag(CompoundTag tag) {
        if (tag == null) {
            return empty(ViewScope.LOOKING_AT, 0L);
        }
        ViewScope scope = scopeFromTag(tag);
        long tick = tag.getLong(KEY_TICK);
        Optional<EndpointId> focus = tag.hasUUID(KEY_FOCUS)
                ? Optional.of(EndpointId.of(tag.getUUID(KEY_FOCUS)))
                : Optional.empty();

        List<EndpointSummary> endpoints = new ArrayList<>();
        // Only compound elements are requested, so the cast below holds for every element
        // returned.
        for (Tag endpointTag : tag.getList(KEY_ENDPOINTS, Tag.TAG_COMPOUND)) {
            endpoints.add(EndpointSummary.fromTag((CompoundTag) endpointTag));
        }

        List<LinkSummary> links = new ArrayList<>();
        for (Tag linkTag : tag.getList(KEY_LINKS, Tag.TAG_COMPOUND)) {
            links.add(LinkSummary.fromTag((CompoundTag) linkTag));
        }

        return new CimulinkViewSnapshot(scope, tick, focus, endpoints, links);
    }

    /**
     * Falls back to LOOKING_AT rather than failing. A blank name is read as LOOKING_AT, an unknown
     * name is caught at valueOf, and a BODY or CLUSTER kind without a scopeBody compound is
     * rejected by the ViewScope constructor and caught below. For example, scope "CLUSTER" with no
     * scopeBody gives LOOKING_AT, while "NEARBY" with a stray scopeBody gives NEARBY because
     * ViewScope.of ignores the body for body-less kinds.
     */
    private static ViewScope scopeFromTag(CompoundTag tag) {
        String encoded = tag.getString(KEY_SCOPE);
        ViewScope.Kind kind;
        try {
            kind = ViewScope.Kind.valueOf(encoded == null || encoded.isBlank() ? ViewScope.LOOKING_AT.name() : encoded);
        } catch (IllegalArgumentException ignored) {
            return ViewScope.LOOKING_AT;
        }
        Optional<BodyId> bodyId = tag.contains(KEY_SCOPE_BODY, Tag.TAG_COMPOUND)
                ? Optional.of(scopeBodyFromTag(tag.getCompound(KEY_SCOPE_BODY)))
                : Optional.empty();
        try {
            return ViewScope.of(kind, bodyId);
        } catch (IllegalArgumentException ignored) {
            return ViewScope.LOOKING_AT;
        }
    }

    /**
     * The body compound holds a dimension id string and an id UUID, the same layout
     * EndpointAddressSummary uses under its body key.
     */
    private static CompoundTag scopeBodyToTag(BodyId bodyId) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", bodyId.dimension().location().toString());
        tag.putUUID("id", bodyId.id());
        return tag;
    }

    private static BodyId scopeBodyFromTag(CompoundTag tag) {
        return new BodyId(parseDimension(tag.getString("dimension")), tag.getUUID("id"));
    }

    /**
     * A blank or missing dimension string defaults to the overworld, so tags without a dimension
     * still resolve to a level key.
     */
    private static ResourceKey<Level> parseDimension(String id) {
        String value = id == null || id.isBlank() ? Level.OVERWORLD.location().toString() : id;
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(value));
    }

    public record EndpointSummary(
            EndpointId endpointId,
            EndpointAddressSummary address,
            Direction facing,
            String displayName,
            String diagnostics,
            List<PortSummary> inputs,
            List<PortSummary> outputs
    ) {
        private static final String KEY_ID = "id";
        private static final String KEY_ADDRESS = "address";
        private static final String KEY_FACING = "facing";
        private static final String KEY_NAME = "name";
        private static final String KEY_DIAGNOSTICS = "diagnostics";
        private static final String KEY_INPUTS = "inputs";
        private static final String KEY_OUTPUTS = "outputs";

        /**
         * Id and address must be present. Facing defaults to NORTH, strings default to empty and
         * port lists are copied, so fromTag can pass the null that Direction.byName returns for an
         * unrecognised facing name and still build a summary.
         */
        public EndpointSummary {
            if (endpointId == null) {
                throw new IllegalArgumentException("Endpoint summary requires an endpoint id");
            }
            if (address == null) {
                throw new IllegalArgumentException("Endpoint summary requires an address");
            }
            facing = facing == null ? Direction.NORTH : facing;
            displayName = displayName == null ? "" : displayName;
            diagnostics = diagnostics == null ? "" : diagnostics;
            inputs = inputs == null ? List.of() : List.copyOf(inputs);
            outputs = outputs == null ? List.of() : List.copyOf(outputs);
        }

        /**
         * pos, dimension, bodyId and structureInstanceId all delegate to the address, so callers
         * need not unwrap it.
         */
        public BlockPos pos() {
            return address.pos();
        }

        public ResourceKey<Level> dimension() {
            return address.dimension();
        }

        public Optional<BodyId> bodyId() {
            return address.bodyId();
        }

        public Optional<UUID> structureInstanceId() {
            return address.structureInstanceId();
        }

        /**
         * Returns a new mutable list, inputs first and then outputs, sized to hold both; changing
         * it does not touch the summary.
         */
        public List<PortSummary> allPorts() {
            List<PortSummary> ports = new ArrayList<>(inputs.size() + outputs.size());
            ports.addAll(inputs);
            ports.addAll(outputs);
            return ports;
        }

        /**
         * Nests the address as its own compound and stores facing by its lowercase serialized
         * name, which Direction.byName reads back.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(KEY_ID, endpointId.value());
            tag.put(KEY_ADDRESS, address.toTag());
            tag.putString(KEY_FACING, facing.getSerializedName());
            tag.putString(KEY_NAME, displayName);
            tag.putString(KEY_DIAGNOSTICS, diagnostics);

            ListTag inputTags = new ListTag();
            inputs.forEach(port -> inputTags.add(port.toTag()));
            tag.put(KEY_INPUTS, inputTags);

            ListTag outputTags = new ListTag();
            outputs.forEach(port -> outputTags.add(port.toTag()));
            tag.put(KEY_OUTPUTS, outputTags);
            return tag;
        }

        static EndpointSummary fromTag(CompoundTag tag) {
            List<PortSummary> inputs = new ArrayList<>();
            for (Tag inputTag : tag.getList(KEY_INPUTS, Tag.TAG_COMPOUND)) {
                inputs.add(PortSummary.fromTag((CompoundTag) inputTag));
            }

            List<PortSummary> outputs = new ArrayList<>();
            for (Tag outputTag : tag.getList(KEY_OUTPUTS, Tag.TAG_COMPOUND)) {
                outputs.add(PortSummary.fromTag((CompoundTag) outputTag));
            }

            // When no address compound is present, the tag uses the flat layout. The position is
            // read from a top-level pos long, and the address is placed in the overworld with no
            // body or structure.
            return new EndpointSummary(
                    EndpointId.of(tag.getUUID(KEY_ID)),
                    tag.contains(KEY_ADDRESS, Tag.TAG_COMPOUND)
                            ? EndpointAddressSummary.fromTag(tag.getCompound(KEY_ADDRESS))
                            : EndpointAddressSummary.legacy(BlockPos.of(tag.getLong("pos"))),
                    Direction.byName(tag.getString(KEY_FACING)),
                    tag.getString(KEY_NAME),
                    tag.getString(KEY_DIAGNOSTICS),
                    inputs,
                    outputs
            );
        }
    }

    /**
     * Location of an endpoint: dimension and block position, optionally tied to a body and a
     * structure instance.
     */
    public record EndpointAddressSummary(
            ResourceKey<Level> dimension,
            BlockPos pos,
            Optional<BodyId> bodyId,
            Optional<UUID> structureInstanceId
    ) {
        private static final String KEY_DIMENSION = "dimension";
        private static final String KEY_POS = "pos";
        private static final String KEY_BODY = "body";
        private static final String KEY_STRUCTURE = "structure";

        /**
         * Dimension and pos are required. Null optionals become empty, so neither fromTag nor
         * legacy ever hands a null Optional to callers of the accessors.
         */
        public EndpointAddressSummary {
            if (dimension == null) {
                throw new IllegalArgumentException("Endpoint address summary requires a dimension");
            }
            if (pos == null) {
                throw new IllegalArgumentException("Endpoint address summary requires a block position");
            }
            bodyId = bodyId == null ? Optional.empty() : bodyId;
            structureInstanceId = structureInstanceId == null ? Optional.empty() : structureInstanceId;
        }

        /**
         * Address used when an endpoint tag carries only a flat pos: overworld dimension, no body
         * and no structure.
         */
        public static EndpointAddressSummary legacy(BlockPos pos) {
            return new EndpointAddressSummary(Level.OVERWORLD, pos, Optional.empty(), Optional.empty());
        }

        /**
         * Position is packed with BlockPos.asLong and unpacked with BlockPos.of. Body and
         * structure keys are written only when present, and fromTag detects them by key type.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(KEY_DIMENSION, dimension.location().toString());
            tag.putLong(KEY_POS, pos.asLong());
            bodyId.ifPresent(body -> tag.put(KEY_BODY, bodyToTag(body)));
            structureInstanceId.ifPresent(structure -> tag.putUUID(KEY_STRUCTURE, structure));
            return tag;
        }

        static EndpointAddressSummary fromTag(CompoundTag tag) {
            ResourceKey<Level> dimension = parseDimension(tag.getString(KEY_DIMENSION));
            BlockPos pos = BlockPos.of(tag.getLong(KEY_POS));
            Optional<BodyId> bodyId = tag.contains(KEY_BODY, Tag.TAG_COMPOUND)
                    ? Optional.of(bodyFromTag(tag.getCompound(KEY_BODY)))
                    : Optional.empty();
            Optional<UUID> structureInstanceId = tag.hasUUID(KEY_STRUCTURE)
                    ? Optional.of(tag.getUUID(KEY_STRUCTURE))
                    : Optional.empty();
            return new EndpointAddressSummary(dimension, pos, bodyId, structureInstanceId);
        }

        private static CompoundTag bodyToTag(BodyId bodyId) {
            CompoundTag tag = new CompoundTag();
            tag.putString(KEY_DIMENSION, bodyId.dimension().location().toString());
            tag.putUUID("id", bodyId.id());
            return tag;
        }

        private static BodyId bodyFromTag(CompoundTag tag) {
            return new BodyId(parseDimension(tag.getString(KEY_DIMENSION)), tag.getUUID("id"));
        }

        private static ResourceKey<Level> parseDimension(String id) {
            String value = id == null || id.isBlank() ? Level.OVERWORLD.location().toString() : id;
            return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(value));
        }
    }

    public record PortSummary(
            String name,
            boolean input,
            String type,
            String preview,
            long previewSignature,
            CompoundTag valueTag,
            CompoundTag defaultValueTag,
            PortAnchorView anchor
    ) {
        private static final String KEY_NAME = "name";
        private static final String KEY_INPUT = "input";
        private static final String KEY_TYPE = "type";
        private static final String KEY_PREVIEW = "preview";
        private static final String KEY_PREVIEW_SIGNATURE = "previewSignature";
        private static final String KEY_VALUE = "value";
        private static final String KEY_DEFAULT_VALUE = "defaultValue";
        private static final String KEY_ANCHOR = "anchor";

        /**
         * Name and anchor are required, and a blank name is rejected too. Type and preview default
         * to empty. Both value tags are stored as copies, with null becoming an empty compound, so
         * later edits to the caller's tags do not show here.
         */
        public PortSummary {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Port summary requires a port name");
            }
            type = type == null ? "" : type;
            preview = preview == null ? "" : preview;
            valueTag = copyTag(valueTag);
            defaultValueTag = copyTag(defaultValueTag);
            if (anchor == null) {
                throw new IllegalArgumentException("Port summary requires an anchor");
            }
        }

        /**
         * Form for ports without value data: both the value tag and the default tag start as empty
         * compounds.
         */
        public PortSummary(
                String name,
                boolean input,
                String type,
                String preview,
                long previewSignature,
                PortAnchorView anchor
        ) {
            this(name, input, type, preview, previewSignature, new CompoundTag(), new CompoundTag(), anchor);
        }

        /**
         * Copies the value tags again so the written compound shares no tag objects with this
         * record.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(KEY_NAME, name);
            tag.putBoolean(KEY_INPUT, input);
            tag.putString(KEY_TYPE, type);
            tag.putString(KEY_PREVIEW, preview);
            tag.putLong(KEY_PREVIEW_SIGNATURE, previewSignature);
            tag.put(KEY_VALUE, copyTag(valueTag));
            tag.put(KEY_DEFAULT_VALUE, copyTag(defaultValueTag));
            tag.put(KEY_ANCHOR, anchor.toTag());
            return tag;
        }

        /**
         * Missing value or default compounds read as empty, and a missing anchor compound gives an
         * anchor at 0, 0, 0. A tag lacking previewSignature gets the hash of its preview string,
         * so a port with preview "" gets signature 0. A missing name reads as empty, which the
         * constructor then rejects.
         */
        static PortSummary fromTag(CompoundTag tag) {
            return new PortSummary(
                    tag.getString(KEY_NAME),
                    tag.getBoolean(KEY_INPUT),
                    tag.getString(KEY_TYPE),
                    tag.getString(KEY_PREVIEW),
                    tag.contains(KEY_PREVIEW_SIGNATURE)
                            ? tag.getLong(KEY_PREVIEW_SIGNATURE)
                            : tag.getString(KEY_PREVIEW).hashCode(),
                    tag.contains(KEY_VALUE, Tag.TAG_COMPOUND)
                            ? tag.getCompound(KEY_VALUE)
                            : new CompoundTag(),
                    tag.contains(KEY_DEFAULT_VALUE, Tag.TAG_COMPOUND)
                            ? tag.getCompound(KEY_DEFAULT_VALUE)
                            : new CompoundTag(),
                    PortAnchorView.fromTag(tag.getCompound(KEY_ANCHOR))
            );
        }

        private static CompoundTag copyTag(CompoundTag tag) {
            return tag == null ? new CompoundTag() : tag.copy();
        }
    }

    public record PortAnchorView(
            double x,
            double y,
            double z
    ) {
        private static final String KEY_X = "x";
        private static final String KEY_Y = "y";
        private static final String KEY_Z = "z";

        /**
         * Anchor coordinates are offsets from the block's minimum corner. Pos (10, 64, -3) with
         * anchor (0.5, 1.0, 0.5) gives the world point (10.5, 65.0, -2.5).
         */
        public Vec3 toWorld(BlockPos pos) {
            return new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble(KEY_X, x);
            tag.putDouble(KEY_Y, y);
            tag.putDouble(KEY_Z, z);
            return tag;
        }

        /**
         * Missing coordinates read as 0.0.
         */
        static PortAnchorView fromTag(CompoundTag tag) {
            return new PortAnchorView(
                    tag.getDouble(KEY_X),
                    tag.getDouble(KEY_Y),
                    tag.getDouble(KEY_Z)
            );
        }
    }

    public record LinkSummary(
            LinkId linkId,
            EndpointId fromEndpointId,
            String fromPort,
            EndpointId toEndpointId,
            String toPort,
            LinkState state,
            String diagnostic
    ) {
        private static final String KEY_ID = "id";
        private static final String KEY_FROM_ENDPOINT = "fromEndpoint";
        private static final String KEY_FROM_PORT = "fromPort";
        private static final String KEY_TO_ENDPOINT = "toEndpoint";
        private static final String KEY_TO_PORT = "toPort";
        private static final String KEY_STATE = "state";
        private static final String KEY_DIAGNOSTIC = "diagnostic";

        /**
         * A link needs its id, both endpoint ids and both port names, none of them blank, so a
         * summary always names both sides of the connection. A null state defaults to PENDING_BOTH
         * and a null diagnostic to empty.
         */
        public LinkSummary {
            if (linkId == null) {
                throw new IllegalArgumentException("Link summary requires a link id");
            }
            if (fromEndpointId == null || toEndpointId == null) {
                throw new IllegalArgumentException("Link summary requires both endpoints");
            }
            if (fromPort == null || fromPort.isBlank() || toPort == null || toPort.isBlank()) {
                throw new IllegalArgumentException("Link summary requires both port names");
            }
            state = state == null ? LinkState.PENDING_BOTH : state;
            diagnostic = diagnostic == null ? "" : diagnostic;
        }

        /**
         * State is stored by enum constant name and read back with LinkState.valueOf, so renaming
         * a constant stops tags written under the old name from decoding.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(KEY_ID, linkId.value());
            tag.putUUID(KEY_FROM_ENDPOINT, fromEndpointId.value());
            tag.putString(KEY_FROM_PORT, fromPort);
            tag.putUUID(KEY_TO_ENDPOINT, toEndpointId.value());
            tag.putString(KEY_TO_PORT, toPort);
            tag.putString(KEY_STATE, state.name());
            tag.putString(KEY_DIAGNOSTIC, diagnostic);
            return tag;
        }

        /**
         * Endpoints are referenced by id only. Nothing here checks that they appear in the
         * snapshot's endpoint list, so callers resolve them through endpoint(EndpointId).
         */
        static LinkSummary fromTag(CompoundTag tag) {
            return new LinkSummary(
                    LinkId.of(tag.getUUID(KEY_ID)),
                    EndpointId.of(tag.getUUID(KEY_FROM_ENDPOINT)),
                    tag.getString(KEY_FROM_PORT),
                    EndpointId.of(tag.getUUID(KEY_TO_ENDPOINT)),
                    tag.getString(KEY_TO_PORT),
                    LinkState.valueOf(tag.getString(KEY_STATE)),
                    tag.getString(KEY_DIAGNOSTIC)
            );
        }
    }
}
