/*
 * Defines the configurable bus endpoint kind: its state keys, commands, config callback and server
 * tick. The bus config is built from two persisted lists of enabled input and output ports, always
 * scoped to the block's own cluster. Each server tick resolves a UI catalog of devices and ports
 * from the world runtime and stores it only when it changed. It then pulls the selected device and
 * port back onto that catalog. The expose and remove commands rewrite the enabled port lists
 * through BusUiLogic and push the endpoint runtime at once when either list actually changed.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.bus;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.game.component.BodyBusResolver;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSelection;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSpec;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusScope;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiDevice;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiLogic;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class BusKinds {
    /**
     * Selected device instance id, where the empty string means no selection; it is runtime-only
     * and editable per defineBusState.
     */
    public static final StateKey<String> BUS_SELECTED_DEVICE = StateKey.string(Synaxis.id("cimulink/bus/selected_device"), "");
    /**
     * The handler does not store the value directly but routes it through syncBusSelection, so an
     * id missing from the catalog falls back to the first device.
     */
    public static final CommandKey<String> SET_BUS_SELECTED_DEVICE = CommandKey.fromState(Synaxis.id("cimulink/bus/set_selected_device"), BUS_SELECTED_DEVICE);
    public static final StateKey<String> BUS_SELECTED_PORT = StateKey.string(Synaxis.id("cimulink/bus/selected_port"), "");
    public static final CommandKey<String> SET_BUS_SELECTED_PORT = CommandKey.fromState(Synaxis.id("cimulink/bus/set_selected_port"), BUS_SELECTED_PORT);
    /**
     * The payload carries its own device id and port key, and exposeSelectedBusPort uses those
     * rather than the stored selection states.
     */
    public static final CommandKey<BusPortSelection> EXPOSE_SELECTED_BUS_PORT = CommandKey.of(
            Synaxis.id("cimulink/bus/expose_selected_port"),
            SynaxisCodecs.fromCodec(BusPortSelection.CODEC)
    );

    /**
     * Ties the bus block to BusComponent.ID and hands over the config, state, command, UI and tick
     * callbacks defined below.
     */
    public static final CimulinkEndpointBlockKind BUS = CimulinkKindSupport.configurable(
            "cimulink_bus",
            "Bus",
            CimulinkKindSupport.minecraftTexture("block/cut_copper"),
            BusComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            BusKinds::busConfig,
            BusKinds::defineBusState,
            BusKinds::defineBusCommands,
            BusKinds::defineBusUi,
            BusKinds::busServerTick
    );

    private static final Codec<List<BusPortSpec>> BUS_PORT_SPEC_LIST_CODEC = BusPortSpec.CODEC.listOf();

    /**
     * Persisted exposed ports with an empty default, so a newly placed bus exposes no inputs or
     * outputs.
     */
    public static final StateKey<List<BusPortSpec>> BUS_ENABLED_OUTPUTS = StateKey.codec(Synaxis.id("cimulink/bus/enabled_outputs"), BUS_PORT_SPEC_LIST_CODEC, List.of());
    public static final StateKey<List<BusPortSpec>> BUS_ENABLED_INPUTS = StateKey.codec(Synaxis.id("cimulink/bus/enabled_inputs"), BUS_PORT_SPEC_LIST_CODEC, List.of());
    // Runtime-only UI cache of the available bus ports; rebuilt from the world runtime on each server tick.
    private static final Codec<BusUiCatalog> BUS_UI_CATALOG_CODEC = BusUiCatalog.CODEC;
    /**
     * The default is the EMPTY instance, which currentBusCatalog detects by identity to know that
     * no resolved catalog has been stored yet.
     */
    public static final StateKey<BusUiCatalog> BUS_UI_CATALOG = StateKey.codec(Synaxis.id("cimulink/bus/ui_catalog"), BUS_UI_CATALOG_CODEC, BusUiCatalog.EMPTY);
    private static final Codec<BusExposedPortRef> BUS_EXPOSED_PORT_REF_CODEC = BusExposedPortRef.CODEC;
    /**
     * Identifies one already exposed port to drop; handled by removeBusExposedPort.
     */
    public static final CommandKey<BusExposedPortRef> REMOVE_BUS_EXPOSED_PORT = CommandKey.of(
            Synaxis.id("cimulink/bus/remove_exposed_port"),
            SynaxisCodecs.fromCodec(BUS_EXPOSED_PORT_REF_CODEC)
    );

    private BusKinds() {
    }

    /**
     * Scope is fixed to SELF_CLUSTER; inputs are passed before outputs to match the BusConfig
     * constructor order used throughout this class.
     */
    private static BusConfig busConfig(CimulinkEndpointBlockEntity entity) {
        return new BusConfig(BusScope.SELF_CLUSTER, entity.getState(BUS_ENABLED_INPUTS), entity.getState(BUS_ENABLED_OUTPUTS));
    }

    /**
     * The enabled lists are persistent and bound as replica config, while the catalog and both
     * selections are runtime-only local values; all four sync to the UI. The selection validators
     * reject only null, so an empty string is accepted and means nothing is selected.
     */
    private static void defineBusState(CimulinkEndpointBlockEntity entity, StateSchema.Builder schema) {
        entity.bindReplicaConfig(schema.field(BUS_ENABLED_INPUTS).persistent().sync(SyncTarget.UI), BUS_ENABLED_INPUTS);
        entity.bindReplicaConfig(schema.field(BUS_ENABLED_OUTPUTS).persistent().sync(SyncTarget.UI), BUS_ENABLED_OUTPUTS);
        entity.bindReplicaLocal(schema.field(BUS_UI_CATALOG).runtime().sync(SyncTarget.UI), BUS_UI_CATALOG);
        entity.bindReplicaLocal(schema.field(BUS_SELECTED_DEVICE).runtime().editable().sync(SyncTarget.UI).validate(value -> value != null), BUS_SELECTED_DEVICE);
        entity.bindReplicaLocal(schema.field(BUS_SELECTED_PORT).runtime().editable().sync(SyncTarget.UI).validate(value -> value != null), BUS_SELECTED_PORT);
    }

    private static void defineBusCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        // Each setter pairs the incoming value with the other current selection and re-validates
        // both against the catalog, so device and port never drift apart.
        commands.register(SET_BUS_SELECTED_DEVICE, (context, value) -> {
            context.requireEditable(BUS_SELECTED_DEVICE);
            // The cast assumes the command context always belongs to a cimulink endpoint block
            // entity.
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) context.blockEntity();
            syncBusSelection(blockEntity, currentBusCatalog(blockEntity), value, blockEntity.getState(BUS_SELECTED_PORT));
        });
        commands.register(SET_BUS_SELECTED_PORT, (context, value) -> {
            context.requireEditable(BUS_SELECTED_PORT);
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) context.blockEntity();
            syncBusSelection(blockEntity, currentBusCatalog(blockEntity), blockEntity.getState(BUS_SELECTED_DEVICE), value);
        });
        commands.register(EXPOSE_SELECTED_BUS_PORT, (context, value) -> {
            exposeSelectedBusPort((CimulinkEndpointBlockEntity) context.blockEntity(), value);
        });
        commands.register(REMOVE_BUS_EXPOSED_PORT, (context, value) -> {
            removeBusExposedPort((CimulinkEndpointBlockEntity) context.blockEntity(), value);
        });
    }

    private static void defineBusUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        // The bus defines no UI nodes here.
    }

    /**
     * The catalog is compared with the stored local value before writing, so an unchanged catalog
     * does not trigger a state set every tick. The selection is then re-synced, so a device or
     * port that vanished from the runtime is replaced on the same tick.
     */
    private static void busServerTick(CimulinkEndpointBlockEntity entity) {
        BusUiCatalog catalog = busUiCatalog(entity);
        if (!Objects.equals(entity.localValue(BUS_UI_CATALOG), catalog)) {
            entity.state().set(BUS_UI_CATALOG, catalog);
        }
        syncBusSelection(entity, catalog, entity.getState(BUS_SELECTED_DEVICE), entity.getState(BUS_SELECTED_PORT));
    }

    /**
     * Clamps a requested selection onto the catalog. For example, with a catalog holding only
     * device A with ports p1 and p2, a request for (B, p2) falls back to A and keeps p2, a request
     * for (A, x) yields (A, p1), and an empty catalog yields two empty strings.
     */
    private static void syncBusSelection(CimulinkEndpointBlockEntity entity, BusUiCatalog catalog, String requestedDeviceId, String requestedPortKey) {
        // Null is treated as empty, and surrounding whitespace is trimmed before the lookup.
        String nextDeviceId = requestedDeviceId == null ? "" : requestedDeviceId.trim();
        Optional<BusUiDevice> selectedDevice = catalog.device(nextDeviceId);
        if (selectedDevice.isEmpty()) {
            // An unknown or empty id falls back to the first listed device, or to "" when there
            // are no devices.
            nextDeviceId = catalog.devices().isEmpty() ? "" : catalog.devices().getFirst().instanceId();
            selectedDevice = catalog.device(nextDeviceId);
        }

        String nextPortKey = requestedPortKey == null ? "" : requestedPortKey.trim();
        if (selectedDevice.isPresent()) {
            Optional<BusUiPort> selectedPort = selectedDevice.get().port(nextPortKey);
            if (selectedPort.isEmpty()) {
                nextPortKey = selectedDevice.get().ports().isEmpty() ? "" : selectedDevice.get().ports().getFirst().key();
            }
        } else {
            // With no device there is no port list to choose from, so the port is cleared.
            nextPortKey = "";
        }

        // Each state is written only when its value differs, which avoids redundant state sets and
        // syncs.
        if (!Objects.equals(entity.getState(BUS_SELECTED_DEVICE), nextDeviceId)) {
            entity.state().set(BUS_SELECTED_DEVICE, nextDeviceId);
        }
        if (!Objects.equals(entity.getState(BUS_SELECTED_PORT), nextPortKey)) {
            entity.state().set(BUS_SELECTED_PORT, nextPortKey);
        }
    }

    private static void exposeSelectedBusPort(CimulinkEndpointBlockEntity entity, BusPortSelection selection) {
        BusUiCatalog catalog = currentBusCatalog(entity);
        // A null selection becomes empty device and port ids; applyExpose derives the new config
        // from the catalog and both current lists.
        BusConfig next = BusUiLogic.applyExpose(
                catalog,
                selection == null ? "" : selection.deviceId(),
                selection == null ? "" : selection.portKey(),
                entity.getState(BUS_ENABLED_INPUTS),
                entity.getState(BUS_ENABLED_OUTPUTS)
        );
        boolean changed = false;
        if (!Objects.equals(entity.getState(BUS_ENABLED_INPUTS), next.enabledInputs())) {
            entity.state().set(BUS_ENABLED_INPUTS, next.enabledInputs());
            changed = true;
        }
        if (!Objects.equals(entity.getState(BUS_ENABLED_OUTPUTS), next.enabledOutputs())) {
            entity.state().set(BUS_ENABLED_OUTPUTS, next.enabledOutputs());
            changed = true;
        }
        // The runtime is pushed only if at least one list changed, so a no-op expose causes no
        // resync.
        if (changed) {
            entity.syncEndpointRuntimeNow();
        }
    }

    private static void removeBusExposedPort(CimulinkEndpointBlockEntity entity, BusExposedPortRef ref) {
        // Removal works on the two lists and the ref alone and needs no catalog lookup.
        BusConfig next = BusUiLogic.removeExposure(entity.getState(BUS_ENABLED_INPUTS), entity.getState(BUS_ENABLED_OUTPUTS), ref);
        boolean changed = false;
        if (!Objects.equals(entity.getState(BUS_ENABLED_INPUTS), next.enabledInputs())) {
            entity.state().set(BUS_ENABLED_INPUTS, next.enabledInputs());
            changed = true;
        }
        if (!Objects.equals(entity.getState(BUS_ENABLED_OUTPUTS), next.enabledOutputs())) {
            entity.state().set(BUS_ENABLED_OUTPUTS, next.enabledOutputs());
            changed = true;
        }
        if (changed) {
            entity.syncEndpointRuntimeNow();
        }
    }

    /**
     * Returns the stored catalog unless it is null or still the EMPTY default. In that case it
     * resolves a fresh one, so commands handled before any tick has stored a catalog still see
     * current devices.
     */
    private static BusUiCatalog currentBusCatalog(CimulinkEndpointBlockEntity entity) {
        BusUiCatalog catalog = entity.getState(BUS_UI_CATALOG);
        return catalog == null || catalog == BusUiCatalog.EMPTY ? busUiCatalog(entity) : catalog;
    }

    private static BusUiCatalog busUiCatalog(CimulinkEndpointBlockEntity entity) {
        // Resolution needs a server level; a null entity or a non-server level gets EMPTY.
        if (entity != null && entity.getLevel() instanceof ServerLevel serverLevel) {
            return BodyBusResolver.uiCatalog(
                    CimulinkWorldRuntimes.forLevel(serverLevel).runtime().gameServices(),
                    entity.id(),
                    BusScope.SELF_CLUSTER
            );
        }
        return BusUiCatalog.EMPTY;
    }
}
