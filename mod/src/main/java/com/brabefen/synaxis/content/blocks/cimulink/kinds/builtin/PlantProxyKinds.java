/*
 * Defines the plant proxy endpoint kind: a block that attaches to whatever sits directly behind it
 * and copies that plant's endpoint id, component type, port schema and capabilities into
 * persisted, UI-synced state. Each server tick re-examines the block behind it. A
 * PlantEndpointProvider is referenced by its own id and looked up in the runtime plant directory,
 * any other block entity may be wrapped in a PlantPort adapter that the proxy registers and owns,
 * and anything else leaves the proxy unattached. The component config and runtime binding are
 * rebuilt from that state through proxyConfig on each request, so the state keys hold everything
 * the proxy knows. Owned adapters are unregistered when the proxy switches away or unloads, and
 * two commands let the UI choose which target ports are exposed.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPortProviders;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyAttachMode;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyBinding;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyComponent;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyConfig;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointUiHints;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class PlantProxyKinds {

    /**
     * Encodes the enabled port name lists in order; proxyConfig turns them into insertion-ordered
     * sets.
     */
    private static final Codec<List<String>> STRING_LIST_CODEC = Codec.STRING.listOf();

    /**
     * Stored target id while nothing is attached; nullToNil and setProxyState fall back to it for
     * null ids.
     */
    private static final UUID NIL_UUID = PlantProxyConfig.NIL_UUID;

    /**
     * Attach mode defaults to NONE, so a freshly placed proxy reads as unattached until its first
     * server tick.
     */
    public static final StateKey<PlantProxyAttachMode> PROXY_ATTACH_MODE =
            StateKey.codec(Synaxis.id("cimulink/proxy/attach_mode"), PlantProxyAttachMode.CODEC, PlantProxyAttachMode.NONE);
    public static final StateKey<UUID> PROXY_TARGET_ID =
            StateKey.uuid(Synaxis.id("cimulink/proxy/target_id"), NIL_UUID);
    public static final StateKey<String> PROXY_TARGET_COMPONENT_TYPE =
            StateKey.string(Synaxis.id("cimulink/proxy/target_component_type"), PlantProxyConfig.UNKNOWN_TYPE.value());
    /**
     * Schema and capabilities are kept as raw compound tags and converted through PlantProxyConfig
     * on every read and write. An empty tag is the default before any target resolves.
     */
    public static final StateKey<CompoundTag> PROXY_TARGET_SCHEMA =
            StateKey.of(
                    Synaxis.id("cimulink/proxy/target_schema"),
                    SynaxisCodecs.COMPOUND_TAG_CODEC,
                    SynaxisCodecs.COMPOUND_TAG,
                    new CompoundTag()
            );
    public static final StateKey<CompoundTag> PROXY_TARGET_CAPABILITIES =
            StateKey.of(
                    Synaxis.id("cimulink/proxy/target_capabilities"),
                    SynaxisCodecs.COMPOUND_TAG_CODEC,
                    SynaxisCodecs.COMPOUND_TAG,
                    new CompoundTag()
            );
    /**
     * Names of the target ports currently exposed. Both lists empty, together with an empty
     * schema, is what nextExposure treats as never resolved.
     */
    public static final StateKey<List<String>> PROXY_ENABLED_INPUTS =
            StateKey.codec(Synaxis.id("cimulink/proxy/enabled_inputs"), STRING_LIST_CODEC, List.of());
    public static final StateKey<List<String>> PROXY_ENABLED_OUTPUTS =
            StateKey.codec(Synaxis.id("cimulink/proxy/enabled_outputs"), STRING_LIST_CODEC, List.of());

    /**
     * Commands share the state keys' value type, so a client sends the whole wanted list, which
     * setEnabledInputs or setEnabledOutputs filters and stores in place of the old one.
     */
    public static final CommandKey<List<String>> SET_PROXY_ENABLED_INPUTS =
            CommandKey.fromState(Synaxis.id("cimulink/proxy/set_enabled_inputs"), PROXY_ENABLED_INPUTS);
    public static final CommandKey<List<String>> SET_PROXY_ENABLED_OUTPUTS =
            CommandKey.fromState(Synaxis.id("cimulink/proxy/set_enabled_outputs"), PROXY_ENABLED_OUTPUTS);

    /**
     * Block kind for the proxy. Every hook delegates to the static helpers below, and config and
     * binding are recomputed from the block entity's state on each call rather than cached.
     */
    public static final CimulinkEndpointBlockKind PLANT_PROXY = new CimulinkEndpointBlockKind() {
        @Override
        public String id() {
            return "cimulink_plant_proxy";
        }

        @Override
        public String displayName() {
            return "Plant Proxy";
        }

        @Override
        public ResourceLocation texture() {
            return CimulinkKindSupport.minecraftTexture("block/cut_copper");
        }

        @Override
        public ComponentTypeId componentType() {
            return PlantProxyComponent.ID;
        }

        @Override
        public ComponentConfig config(CimulinkEndpointBlockEntity blockEntity) {
            return proxyConfig(blockEntity);
        }

        @Override
        public EndpointUiHints uiHints() {
            return EndpointUiHints.EMPTY;
        }

        @Override
        public EndpointRuntimeBinding binding(CimulinkEndpointBlockEntity blockEntity) {
            return PlantProxyBinding.from(proxyConfig(blockEntity));
        }

        @Override
        public void defineState(CimulinkEndpointBlockEntity blockEntity, StateSchema.Builder builder) {
            defineProxyState(blockEntity, builder);
        }

        @Override
        public void defineCommands(CimulinkEndpointBlockEntity blockEntity, CommandRegistry commands) {
            defineProxyCommands(blockEntity, commands);
        }

        @Override
        public void defineUi(CimulinkEndpointBlockEntity blockEntity, UiSchema.Builder ui) {
        }

        @Override
        public void serverTick(CimulinkEndpointBlockEntity blockEntity) {
            proxyServerTick(blockEntity);
        }

        @Override
        public void unload(CimulinkEndpointBlockEntity blockEntity) {
            proxyUnload(blockEntity);
        }
    };

    private PlantProxyKinds() {
    }

    /**
     * Builds a fresh config snapshot from current state. Tags are copied before parsing, so
     * conversion never works on the stored instances, and capabilities are parsed against the
     * just-parsed schema. Null ids and lists fall back to nil and empty. Enabled names become
     * LinkedHashSets to keep their stored order. Callers re-invoke this after state changes
     * instead of holding an old snapshot.
     */
    private static PlantProxyConfig proxyConfig(CimulinkEndpointBlockEntity blockEntity) {
        ComponentSchema targetSchema = PlantProxyConfig.schemaFromTag(copyTag(blockEntity.getState(PROXY_TARGET_SCHEMA)));
        return new PlantProxyConfig(
                blockEntity.getState(PROXY_ATTACH_MODE),
                EndpointId.of(nullToNil(blockEntity.getState(PROXY_TARGET_ID))),
                componentType(blockEntity.getState(PROXY_TARGET_COMPONENT_TYPE)),
                targetSchema,
                PlantProxyConfig.capabilitiesFromTag(copyTag(blockEntity.getState(PROXY_TARGET_CAPABILITIES)), targetSchema),
                new LinkedHashSet<>(safeList(blockEntity.getState(PROXY_ENABLED_INPUTS))),
                new LinkedHashSet<>(safeList(blockEntity.getState(PROXY_ENABLED_OUTPUTS)))
        );
    }

    /**
     * The device name and its command are defined for every endpoint by CimulinkEndpointBlockEntity.
     */
    private static void defineProxyState(CimulinkEndpointBlockEntity blockEntity, StateSchema.Builder builder) {
        // Each proxy field is declared persistent and synced to the UI, and bindConfig links the
        // field to its key; all seven follow the same pattern.
        blockEntity.bindConfig(
                builder.field(PROXY_ATTACH_MODE).persistent().sync(SyncTarget.UI),
                PROXY_ATTACH_MODE
        );
        blockEntity.bindConfig(
                builder.field(PROXY_TARGET_ID).persistent().sync(SyncTarget.UI),
                PROXY_TARGET_ID
        );
        blockEntity.bindConfig(
                builder.field(PROXY_TARGET_COMPONENT_TYPE).persistent().sync(SyncTarget.UI),
                PROXY_TARGET_COMPONENT_TYPE
        );
        blockEntity.bindConfig(
                builder.field(PROXY_TARGET_SCHEMA).persistent().sync(SyncTarget.UI),
                PROXY_TARGET_SCHEMA
        );
        blockEntity.bindConfig(
                builder.field(PROXY_TARGET_CAPABILITIES).persistent().sync(SyncTarget.UI),
                PROXY_TARGET_CAPABILITIES
        );
        blockEntity.bindConfig(
                builder.field(PROXY_ENABLED_INPUTS).persistent().sync(SyncTarget.UI),
                PROXY_ENABLED_INPUTS
        );
        blockEntity.bindConfig(
                builder.field(PROXY_ENABLED_OUTPUTS).persistent().sync(SyncTarget.UI),
                PROXY_ENABLED_OUTPUTS
        );
    }

    private static void defineProxyCommands(CimulinkEndpointBlockEntity blockEntity, CommandRegistry commands) {
        // The context's block entity is cast to the endpoint type before the sanitizing setter
        // runs.
        commands.register(SET_PROXY_ENABLED_INPUTS, (context, value) -> setEnabledInputs((CimulinkEndpointBlockEntity) context.blockEntity(), value));
        commands.register(SET_PROXY_ENABLED_OUTPUTS, (context, value) -> setEnabledOutputs((CimulinkEndpointBlockEntity) context.blockEntity(), value));
    }

    /**
     * Per-tick attach logic that picks one of three handlers from what occupies the block behind
     * the proxy. Because it runs every tick, a target that is placed, replaced or removed is
     * picked up on the next tick. The change-only setters keep a steady target from rewriting
     * state.
     */
    private static void proxyServerTick(CimulinkEndpointBlockEntity blockEntity) {
        // CimulinkWorldRuntimes.forLevel needs a ServerLevel, so on the client the tick does
        // nothing.
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        BlockPos targetPos = targetPos(blockEntity);
        BlockEntity target = serverLevel.getBlockEntity(targetPos);

        // Providers take precedence: a block entity that exposes its own plant endpoint is
        // referenced and never wrapped in an adapter.
        if (target instanceof PlantEndpointProvider provider) {
            handleProviderTarget(blockEntity, levelRuntime, provider);
        } else if (target != null) {
            // The adapter id comes from deriveTargetId, so the same proxy offers the same id every
            // tick. This lets handleAdapterTarget recognise its already registered port and
            // refresh it.
            Optional<PlantPort> adapter = PlantPortProviders.tryCreate(
                    target,
                    deriveTargetId(blockEntity.id()),
                    blockEntity.displayName()
            );
            if (adapter.isPresent()) {
                handleAdapterTarget(blockEntity, levelRuntime, adapter.get());
            } else {
                // A block entity with no adapter and an empty position both leave the proxy
                // unattached.
                handleNoTarget(blockEntity, levelRuntime);
            }
        } else {
            handleNoTarget(blockEntity, levelRuntime);
        }
    }

    /**
     * Referencing a provider: the proxy never registers the provider's endpoint here; it only
     * records the provider's id as its route.
     */
    private static void handleProviderTarget(
            CimulinkEndpointBlockEntity blockEntity,
            CimulinkLevelRuntime levelRuntime,
            PlantEndpointProvider provider
    ) {
        PlantProxyConfig previous = proxyConfig(blockEntity);
        EndpointId targetId = provider.plantEndpointId();
        // A previously owned adapter is dropped first, since moving to REFER_PROVIDER always
        // counts as leaving it.
        unregisterOwnedIfLeaving(previous, levelRuntime, PlantProxyAttachMode.REFER_PROVIDER, targetId);

        Optional<PlantRecord> resolved = levelRuntime.runtime().plantDirectory().get(targetId);
        // If the directory already knows the plant, its type, schema and capabilities are copied
        // in. Otherwise only the route changes and the last known metadata stays, so the exposed
        // ports survive until the directory has an entry.
        if (resolved.isPresent()) {
            applyResolvedTarget(
                    blockEntity,
                    PlantProxyAttachMode.REFER_PROVIDER,
                    targetId,
                    resolved.get().componentType(),
                    resolved.get().schema(),
                    resolved.get().capabilities()
            );
            return;
        }
        applyRouteOnly(blockEntity, PlantProxyAttachMode.REFER_PROVIDER, targetId);
    }

    /**
     * Own-adapter path: the proxy registers the adapter in the level runtime itself and keeps it
     * for as long as the same derived id stays behind it.
     */
    private static void handleAdapterTarget(
            CimulinkEndpointBlockEntity blockEntity,
            CimulinkLevelRuntime levelRuntime,
            PlantPort target
    ) {
        PlantProxyConfig previous = proxyConfig(blockEntity);
        unregisterOwnedIfLeaving(previous, levelRuntime, PlantProxyAttachMode.OWN_ADAPTER, target.endpointId());

        // Example: on the first tick after placement the previous mode is NONE, so the port is
        // registered. On later ticks the mode is OWN_ADAPTER with the same derived id, so the port
        // is only refreshed and is not registered a second time.
        if (previous.attachMode() == PlantProxyAttachMode.OWN_ADAPTER
                && previous.routePlantId().equals(target.endpointId())) {
            levelRuntime.refreshPlantPort(target);
        } else {
            levelRuntime.registerPlantPort(target);
        }
        // Capabilities are built from the live adapter, not from stored state, so each tick
        // publishes what the adapter reports now.
        applyResolvedTarget(
                blockEntity,
                PlantProxyAttachMode.OWN_ADAPTER,
                target.endpointId(),
                target.componentType(),
                target.schema(),
                PlantCapabilities.from(target)
        );
    }

    /**
     * Clears the route to the nil endpoint but keeps the last schema and enabled ports. If a
     * target with the same ports comes back, nextExposure therefore keeps the user's selection
     * instead of re-enabling everything.
     */
    private static void handleNoTarget(CimulinkEndpointBlockEntity blockEntity, CimulinkLevelRuntime levelRuntime) {
        PlantProxyConfig previous = proxyConfig(blockEntity);
        unregisterOwnedIfLeaving(previous, levelRuntime, PlantProxyAttachMode.NONE, PlantProxyConfig.NIL_ENDPOINT);
        applyRouteOnly(blockEntity, PlantProxyAttachMode.NONE, PlantProxyConfig.NIL_ENDPOINT);
    }

    /**
     * Unload releases only an adapter this proxy owns. A referenced provider's endpoint is left
     * alone because this proxy never registered it.
     */
    private static void proxyUnload(CimulinkEndpointBlockEntity blockEntity) {
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        PlantProxyConfig previous = proxyConfig(blockEntity);
        if (previous.attachMode() == PlantProxyAttachMode.OWN_ADAPTER && previous.hasActiveRoute()) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(previous.routePlantId());
        }
    }

    /**
     * Exposure is derived from the config as it stands before the overwrite, which is why the
     * previous config is read here first.
     */
    private static void applyResolvedTarget(
            CimulinkEndpointBlockEntity blockEntity,
            PlantProxyAttachMode attachMode,
            EndpointId targetId,
            ComponentTypeId targetComponentType,
            ComponentSchema targetSchema,
            PlantCapabilities targetCapabilities
    ) {
        PlantProxyConfig previous = proxyConfig(blockEntity);
        Exposure exposure = nextExposure(previous, targetSchema);
        setProxyState(
                blockEntity,
                attachMode,
                targetId,
                targetComponentType,
                targetSchema,
                targetCapabilities,
                exposure.inputs(),
                exposure.outputs()
        );
    }

    /**
     * Changes only the mode and target id. The type, schema, capabilities and enabled ports are
     * passed through with their current values.
     */
    private static void applyRouteOnly(
            CimulinkEndpointBlockEntity blockEntity,
            PlantProxyAttachMode attachMode,
            EndpointId targetId
    ) {
        PlantProxyConfig previous = proxyConfig(blockEntity);
        setProxyState(
                blockEntity,
                attachMode,
                targetId,
                previous.targetComponentType(),
                previous.targetSchema(),
                previous.targetCapabilities(),
                previous.enabledInputPorts(),
                previous.enabledOutputPorts()
        );
    }

    /**
     * Every write goes through a change check. A null mode, id, type or enabled set falls back to
     * NONE, the nil UUID, the unknown type or an empty list.
     */
    private static void setProxyState(
            CimulinkEndpointBlockEntity blockEntity,
            PlantProxyAttachMode attachMode,
            EndpointId targetId,
            ComponentTypeId targetComponentType,
            ComponentSchema targetSchema,
            PlantCapabilities targetCapabilities,
            Set<String> enabledInputs,
            Set<String> enabledOutputs
    ) {
        setIfChanged(blockEntity, PROXY_ATTACH_MODE, attachMode == null ? PlantProxyAttachMode.NONE : attachMode);
        setIfChanged(blockEntity, PROXY_TARGET_ID, targetId == null ? NIL_UUID : targetId.value());
        setIfChanged(
                blockEntity,
                PROXY_TARGET_COMPONENT_TYPE,
                (targetComponentType == null ? PlantProxyConfig.UNKNOWN_TYPE : targetComponentType).value()
        );
        setTagIfChanged(blockEntity, PROXY_TARGET_SCHEMA, PlantProxyConfig.schemaToTag(targetSchema));
        setTagIfChanged(blockEntity, PROXY_TARGET_CAPABILITIES, PlantProxyConfig.capabilitiesToTag(targetCapabilities));
        // Sets become lists for storage. List.copyOf follows the LinkedHashSet's iteration order,
        // so a later read rebuilds the same order.
        setIfChanged(blockEntity, PROXY_ENABLED_INPUTS, List.copyOf(enabledInputs == null ? Set.of() : enabledInputs));
        setIfChanged(blockEntity, PROXY_ENABLED_OUTPUTS, List.copyOf(enabledOutputs == null ? Set.of() : enabledOutputs));
    }

    /**
     * Does nothing unless the proxy currently owns an adapter with an active route, and staying on
     * the same adapter id is not leaving. Example: with owned id A, a next OWN_ADAPTER with id A
     * keeps it, while REFER_PROVIDER, NONE, or OWN_ADAPTER with id B unregisters A.
     */
    private static void unregisterOwnedIfLeaving(
            PlantProxyConfig previous,
            CimulinkLevelRuntime levelRuntime,
            PlantProxyAttachMode nextMode,
            EndpointId nextTargetId
    ) {
        if (previous.attachMode() != PlantProxyAttachMode.OWN_ADAPTER || !previous.hasActiveRoute()) {
            return;
        }
        if (nextMode == PlantProxyAttachMode.OWN_ADAPTER && previous.routePlantId().equals(nextTargetId)) {
            return;
        }
        levelRuntime.unregisterPlantPort(previous.routePlantId());
    }

    /**
     * Filters the requested names against the stored schema's inputs, dropping nulls, unknown
     * names and repeats while keeping first-seen order. Example: a request of [b, x, a, b] with
     * inputs {a, b} stores [b, a]. Set equality ignores order, so a request that only reorders the
     * current names writes nothing and does not resync the runtime.
     */
    private static void setEnabledInputs(CimulinkEndpointBlockEntity blockEntity, List<String> names) {
        PlantProxyConfig current = proxyConfig(blockEntity);
        Set<String> valid = PlantProxyConfig.portNames(current.targetSchema().inputs());
        LinkedHashSet<String> next = sanitizeEnabled(names, valid);
        if (!Objects.equals(current.enabledInputPorts(), next)) {
            blockEntity.state().set(PROXY_ENABLED_INPUTS, List.copyOf(next));
            blockEntity.syncEndpointRuntimeNow();
        }
    }

    /**
     * Same filtering and change check as setEnabledInputs, applied to the schema's outputs.
     */
    private static void setEnabledOutputs(CimulinkEndpointBlockEntity blockEntity, List<String> names) {
        PlantProxyConfig current = proxyConfig(blockEntity);
        Set<String> valid = PlantProxyConfig.portNames(current.targetSchema().outputs());
        LinkedHashSet<String> next = sanitizeEnabled(names, valid);
        if (!Objects.equals(current.enabledOutputPorts(), next)) {
            blockEntity.state().set(PROXY_ENABLED_OUTPUTS, List.copyOf(next));
            blockEntity.syncEndpointRuntimeNow();
        }
    }

    /**
     * Chooses which ports to expose once a target resolves. On a first resolve, where the old
     * schema has no ports and nothing is enabled, every port of the new schema is enabled.
     * Otherwise the previous selection is kept minus names the new schema lacks. Example: previous
     * inputs {a, c} and new inputs {a, b} give {a}, and b stays off until enabled by command.
     */
    private static Exposure nextExposure(PlantProxyConfig previous, ComponentSchema targetSchema) {
        ComponentSchema safeSchema = targetSchema == null ? PlantProxyConfig.EMPTY_SCHEMA : targetSchema;
        Set<String> validInputs = PlantProxyConfig.portNames(safeSchema.inputs());
        Set<String> validOutputs = PlantProxyConfig.portNames(safeSchema.outputs());
        // A target whose schema has no ports keeps this test true, so the first-resolve branch
        // repeats until ports appear and all of them are then enabled.
        boolean firstResolve = previous.targetSchema().inputs().isEmpty()
                && previous.targetSchema().outputs().isEmpty()
                && previous.enabledInputPorts().isEmpty()
                && previous.enabledOutputPorts().isEmpty();

        if (firstResolve) {
            return new Exposure(validInputs, validOutputs);
        }
        return new Exposure(
                retainValid(previous.enabledInputPorts(), validInputs),
                retainValid(previous.enabledOutputPorts(), validOutputs)
        );
    }

    /**
     * Command input may contain nulls or repeats. The LinkedHashSet drops repeats and keeps each
     * name at its first position.
     */
    private static LinkedHashSet<String> sanitizeEnabled(List<String> names, Set<String> validPorts) {
        LinkedHashSet<String> next = new LinkedHashSet<>();
        if (names != null) {
            names.stream().filter(name -> name != null && validPorts.contains(name)).forEach(next::add);
        }
        return next;
    }

    /**
     * Keeps the enabled names the schema still has, in the order they were enabled.
     */
    private static LinkedHashSet<String> retainValid(Set<String> enabled, Set<String> validPorts) {
        LinkedHashSet<String> next = new LinkedHashSet<>();
        if (enabled != null) {
            enabled.stream().filter(validPorts::contains).forEach(next::add);
        }
        return next;
    }

    /**
     * The target is the block behind the proxy's front: the opposite of FACING, or the block to
     * the south when the state has no FACING property, since NORTH is the fallback. Example: a
     * proxy facing east at x=10 reads the block entity at x=9.
     */
    private static BlockPos targetPos(CimulinkEndpointBlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : Direction.NORTH;
        return blockEntity.getBlockPos().relative(facing.getOpposite());
    }

    /**
     * Name-based UUID built from the proxy id's string plus a fixed suffix, so the result is the
     * same for a given proxy on every call. It is package-private, so other classes in this
     * package can compute the same adapter id.
     */
    static EndpointId deriveTargetId(EndpointId proxyId) {
        return EndpointId.of(UUID.nameUUIDFromBytes((proxyId.value() + ":target").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Stored type strings that are blank or rejected by ComponentTypeId.of map to the unknown
     * type, so building the config does not fail.
     */
    private static ComponentTypeId componentType(String value) {
        if (value == null || value.isBlank()) {
            return PlantProxyConfig.UNKNOWN_TYPE;
        }
        try {
            return ComponentTypeId.of(value);
        } catch (IllegalArgumentException ignored) {
            return PlantProxyConfig.UNKNOWN_TYPE;
        }
    }

    private static UUID nullToNil(UUID targetId) {
        return targetId == null ? NIL_UUID : targetId;
    }

    private static List<String> safeList(List<String> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Turns null into an empty tag and otherwise returns a copy, so callers can parse or change
     * the result without touching the tag held in state.
     */
    private static CompoundTag copyTag(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * Skips the set call when the stored value already equals the new one, so a tick that sees an
     * unchanged target writes no state.
     */
    private static <T> void setIfChanged(CimulinkEndpointBlockEntity blockEntity, StateKey<T> key, T value) {
        if (!Objects.equals(blockEntity.getState(key), value)) {
            blockEntity.state().set(key, value);
        }
    }

    /**
     * The incoming tag is copied before comparing and storing, so state keeps its own instance
     * rather than the converter's result.
     */
    private static void setTagIfChanged(CimulinkEndpointBlockEntity blockEntity, StateKey<CompoundTag> key, CompoundTag value) {
        CompoundTag next = copyTag(value);
        if (!Objects.equals(blockEntity.getState(key), next)) {
            blockEntity.state().set(key, next);
        }
    }

    /**
     * Enabled input and output names produced by nextExposure.
     */
    private record Exposure(Set<String> inputs, Set<String> outputs) {
    }
}
