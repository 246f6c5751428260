/*
 * Turns a world block into a Cimulink endpoint. It registers with the level's Cimulink runtime on
 * its first server tick and refreshes or re-registers when its id, definition or address changes.
 * It unregisters on invalidate, remove or destroy. Most per-type behaviour comes from the
 * CimulinkEndpointBlockKind that its block returns, which supplies the definition, runtime binding
 * and extra state, commands and UI. Config and local values live in two maps keyed by StateKey.
 * Redstone input and output sit in volatile and atomic fields so they can be written outside the
 * tick, while neighbour updates for output changes wait for serverTick.
 */
package com.brabefen.synaxis.content.blocks.cimulink;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealInputPortMemory;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkGoggleTooltip;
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
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CimulinkEndpointBlockEntity extends NetworkBlockEntity implements CimulinkEndpoint, CimulinkEndpointProvider {
    /**
     * All-zero UUID used as the default for ENDPOINT_UUID. Both applyEndpointUuid and
     * requiresNewEndpointId treat it as unusable, so an endpoint is never registered under it.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Persisted and synced to UI and render. shouldWriteBlueprintState keeps it out of blueprint
     * state.
     */
    private static final StateKey<UUID> ENDPOINT_UUID = StateKey.uuid(
            Synaxis.id("cimulink/endpoint_uuid"),
            NIL_UUID
    );

    /**
     * Runtime, server-computed text that refreshRuntimePreview rebuilds on every server tick and
     * syncs to clients only when it changes.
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
     * Values that feed the endpoint definition: any change made through setConfigValue marks the
     * definition dirty. localValues uses the same storage but never dirties the definition.
     */
    private final Map<StateKey<?>, Object> configValues = new HashMap<>();
    private final Map<StateKey<?>, Object> localValues = new HashMap<>();
    // Input value kept as raw double bits so it can be read and written atomically across threads.
    private final AtomicLong cimulinkInputValueBits = new AtomicLong(Double.doubleToRawLongBits(0.0D));
    /**
     * Current output strength, always clamped to 0..15 by publishCimulinkRedstoneOutputSignal.
     */
    private final AtomicInteger cimulinkOutputSignal = new AtomicInteger();
    /**
     * Raised when the output signal or output side changes; serverTick clears it and notifies
     * neighbours.
     */
    private final AtomicBoolean cimulinkOutputNotificationPending = new AtomicBoolean();
    /**
     * Random until a persisted or synced UUID arrives through applyEndpointUuid.
     */
    private EndpointId endpointId = EndpointId.random();
    /**
     * Id the runtime currently holds this endpoint under. After applyEndpointUuid it can differ
     * from endpointId until refreshEndpoint re-registers.
     */
    private EndpointId registeredEndpointId;
    /**
     * Address at the last register or refresh; compared against address() each tick to detect
     * moves.
     */
    private EndpointAddress registeredAddress;
    /**
     * When set, it receives every published input value.
     */
    private volatile RealInputPortMemory cimulinkInputPortMemory;
    private volatile double cimulinkInputManualValue;
    private volatile RedstoneSideMask cimulinkInputSide = RedstoneSideMask.NONE;
    private volatile double cimulinkInputMin;
    /**
     * Input and output ranges default to 0..15, so a raw redstone level maps to itself unless
     * configured otherwise.
     */
    private volatile double cimulinkInputMax = 15.0D;
    private volatile RedstoneSideMask cimulinkOutputSide = RedstoneSideMask.NONE;
    private volatile double cimulinkOutputMin;
    private volatile double cimulinkOutputMax = 15.0D;
    private String preview = "";
    private String diagnostics = "";
    private boolean endpointRegistered;
    /**
     * Starts true, but the first tick registers the endpoint and clears it without a separate
     * refresh.
     */
    private boolean endpointDirty = true;

    public CimulinkEndpointBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    public CimulinkEndpointBlockEntity(final BlockPos pos, final BlockState state) {
        this(SynaxisBlockEntities.CIMULINK_ENDPOINT.get(), pos, state);
    }

    @Override
    protected final void defineState(final StateSchema.Builder builder) {
        // The common fields are defined before the kind's, so a kind's defineState can rely on
        // them being in the builder.
        builder.field(ENDPOINT_UUID)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.SET_AUTHORITATIVE)
                .bind(this::endpointUuid, this::applyEndpointUuid);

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

        kind().defineState(this, builder);
    }

    @Override
    protected final void defineCommands(final CommandRegistry commands) {
        kind().defineCommands(this, commands);
    }

    @Override
    protected final void defineUi(final UiSchema.Builder ui) {
        // The kind's pages are added before the shared Cimulink page with preview and diagnostics.
        kind().defineUi(this, ui);
        ui.page("cimulink", SynaxisUiText.text("cimulink.common.page.cimulink"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(PREVIEW)
                .id("preview")
                .label(SynaxisUiText.text("cimulink.common.field.preview"))
                .readonly(DIAGNOSTICS)
                .id("diagnostics")
                .label(SynaxisUiText.text("cimulink.common.field.diagnostics"));
    }

    /**
     * The first tick registers the endpoint. Later ticks refresh only when the definition is dirty
     * or the address (level, position or physics body) changed. The preview runs after
     * registration so it sees this tick's network. The output notification is drained last so
     * output set during the kind's tick reaches neighbours in the same tick.
     */
    @Override
    protected final void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        if (!endpointRegistered) {
            registerEndpoint(runtime);
            endpointRegistered = true;
            endpointDirty = false;
        } else if (endpointDirty || registeredAddressChanged()) {
            refreshEndpoint(runtime);
            endpointDirty = false;
        }
        refreshRuntimePreview(runtime);
        kind().serverTick(this);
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
        // Before a level is attached, the address falls back to the overworld at this position
        // with no body.
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, worldPosition);
        }
        return EndpointAddress.of(level, worldPosition).withBody(SynaxisPhysics.bodyAt(level, worldPosition));
    }

    @Override
    public String displayName() {
        // DEVICE_NAME is read only when this kind's schema defines it. A null or blank name falls
        // back to the kind's display name.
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

    /**
     * Cimulink lines are added only on the client, from the synced preview and diagnostics. The
     * result is true if either this or the base tooltip added anything.
     */
    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        ensureNetworkInfrastructure();
        boolean added = false;
        if (level != null && level.isClientSide()) {
            added = CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, displayName(), preview, diagnostics);
        }
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking) || added;
    }

    /**
     * Called from defineState, defineUi, ticks and unregistering, so this entity must sit on a
     * CimulinkEndpointBlock; any other block throws.
     */
    public CimulinkEndpointBlockKind kind() {
        if (getBlockState().getBlock() instanceof CimulinkEndpointBlock endpointBlock) {
            return endpointBlock.kind();
        }
        throw new IllegalStateException("Cimulink endpoint block entity is attached to a non-endpoint block");
    }

    /**
     * A missing key or stored null returns the key's fallback.
     */
    public <T> T configValue(final StateKey<T> key) {
        return castConfigValue(key, configValues.get(key));
    }

    public <T> T configValueOr(final StateKey<T> key, final T fallback) {
        Object value = configValues.get(key);
        return value == null ? fallback : castConfigValue(key, value);
    }

    public boolean hasConfigValue(final StateKey<?> key) {
        return configValues.containsKey(key);
    }

    /**
     * Lets a kind back a state field with configValues. Writes go through setConfigValue, so a
     * synced or loaded change marks the definition dirty.
     */
    public <T> StateSchema.Builder bindConfig(final StateField.Builder<T> field, final StateKey<T> key) {
        return field.bind(() -> configValue(key), value -> setConfigValue(key, value));
    }

    /**
     * Same as bindConfig, but with REPLICA_ONLY as the field's sync apply mode.
     */
    public <T> StateSchema.Builder bindReplicaConfig(final StateField.Builder<T> field, final StateKey<T> key) {
        return field.syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(() -> configValue(key), value -> setConfigValue(key, value));
    }

    public <T> T localValue(final StateKey<T> key) {
        return castConfigValue(key, localValues.get(key));
    }

    public <T> T localValueOr(final StateKey<T> key, final T fallback) {
        Object value = localValues.get(key);
        return value == null ? fallback : castConfigValue(key, value);
    }

    public boolean hasLocalValue(final StateKey<?> key) {
        return localValues.containsKey(key);
    }

    /**
     * Binds a field to localValues; writes never mark the definition dirty.
     */
    public <T> StateSchema.Builder bindLocal(final StateField.Builder<T> field, final StateKey<T> key) {
        return field.bind(() -> localValue(key), value -> setLocalValue(key, value));
    }

    public <T> StateSchema.Builder bindReplicaLocal(final StateField.Builder<T> field, final StateKey<T> key) {
        return field.syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(() -> localValue(key), value -> setLocalValue(key, value));
    }

    /**
     * The registration is refreshed on the next server tick, not here.
     */
    public void markEndpointDefinitionDirty() {
        endpointDirty = true;
        setChanged();
    }

    /**
     * Does serverTick's register-or-refresh step at once, refreshing even when nothing is dirty,
     * then flushes pending networks so the change takes effect without waiting a tick. Preview
     * text is not updated here.
     */
    public void syncEndpointRuntimeNow() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        if (!endpointRegistered) {
            registerEndpoint(runtime);
            endpointRegistered = true;
        } else {
            refreshEndpoint(runtime);
        }
        endpointDirty = false;
        runtime.flushPendingNetworks();
    }

    /**
     * All three exits unregister before the base class runs. unregisterEndpoint clears
     * endpointRegistered, so a second exit call does nothing.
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

    @Override
    protected boolean shouldWriteBlueprintState(final StateKey<?> key) {
        return !ENDPOINT_UUID.equals(key) && super.shouldWriteBlueprintState(key);
    }

    private UUID endpointUuid() {
        return endpointId.value();
    }

    /**
     * A null or all-zero UUID is replaced by a fresh random one. Marking dirty makes the next tick
     * call refreshEndpoint, which sees the changed id and re-registers under it.
     */
    private void applyEndpointUuid(final UUID uuid) {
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
     * Null is stored as an empty string so later equals checks never see null.
     */
    private void applyPreviewText(final String nextPreview) {
        preview = nextPreview == null ? "" : nextPreview;
    }

    private void applyDiagnosticsText(final String nextDiagnostics) {
        diagnostics = nextDiagnostics == null ? "" : nextDiagnostics;
    }

    /**
     * Null becomes the key's fallback. The definition is dirtied only when the stored value
     * changes by equals: setting 5 twice dirties once.
     */
    public <T> void setConfigValue(final StateKey<T> key, final T value) {
        T sanitized = value == null ? key.fallback() : value;
        Object previous = configValues.put(key, sanitized);
        if (!Objects.equals(previous, sanitized)) {
            markEndpointDefinitionDirty();
        }
    }

    /**
     * Stores without marking anything dirty or changed.
     */
    public <T> void setLocalValue(final StateKey<T> key, final T value) {
        T sanitized = value == null ? key.fallback() : value;
        localValues.put(key, sanitized);
    }

    /**
     * Non-finite arguments fall back (manual value and min to 0, max to 15; for example NaN max
     * gives 15), and a null side means NONE. The input is then re-read immediately.
     */
    public void configureCimulinkRedstoneInput(
            final double manualValue,
            final RedstoneSideMask side,
            final double min,
            final double max
    ) {
        cimulinkInputManualValue = finiteOr(manualValue, 0.0D);
        cimulinkInputSide = side == null ? RedstoneSideMask.NONE : side;
        cimulinkInputMin = finiteOr(min, 0.0D);
        cimulinkInputMax = finiteOr(max, 15.0D);
        refreshCimulinkRedstoneInputFromWorld();
    }

    /**
     * The current input value is pushed at once, so a newly bound memory does not wait for the
     * next change. Passing null unbinds.
     */
    public void bindCimulinkInputPortMemory(final RealInputPortMemory memory) {
        cimulinkInputPortMemory = memory;
        if (memory != null) {
            memory.acceptExternal(cimulinkInputValue());
        }
    }

    /**
     * With no input side, the manual value is published on either side. Otherwise only the server
     * samples redstone and maps the 0..15 level into min..max.
     */
    public void refreshCimulinkRedstoneInputFromWorld() {
        RedstoneSideMask side = cimulinkInputSide;
        if (side == RedstoneSideMask.NONE) {
            publishCimulinkInputValue(cimulinkInputManualValue);
            return;
        }
        if (level == null || level.isClientSide()) {
            return;
        }
        int signal = sampleCimulinkInputSignal(side);
        publishCimulinkInputValue(RedstoneSignalMapping.inputValue(signal, cimulinkInputMin, cimulinkInputMax));
    }

    public void refreshCimulinkRedstoneInputFromNeighbor(final BlockPos neighborPos) {
        if (neighborPos == null || level == null || level.isClientSide()) {
            return;
        }
        // fromDelta yields null for a position that is not directly adjacent, so such calls do
        // nothing.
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
     * A side change raises the notification even if the strength stays the same, because
     * neighbours must re-query which faces emit. Switching to NONE also forces the signal to 0.
     */
    public void configureCimulinkRedstoneOutput(
            final RedstoneSideMask side,
            final double min,
            final double max
    ) {
        RedstoneSideMask sanitizedSide = side == null ? RedstoneSideMask.NONE : side;
        boolean sideChanged = sanitizedSide != cimulinkOutputSide;
        cimulinkOutputSide = sanitizedSide;
        cimulinkOutputMin = finiteOr(min, 0.0D);
        cimulinkOutputMax = finiteOr(max, 15.0D);
        if (sideChanged) {
            cimulinkOutputNotificationPending.set(true);
        }
        if (sanitizedSide == RedstoneSideMask.NONE) {
            publishCimulinkRedstoneOutputSignal(0);
        }
    }

    /**
     * With no output side the signal is 0. Otherwise the value is mapped from min..max into a
     * redstone strength and clamped again when published.
     */
    public void publishCimulinkRedstoneOutputValue(final double value) {
        RedstoneSideMask side = cimulinkOutputSide;
        int signal = side == RedstoneSideMask.NONE
                ? 0
                : RedstoneSignalMapping.outputStrength(value, cimulinkOutputMin, cimulinkOutputMax);
        publishCimulinkRedstoneOutputSignal(signal);
    }

    public boolean isCimulinkRedstoneSource() {
        return cimulinkOutputSide != RedstoneSideMask.NONE;
    }

    public int cimulinkRedstoneSignal(final Direction direction) {
        RedstoneSideMask side = cimulinkOutputSide;
        // Only faces in the output mask report the stored strength; every other face reports 0.
        return side.test(direction) ? cimulinkOutputSignal.get() : 0;
    }

    private void refreshRuntimePreview(final CimulinkLevelRuntime runtime) {
        // When no network contains this endpoint, null is passed on to build the text.
        CimulinkNetworkRuntime network = runtime.runtime().networkContaining(id()).orElse(null);
        setPreviewText(CimulinkGoggleTooltip.previewText(id(), definition(), network));
        setDiagnosticsText(CimulinkGoggleTooltip.diagnosticsText(network));
    }

    private void setPreviewText(final String nextPreview) {
        String sanitized = nextPreview == null ? "" : nextPreview;
        // Unchanged text returns early, so the per-tick rebuild queues a sync only when the text
        // actually differs.
        if (preview.equals(sanitized)) {
            return;
        }
        applyPreviewText(sanitized);
        queueDirty(PREVIEW);
    }

    private void setDiagnosticsText(final String nextDiagnostics) {
        String sanitized = nextDiagnostics == null ? "" : nextDiagnostics;
        if (diagnostics.equals(sanitized)) {
            return;
        }
        applyDiagnosticsText(sanitized);
        queueDirty(DIAGNOSTICS);
    }

    private void registerEndpoint(final CimulinkLevelRuntime runtime) {
        // The id is checked first, so the runtime is never asked to register an id that another
        // endpoint already holds.
        ensureRegisterableEndpointId(runtime);
        runtime.registerEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    private void refreshEndpoint(final CimulinkLevelRuntime runtime) {
        ensureRegisterableEndpointId(runtime);
        // If the id changed since registration (for example via a synced UUID), the old id is
        // unregistered and the endpoint is registered anew; otherwise it is refreshed in place.
        if (registeredEndpointId != null && !registeredEndpointId.equals(endpointId)) {
            runtime.unregisterEndpoint(registeredEndpointId);
            runtime.registerEndpoint(this);
            registeredEndpointId = endpointId;
            recordRegisteredAddress();
            return;
        }
        runtime.refreshEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    private boolean registeredAddressChanged() {
        // A null recorded address counts as changed.
        return registeredAddress == null || !Objects.equals(registeredAddress, address());
    }

    private void recordRegisteredAddress() {
        registeredAddress = address();
    }

    /**
     * Draws random ids until one is neither all-zero nor held by another endpoint object. The new
     * id is queued for sync and saved so clients and disk agree, and the swap is logged.
     */
    private void ensureRegisterableEndpointId(final CimulinkLevelRuntime runtime) {
        if (runtime == null) {
            return;
        }
        EndpointId previous = endpointId;
        if (!requiresNewEndpointId(runtime, previous)) {
            return;
        }
        EndpointId next;
        do {
            next = EndpointId.random();
        } while (requiresNewEndpointId(runtime, next));
        endpointId = next;
        endpointDirty = true;
        queueDirty(ENDPOINT_UUID);
        setChanged();
        Synaxis.LOGGER.warn(
                "Regenerated copied or duplicate Cimulink endpoint id {} -> {} at {}",
                previous,
                endpointId,
                getBlockPos()
        );
    }

    private boolean requiresNewEndpointId(final CimulinkLevelRuntime runtime, final EndpointId candidate) {
        // Null or all-zero always needs a new id. The same object already registered under the
        // candidate does not, so refreshes keep their id.
        if (candidate == null || NIL_UUID.equals(candidate.value())) {
            return true;
        }
        return runtime.runtime().endpoints().get(candidate)
                .filter(endpoint -> endpoint != this)
                .isPresent();
    }

    private void unregisterEndpoint() {
        if (!(level instanceof ServerLevel serverLevel) || !endpointRegistered) {
            return;
        }
        // The kind unloads before the runtime drops the endpoint. The registered id is used
        // because endpointId may have changed since registration.
        kind().unload(this);
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterEndpoint(
                registeredEndpointId == null ? id() : registeredEndpointId
        );
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }

    /**
     * Non-finite values become 0 before storing and forwarding.
     */
    private void publishCimulinkInputValue(final double value) {
        double sanitized = finiteOr(value, 0.0D);
        cimulinkInputValueBits.set(Double.doubleToRawLongBits(sanitized));
        RealInputPortMemory memory = cimulinkInputPortMemory;
        if (memory != null) {
            memory.acceptExternal(sanitized);
        }
    }

    private double cimulinkInputValue() {
        return Double.longBitsToDouble(cimulinkInputValueBits.get());
    }

    /**
     * Takes the strongest signal over the masked faces and clamps it: north 7 and east 12 with
     * both selected gives 12.
     */
    private int sampleCimulinkInputSignal(final RedstoneSideMask side) {
        int signal = 0;
        for (Direction direction : Direction.values()) {
            if (side.test(direction)) {
                signal = Math.max(signal, level.getSignal(worldPosition.relative(direction), direction));
            }
        }
        return Math.max(0, Math.min(15, signal));
    }

    private void publishCimulinkRedstoneOutputSignal(final int signal) {
        // Clamped to redstone range: 20 becomes 15 and -3 becomes 0. The flag is raised only when
        // the stored strength changes.
        int sanitized = Math.max(0, Math.min(15, signal));
        int previous = cimulinkOutputSignal.getAndSet(sanitized);
        if (previous != sanitized) {
            cimulinkOutputNotificationPending.set(true);
        }
    }

    private void drainCimulinkRedstoneOutputNotification() {
        // getAndSet clears the flag atomically, so a change flagged after this check is kept for
        // the next tick.
        if (!(level instanceof ServerLevel serverLevel)
                || !cimulinkOutputNotificationPending.getAndSet(false)) {
            return;
        }
        serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // The neighbours of each adjacent block are updated too, so blocks two steps away along
        // any axis are also notified.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = worldPosition.relative(direction);
            serverLevel.updateNeighborsAt(neighborPos, serverLevel.getBlockState(neighborPos).getBlock());
        }
    }

    private static double finiteOr(final double value, final double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * The unchecked cast relies on each map entry having been stored under its key's type through
     * setConfigValue or setLocalValue.
     */
    @SuppressWarnings("unchecked")
    private static <T> T castConfigValue(final StateKey<T> key, final Object value) {
        return value == null ? key.fallback() : (T) value;
    }
}
