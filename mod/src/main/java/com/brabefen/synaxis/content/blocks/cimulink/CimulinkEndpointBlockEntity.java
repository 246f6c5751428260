/*
 * Turns a block into a Cimulink endpoint that registers itself with the level's Cimulink runtime
 * and bridges redstone to and from Cimulink ports. Each server tick registers the endpoint on the
 * first run and afterwards refreshes it when its definition is dirty or its address has moved. The
 * tick then runs the block kind's logic and sends any pending neighbour updates. Redstone input is
 * sampled from the configured sides, mapped to a signal value and pushed into whichever port
 * memories are bound. Output values are mapped to a strength from 0 to 15, stored, and flagged so
 * the next tick notifies neighbours. Kind-specific settings live in two key/value maps, and only
 * changes to the config map trigger a runtime refresh.
 */
package com.brabefen.synaxis.content.blocks.cimulink;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericInputPortMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealInputPortMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkGoggleTooltip;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.redstone.RedstoneSignalMapping;
import com.brabefen.synaxis.foundation.state.StateField;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CimulinkEndpointBlockEntity extends NetworkBlockEntity implements CimulinkEndpoint, CimulinkEndpointProvider {
    /**
     * Treated as "no id": applyEndpointUuid swaps it for a random UUID, and requiresNewEndpointId
     * always rejects it.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Defaults to the nil UUID, so a field that was never set yields a fresh random id when
     * applied rather than a shared one.
     */
    private static final StateKey<UUID> ENDPOINT_UUID = StateKey.uuid(Synaxis.id("cimulink/endpoint_uuid"), NIL_UUID);

    /**
     * Text shown read-only on the diagnostics page and in the goggle tooltip fallback; it is
     * runtime-only and server-only, so it is never saved.
     */
    private static final StateKey<String> PREVIEW = StateKey.string(
            Synaxis.id("cimulink/preview"),
            ""
    );
    private static final StateKey<String> DIAGNOSTICS = StateKey.string(
            Synaxis.id("cimulink/diagnostics"),
            ""
    );

    /**
     * Kind-specific settings keyed by state key. Writing a different value marks the endpoint
     * definition dirty, so the runtime is refreshed on the next tick.
     */
    private final Map<StateKey<?>, Object> configValues = new HashMap<>();
    /**
     * Same storage as configValues, but changes here never mark the definition dirty or call
     * setChanged.
     */
    private final Map<StateKey<?>, Object> localValues = new HashMap<>();
    /**
     * Last sanitized input value; it is replayed into a port memory as soon as one is bound.
     */
    private final AtomicReference<SignalValue> cimulinkInputValue = new AtomicReference<>(InputPortConfig.DEFAULT.value());
    /**
     * Current output strength, always kept within 0..15, and read per side by
     * cimulinkRedstoneSignal.
     */
    private final AtomicInteger cimulinkOutputSignal = new AtomicInteger();
    /**
     * Set when the output strength, side or mode changes, and cleared when serverTick drains it.
     */
    private final AtomicBoolean cimulinkOutputNotificationPending = new AtomicBoolean();
    /**
     * Starts random. applyEndpointUuid replaces it with the loaded value, and
     * ensureRegisterableEndpointId replaces it again if it is nil or already taken.
     */
    private EndpointId endpointId = EndpointId.random();
    /**
     * Id the runtime currently holds this endpoint under. It can lag behind endpointId after
     * applyEndpointUuid, so refresh and unregister use it to reach the old entry.
     */
    private EndpointId registeredEndpointId;
    /**
     * Address as of the last register or refresh; each tick compares it with address() to detect
     * that the block has moved or changed body.
     */
    private EndpointAddress registeredAddress;
    private volatile RealInputPortMemory cimulinkInputPortMemory;
    private volatile GenericInputPortMemory genericCimulinkInputPortMemory;
    private volatile InputPortConfig cimulinkInputConfig = InputPortConfig.DEFAULT;
    private volatile RedstoneSideMask cimulinkInputSide = RedstoneSideMask.NONE;
    /**
     * Input mapping range, 0..15 by default; configureCimulinkInputPort replaces non-finite
     * values.
     */
    private volatile double cimulinkInputMin;
    private volatile double cimulinkInputMax = 15.0D;
    private volatile RedstoneSideMask cimulinkOutputSide = RedstoneSideMask.NONE;
    private volatile GenericSignalMode cimulinkOutputSignalMode = GenericSignalMode.REAL;
    private volatile double cimulinkOutputMin;
    private volatile double cimulinkOutputMax = 15.0D;
    private String preview = "";
    private String diagnostics = "";
    private boolean endpointRegistered;
    /**
     * Starts true, but the first tick goes through registration and clears it without a separate
     * refresh.
     */
    private boolean endpointDirty = true;

    public CimulinkEndpointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CimulinkEndpointBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CIMULINK_ENDPOINT.get(), pos, state);
    }

    @Override
    protected final void defineState(StateSchema.Builder builder) {
        // The endpoint UUID is persisted and pushed authoritatively to UI and render.
        // shouldWriteBlueprintState keeps it out of blueprints.
        builder.field(ENDPOINT_UUID)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.SET_AUTHORITATIVE)
                .bind(this::endpointUuid, this::applyEndpointUuid);
        // Preview and diagnostics are runtime, server-only fields synced for display; their
        // setters turn null into an empty string.
        builder.field(PREVIEW)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.SET_AUTHORITATIVE)
                .bind(this::preview, this::applyPreviewText);
        builder.field(DIAGNOSTICS)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.SET_AUTHORITATIVE)
                .bind(this::diagnostics, this::applyDiagnosticsText);
        // Every kind gets the device-name field first, then adds its own fields; kind() throws if
        // the block is not an endpoint block.
        defineEndpointDisplayNameState(builder);
        kind().defineState(this, builder);
    }

    @Override
    protected final void defineCommands(CommandRegistry commands) {
        defineEndpointDisplayNameCommands(commands);
        kind().defineCommands(this, commands);
    }

    @Override
    protected final void defineUi(UiSchema.Builder ui) {
        defineEndpointDisplayNameUi(ui);
        kind().defineUi(this, ui);
        // The diagnostics page is added after the kind's own UI pages.
        ui.page("diagnostics", SynaxisUiText.text("cimulink.common.page.diagnostics"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(PREVIEW)
                .id("preview")
                .label(SynaxisUiText.text("cimulink.common.field.preview"))
                .labelTooltipKey("cimulink.common.field.preview.label_tooltip")
                .valueTooltipKey("cimulink.common.field.preview.value_tooltip")
                .readonly(DIAGNOSTICS)
                .id("diagnostics")
                .label(SynaxisUiText.text("cimulink.common.field.diagnostics"))
                .labelTooltipKey("cimulink.common.field.diagnostics.label_tooltip")
                .valueTooltipKey("cimulink.common.field.diagnostics.value_tooltip");
    }

    @Override
    protected final void serverTick() {
        // Registration and redstone notification happen only on a server level.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // The first tick always registers. Later ticks refresh only if the definition is dirty or
        // the address differs from the one last recorded.
        if (!endpointRegistered) {
            registerEndpoint(levelRuntime);
            endpointRegistered = true;
            endpointDirty = false;
        } else if (endpointDirty || registeredAddressChanged()) {
            refreshEndpoint(levelRuntime);
            endpointDirty = false;
        }
        // The kind ticks after registration, so the runtime already knows this endpoint.
        kind().serverTick(this);
        // Draining after the kind tick means outputs published during that tick notify neighbours
        // in the same tick.
        drainCimulinkRedstoneOutputNotification();
    }

    @Override
    public CimulinkEndpoint endpoint() {
        return this;
    }

    @Override
    public EndpointId id() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        // Before the block entity has a level, the address falls back to the Overworld at this
        // position.
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, worldPosition);
        }
        // The physics body at this position is part of the address, so a change of body makes
        // registeredAddressChanged true and forces a refresh.
        return EndpointAddress.of(level, worldPosition).withBody(SynaxisPhysics.bodyAt(level, worldPosition));
    }

    @Override
    public String displayName() {
        // The configured device name is used only when the schema holds that field and the value
        // is not blank; otherwise the kind's name is returned.
        if (state().schema().field(OnPhysicsBodyBlockEntity.DEVICE_NAME).isPresent()) {
            String configured = getState(OnPhysicsBodyBlockEntity.DEVICE_NAME);
            if (configured != null && !configured.isBlank()) {
                return configured;
            }
        }
        return kind().displayName();
    }

    @Override
    public EndpointDefinition definition() {
        return kind().definition(this);
    }

    @Override
    public EndpointRuntimeBinding binding() {
        return kind().binding(this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        ensureNetworkInfrastructure();
        boolean added = false;
        // On the client, the summary from the client view store is preferred; without one, the
        // locally synced name, preview and diagnostics are used. super is always called, and the
        // result is true if either side added lines.
        if (level != null && level.isClientSide()) {
            CimulinkViewSnapshot.EndpointSummary endpoint = ClientCimulinkViewStore.endpoint(id()).orElse(null);
            added = endpoint == null
                    ? CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, displayName(), preview, diagnostics)
                    : CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, endpoint);
        }
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking) || added;
    }

    /**
     * Resolved from the current block on every call, so it follows block state changes; an entity
     * on any other block throws.
     */
    public CimulinkEndpointBlockKind kind() {
        if (getBlockState().getBlock() instanceof CimulinkEndpointBlock block) {
            return block.kind();
        }
        throw new IllegalStateException("Cimulink endpoint block entity is attached to a non-endpoint block");
    }

    /**
     * Returns the key's own fallback when nothing is stored.
     */
    public <T> T configValue(StateKey<T> key) {
        return castConfigValue(key, configValues.get(key));
    }

    /**
     * Uses the caller's fallback only when no entry exists; stored entries are never null because
     * setConfigValue replaces null with the key fallback.
     */
    public <T> T configValueOr(StateKey<T> key, T fallback) {
        Object value = configValues.get(key);
        return value == null ? fallback : castConfigValue(key, value);
    }

    /**
     * True once any value has been set, even if that value equals the fallback.
     */
    public boolean hasConfigValue(StateKey<?> key) {
        return configValues.containsKey(key);
    }

    /**
     * Routes a state field's getter and setter through the config map, so loaded or synced values
     * go through setConfigValue and mark the definition dirty when they change.
     */
    public <T> StateSchema.Builder bindConfig(StateField.Builder<T> field, StateKey<T> key) {
        return field.bind(() -> configValue(key), value -> setConfigValue(key, value));
    }

    /**
     * Same as bindConfig, but the field is first set to replica-only sync apply.
     */
    public <T> StateSchema.Builder bindReplicaConfig(StateField.Builder<T> field, StateKey<T> key) {
        return field.syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(() -> configValue(key), value -> setConfigValue(key, value));
    }

    public <T> T localValue(StateKey<T> key) {
        return castConfigValue(key, localValues.get(key));
    }

    public <T> T localValueOr(StateKey<T> key, T fallback) {
        Object value = localValues.get(key);
        return value == null ? fallback : castConfigValue(key, value);
    }

    public boolean hasLocalValue(StateKey<?> key) {
        return localValues.containsKey(key);
    }

    /**
     * Binds a field to the local map; writes through it never trigger an endpoint refresh.
     */
    public <T> StateSchema.Builder bindLocal(StateField.Builder<T> field, StateKey<T> key) {
        return field.bind(() -> localValue(key), value -> setLocalValue(key, value));
    }

    public <T> StateSchema.Builder bindReplicaLocal(StateField.Builder<T> field, StateKey<T> key) {
        return field.syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(() -> localValue(key), value -> setLocalValue(key, value));
    }

    /**
     * Defers the runtime refresh to the next server tick, and setChanged makes sure the change is
     * saved.
     */
    public void markEndpointDefinitionDirty() {
        endpointDirty = true;
        setChanged();
    }

    /**
     * Registers or refreshes at once instead of waiting for a tick; unlike serverTick it refreshes
     * even when nothing is dirty. It then flushes the runtime's pending networks.
     */
    public void syncEndpointRuntimeNow() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        if (!endpointRegistered) {
            registerEndpoint(levelRuntime);
            endpointRegistered = true;
        } else {
            refreshEndpoint(levelRuntime);
        }
        endpointDirty = false;
        levelRuntime.flushPendingNetworks();
    }

    /**
     * Prefers the id the runtime holds this endpoint under. The kind is unloaded only if the
     * endpoint was registered, but the runtime is asked to tombstone the id even when it was not.
     */
    public void tombstoneEndpoint() {
        EndpointId id = registeredEndpointId == null ? id() : registeredEndpointId;
        if (!(level instanceof ServerLevel serverLevel) || id == null) {
            return;
        }
        if (endpointRegistered) {
            kind().unload(this);
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).tombstoneEndpoint(id);
        // Clearing the registration makes later unregisterEndpoint calls from invalidate, remove
        // or destroy return early.
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }

    /**
     * invalidate, remove and destroy all unregister. After the first call clears
     * endpointRegistered, the rest return early.
     */
    @Override
    public void invalidate() {
        unregisterEndpoint();
        super.invalidate();
    }

    @Override
    public void remove() {
        unregisterEndpoint();
        super.remove();
    }

    @Override
    public void destroy() {
        unregisterEndpoint();
        super.destroy();
    }

    /**
     * Blueprint state never holds the endpoint UUID, so a placed copy keeps its own random id.
     */
    @Override
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return !ENDPOINT_UUID.equals(key) && super.shouldWriteBlueprintState(key);
    }

    private UUID endpointUuid() {
        return endpointId.value();
    }

    /**
     * A null or nil UUID becomes a random one. The definition is always marked dirty, so the next
     * tick re-registers under the new id if it differs.
     */
    private void applyEndpointUuid(UUID uuid) {
        endpointId = EndpointId.of(uuid == null || NIL_UUID.equals(uuid) ? UUID.randomUUID() : uuid);
        endpointDirty = true;
    }

    private String preview() {
        return preview;
    }

    private String diagnostics() {
        return diagnostics;
    }

    /**
     * Null is stored as an empty string, so the tooltip fallback never receives null.
     */
    private void applyPreviewText(String nextPreview) {
        preview = nextPreview == null ? "" : nextPreview;
    }

    private void applyDiagnosticsText(String nextDiagnostics) {
        diagnostics = nextDiagnostics == null ? "" : nextDiagnostics;
    }

    /**
     * The device name is persisted, editable and applied replica-only; null or blank input fails
     * validation. The getter shows the kind's name while no name is stored.
     */
    private void defineEndpointDisplayNameState(StateSchema.Builder builder) {
        builder.field(OnPhysicsBodyBlockEntity.DEVICE_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .validate(value -> value != null && !value.isBlank())
                .bind(
                        () -> configValueOr(OnPhysicsBodyBlockEntity.DEVICE_NAME, kind().displayName()),
                        value -> setConfigValue(OnPhysicsBodyBlockEntity.DEVICE_NAME, sanitizeEndpointDisplayName(value))
                );
    }

    /**
     * Lets SET_DEVICE_NAME write DEVICE_NAME directly, and the UI text field below uses that
     * command.
     */
    private void defineEndpointDisplayNameCommands(CommandRegistry commands) {
        commands.registerSetField(OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, OnPhysicsBodyBlockEntity.DEVICE_NAME);
    }

    private void defineEndpointDisplayNameUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"))
                .text(OnPhysicsBodyBlockEntity.DEVICE_NAME)
                .id("device_name")
                .label(SynaxisUiText.text("common.field.name"))
                .labelTooltipKey("common.field.device_name.label_tooltip")
                .valueTooltipKey("common.field.device_name.value_tooltip")
                .command(OnPhysicsBodyBlockEntity.SET_DEVICE_NAME);
    }

    /**
     * Example: "  Pump  " is stored as "Pump", while "   " falls back to the kind's display name.
     */
    private String sanitizeEndpointDisplayName(String value) {
        return value == null || value.isBlank() ? kind().displayName() : value.trim();
    }

    /**
     * The unchecked cast holds only because the maps are filled solely by setConfigValue and
     * setLocalValue, which pair each key with a value of its type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T castConfigValue(StateKey<T> key, Object value) {
        return value == null ? key.fallback() : (T) value;
    }

    /**
     * Null becomes the key fallback. The definition is marked dirty only when the new value
     * differs by Objects.equals, so setting the same value twice marks it once.
     */
    public <T> void setConfigValue(StateKey<T> key, T value) {
        T sanitized = value == null ? key.fallback() : value;
        Object previous = configValues.put(key, sanitized);
        if (!Objects.equals(previous, sanitized)) {
            markEndpointDefinitionDirty();
        }
    }

    /**
     * Unlike setConfigValue, this neither marks the definition dirty nor calls setChanged.
     */
    public <T> void setLocalValue(StateKey<T> key, T value) {
        T sanitized = value == null ? key.fallback() : value;
        localValues.put(key, sanitized);
    }

    /**
     * Shortcut for a real-valued input with a manual value.
     */
    public void configureCimulinkRedstoneInput(
            double manualValue,
            RedstoneSideMask side,
            double min,
            double max
    ) {
        configureCimulinkInputPort(InputPortConfig.real(manualValue), side, min, max);
    }

    /**
     * Null config or side falls back to the defaults, and non-finite bounds become 0 and 15 (for
     * example a NaN max becomes 15). The world is re-sampled at once so the new settings take
     * effect without waiting for a neighbour update.
     */
    public void configureCimulinkInputPort(
            InputPortConfig config,
            RedstoneSideMask side,
            double min,
            double max
    ) {
        cimulinkInputConfig = config == null ? InputPortConfig.DEFAULT : config;
        cimulinkInputSide = side == null ? RedstoneSideMask.NONE : side;
        cimulinkInputMin = finiteOr(min, 0.0D);
        cimulinkInputMax = finiteOr(max, 15.0D);
        refreshCimulinkRedstoneInputFromWorld();
    }

    /**
     * Pushes the current value into the new memory straight away, as 0.0 if that value is not
     * real; passing null just unbinds.
     */
    public void bindCimulinkInputPortMemory(RealInputPortMemory memory) {
        cimulinkInputPortMemory = memory;
        if (memory != null) {
            memory.acceptExternal(cimulinkRealInputValue());
        }
    }

    /**
     * The generic memory is configured before it receives the value, so the value is read under
     * the current port config.
     */
    public void bindCimulinkInputPortMemory(GenericInputPortMemory memory) {
        genericCimulinkInputPortMemory = memory;
        if (memory != null) {
            memory.configure(cimulinkInputConfig);
            memory.acceptExternal(cimulinkInputValue());
        }
    }

    public void refreshCimulinkRedstoneInputFromWorld() {
        InputPortConfig config = cimulinkInputConfig;
        RedstoneSideMask side = cimulinkInputSide;
        GenericSignalMode mode = config.signalMode();
        // Without a redstone side, or for vector modes, the manually configured value is used
        if (side == RedstoneSideMask.NONE || mode == GenericSignalMode.VEC3 || mode == GenericSignalMode.QUATERNION) {
            publishCimulinkInputValue(config.value());
            return;
        }
        // On the client with a side set, nothing is published and the previous value stays.
        if (level == null || level.isClientSide()) {
            return;
        }
        // Boolean mode treats any strength above 0 as true. Real mode maps the 0..15 strength onto
        // the min..max range through RedstoneSignalMapping.
        int signal = sampleCimulinkInputSignal(side);
        if (mode == GenericSignalMode.BOOLEAN) {
            publishCimulinkInputValue(new SignalValue.Bool(signal > 0));
        } else {
            publishCimulinkInputValue(new SignalValue.Real(RedstoneSignalMapping.inputValue(
                signal,
                cimulinkInputMin,
                cimulinkInputMax
            )));
        }
    }

    /**
     * Direction.fromDelta yields null for anything other than a unit offset, so non-adjacent
     * positions are ignored. Only a neighbour on an input side triggers a re-sample.
     */
    public void refreshCimulinkRedstoneInputFromNeighbor(BlockPos neighborPos) {
        if (neighborPos == null || level == null || level.isClientSide()) {
            return;
        }
        Direction direction = Direction.fromDelta(
                neighborPos.getX() - worldPosition.getX(),
                neighborPos.getY() - worldPosition.getY(),
                neighborPos.getZ() - worldPosition.getZ()
        );
        RedstoneSideMask side = cimulinkInputSide;
        if (direction != null && side.test(direction)) {
            refreshCimulinkRedstoneInputFromWorld();
        }
    }

    /**
     * Real-mode shortcut for the output configuration.
     */
    public void configureCimulinkRedstoneOutput(
            RedstoneSideMask side,
            double min,
            double max
    ) {
        configureCimulinkRedstoneOutput(GenericSignalMode.REAL, side, min, max);
    }

    /**
     * Null mode becomes REAL and null side becomes NONE. A change of side or mode sets the pending
     * flag even when the strength stays the same, so neighbours re-check which faces are powered.
     */
    public void configureCimulinkRedstoneOutput(
            GenericSignalMode signalMode,
            RedstoneSideMask side,
            double min,
            double max
    ) {
        GenericSignalMode sanitizedMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
        RedstoneSideMask sanitizedSide = side == null ? RedstoneSideMask.NONE : side;
        boolean sideChanged = sanitizedSide != cimulinkOutputSide;
        boolean modeChanged = sanitizedMode != cimulinkOutputSignalMode;
        cimulinkOutputSignalMode = sanitizedMode;
        cimulinkOutputSide = sanitizedSide;
        cimulinkOutputMin = finiteOr(min, 0.0D);
        cimulinkOutputMax = finiteOr(max, 15.0D);
        if (sideChanged || modeChanged) {
            cimulinkOutputNotificationPending.set(true);
        }
        // When the output cannot drive redstone, the stored strength is forced to 0.
        if (sanitizedSide == RedstoneSideMask.NONE
                || sanitizedMode == GenericSignalMode.VEC3
                || sanitizedMode == GenericSignalMode.QUATERNION) {
            publishCimulinkRedstoneOutputSignal(0);
        }
    }

    public void publishCimulinkRedstoneOutputValue(double value) {
        publishCimulinkRedstoneOutputValue(new SignalValue.Real(value), GenericSignalMode.REAL);
    }

    /**
     * A null mode uses the configured mode. With no side the strength is 0. REAL maps a real value
     * over min..max, BOOLEAN gives 15 for true, and vector modes or mismatched value types give 0.
     */
    public void publishCimulinkRedstoneOutputValue(SignalValue value, GenericSignalMode signalMode) {
        RedstoneSideMask side = cimulinkOutputSide;
        GenericSignalMode mode = signalMode == null ? cimulinkOutputSignalMode : signalMode;
        int signal = 0;
        if (side != RedstoneSideMask.NONE) {
            signal = switch (mode) {
                case REAL -> value instanceof SignalValue.Real real
                    ? RedstoneSignalMapping.outputStrength(real.value(), cimulinkOutputMin, cimulinkOutputMax)
                    : 0;
                case BOOLEAN -> value instanceof SignalValue.Bool bool && bool.value() ? 15 : 0;
                case VEC3, QUATERNION -> 0;
            };
        }
        publishCimulinkRedstoneOutputSignal(signal);
    }

    /**
     * Only scalar modes with at least one output side act as a redstone source.
     */
    public boolean isCimulinkRedstoneSource() {
        return cimulinkOutputSide != RedstoneSideMask.NONE
            && (cimulinkOutputSignalMode == GenericSignalMode.REAL
                || cimulinkOutputSignalMode == GenericSignalMode.BOOLEAN);
    }

    /**
     * Faces outside the output mask always report 0.
     */
    public int cimulinkRedstoneSignal(Direction direction) {
        RedstoneSideMask side = cimulinkOutputSide;
        return side.test(direction) ? cimulinkOutputSignal.get() : 0;
    }

    /**
     * The id is made unique before registering, so the id and address recorded afterwards match
     * what the runtime holds.
     */
    private void registerEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
        levelRuntime.registerEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    /**
     * If applyEndpointUuid or regeneration changed the id, the old entry is removed and the
     * endpoint registered afresh; otherwise the existing entry is refreshed in place.
     */
    private void refreshEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
        // The id changed since registration: re-register under the new id
        if (registeredEndpointId != null && !registeredEndpointId.equals(endpointId)) {
            levelRuntime.unregisterEndpoint(registeredEndpointId);
            levelRuntime.registerEndpoint(this);
            registeredEndpointId = endpointId;
            recordRegisteredAddress();
            return;
        }
        levelRuntime.refreshEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    /**
     * A missing recorded address counts as changed, so the next tick refreshes.
     */
    private boolean registeredAddressChanged() {
        return registeredAddress == null || !Objects.equals(registeredAddress, address());
    }

    private void recordRegisteredAddress() {
        registeredAddress = address();
    }

    /**
     * Does nothing without a runtime, or while the id is non-nil and not held by another endpoint.
     * Otherwise it draws random ids until one is free, marks the definition dirty, queues the UUID
     * for sync, saves and logs the swap.
     */
    private void ensureRegisterableEndpointId(CimulinkLevelRuntime levelRuntime) {
        if (levelRuntime == null) {
            return;
        }
        EndpointId previous = endpointId;
        if (!requiresNewEndpointId(levelRuntime, previous)) {
            return;
        }
        // Pick a fresh id until it is not taken by another endpoint
        EndpointId next;
        do {
            next = EndpointId.random();
        } while (requiresNewEndpointId(levelRuntime, next));
        endpointId = next;
        endpointDirty = true;
        // Queues the new UUID so UI and render copies follow the regenerated id.
        queueDirty(ENDPOINT_UUID);
        setChanged();
        Synaxis.LOGGER.warn("Regenerated copied or duplicate Cimulink endpoint id {} -> {} at {}", previous, endpointId, getBlockPos());
    }

    /**
     * A null or nil candidate always needs replacing. A candidate mapped to this same object is
     * accepted, which lets a refresh keep its own id.
     */
    private boolean requiresNewEndpointId(CimulinkLevelRuntime levelRuntime, EndpointId candidate) {
        if (candidate == null || NIL_UUID.equals(candidate.value())) {
            return true;
        }
        return levelRuntime.runtime().endpoints().get(candidate)
                .filter(endpoint -> endpoint != this)
                .isPresent();
    }

    /**
     * The kind unloads before the runtime entry is removed, using the registered id because
     * endpointId may have changed since registration.
     */
    private void unregisterEndpoint() {
        if (!(level instanceof ServerLevel serverLevel) || !endpointRegistered) {
            return;
        }
        kind().unload(this);
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterEndpoint(registeredEndpointId == null ? id() : registeredEndpointId);
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }

    /**
     * Sanitizes the value with the current port config, stores it, then feeds the generic memory
     * (reconfigured each time) and the real memory, which gets 0.0 for non-real values.
     */
    private void publishCimulinkInputValue(SignalValue value) {
        InputPortConfig config = cimulinkInputConfig;
        SignalValue sanitized = config.sanitize(value);
        cimulinkInputValue.set(sanitized);
        GenericInputPortMemory genericMemory = genericCimulinkInputPortMemory;
        if (genericMemory != null) {
            genericMemory.configure(config);
            genericMemory.acceptExternal(sanitized);
        }
        RealInputPortMemory memory = cimulinkInputPortMemory;
        if (memory != null) {
            memory.acceptExternal(sanitized instanceof SignalValue.Real real ? real.value() : 0.0D);
        }
    }

    private SignalValue cimulinkInputValue() {
        return cimulinkInputValue.get();
    }

    private double cimulinkRealInputValue() {
        SignalValue value = cimulinkInputValue();
        return value instanceof SignalValue.Real real ? real.value() : 0.0D;
    }

    /**
     * Takes the strongest signal over the masked sides and clamps it; for example north at 4 and
     * east at 12 gives 12.
     */
    private int sampleCimulinkInputSignal(RedstoneSideMask side) {
        int signal = 0;
        for (Direction direction : Direction.values()) {
            if (side.test(direction)) {
                signal = Math.max(signal, level.getSignal(worldPosition.relative(direction), direction));
            }
        }
        return Math.max(0, Math.min(15, signal));
    }

    /**
     * Clamps the strength (20 becomes 15, -3 becomes 0) and flags a notification only when the
     * stored strength actually changes.
     */
    private void publishCimulinkRedstoneOutputSignal(int signal) {
        int sanitized = Math.max(0, Math.min(15, signal));
        int previous = cimulinkOutputSignal.getAndSet(sanitized);
        if (previous != sanitized) {
            cimulinkOutputNotificationPending.set(true);
        }
    }

    /**
     * getAndSet clears the flag, so a burst of changes between ticks produces one round of
     * updates. Blocks around this one and around each of the six neighbours are notified, which
     * reaches blocks two steps away.
     */
    private void drainCimulinkRedstoneOutputNotification() {
        if (!(level instanceof ServerLevel serverLevel) || !cimulinkOutputNotificationPending.getAndSet(false)) {
            return;
        }
        serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = worldPosition.relative(direction);
            serverLevel.updateNeighborsAt(neighborPos, serverLevel.getBlockState(neighborPos).getBlock());
        }
    }

    /**
     * NaN and infinite values fall back, so the mapping ranges always stay finite.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
