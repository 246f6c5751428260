/*
 * Runs a circuit block that keeps an editable draft blueprint, a deployed live blueprint, and a
 * 27-slot store of material items, and exposes the live circuit as an endpoint in the per-level
 * Cimulink runtime. Editor commands replace or build the draft, which is checked by compiling it.
 * Deploy checks the inventory plus the items already locked in the live circuit against the
 * draft's cost, consumes them, and promotes the draft to live. Return refunds the locked items and
 * clears the live circuit. Each server tick registers or refreshes the endpoint when its id,
 * definition or address changed, then recomputes the preview, diagnostics and cost summaries that
 * sync to the UI through state keys. Blueprints, locked cost and inventory are written to NBT by
 * hand, and only for non-client packets.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitCostManifest;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitDraftTemplates;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointInputDefaultOverrides;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointInputDefaultPayload;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointUiHints;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkGoggleTooltip;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.session.UiSessionSchema;
import com.brabefen.synaxis.foundation.ui.session.UiSessionType;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CircuitBlockEntity extends NetworkBlockEntity implements CimulinkEndpoint, CimulinkEndpointProvider {
    /**
     * The all-zero UUID is the state default for ENDPOINT_UUID and is treated as no id:
     * applyEndpointUuid swaps it for a random UUID and requiresNewEndpointId always demands a new
     * id for it.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final String KEY_DRAFT_BLUEPRINT = "draft_blueprint";
    private static final String KEY_LIVE_BLUEPRINT = "live_blueprint";
    private static final String KEY_LIVE_COST = "live_cost";
    private static final String KEY_INVENTORY = "inventory";
    /**
     * Editor payloads wrap the blueprint tag under this key; blueprintFromEditorPayload also
     * accepts a bare blueprint tag without the wrapper.
     */
    static final String KEY_EDITOR_DRAFT = "draft";
    private static final int INVENTORY_SLOTS = 27;

    /**
     * Persistent and synced, but shouldWriteBlueprintState keeps it out of that write path, so
     * only the normal save carries the id.
     */
    private static final StateKey<UUID> ENDPOINT_UUID = StateKey.uuid(Synaxis.id("circuit/endpoint_uuid"), NIL_UUID);
    /**
     * Preview and diagnostics are computed on the server each tick and pushed to UI and render
     * clients, which take the server value as authoritative.
     */
    static final StateKey<String> PREVIEW = StateKey.string(Synaxis.id("circuit/preview"), "");
    static final StateKey<String> DIAGNOSTICS = StateKey.string(Synaxis.id("circuit/diagnostics"), "");
    /**
     * Inventory and cost summaries are read-only views rebuilt on the server and replicated only
     * to the UI.
     */
    static final StateKey<String> INVENTORY_SUMMARY = StateKey.string(Synaxis.id("circuit/inventory_summary"), "");
    static final StateKey<String> DRAFT_COST_SUMMARY = StateKey.string(Synaxis.id("circuit/draft_cost_summary"), "");
    /**
     * Holds the missing part of the draft's cost as a manifest tag, so the UI can show exactly
     * which items are short.
     */
    static final StateKey<CompoundTag> DRAFT_MISSING_COST = StateKey.of(
            Synaxis.id("circuit/draft_missing_cost"),
            SynaxisCodecs.COMPOUND_TAG_CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            new CompoundTag()
    );
    static final StateKey<CompoundTag> LIVE_COST_TAG = StateKey.of(
            Synaxis.id("circuit/live_cost"),
            SynaxisCodecs.COMPOUND_TAG_CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            new CompoundTag()
    );
    /**
     * Per-input default values for the live circuit's public inputs, stored as a tag and applied
     * on top of the live definition.
     */
    static final StateKey<CompoundTag> CIRCUIT_INPUT_DEFAULT_OVERRIDES = StateKey.of(
            Synaxis.id("circuit/input_default_overrides"),
            EndpointInputDefaultOverrides.CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            EndpointInputDefaultOverrides.empty()
    );
    /**
     * Defaults here match the field initial values and the fallbacks in setDraftName and
     * setDraftRealValue.
     */
    static final StateKey<String> DRAFT_NAME = StateKey.string(Synaxis.id("circuit/draft_name"), "Circuit");
    static final StateKey<Double> DRAFT_REAL_VALUE = StateKey.doubleKey(Synaxis.id("circuit/draft_real_value"), 1.0);

    public static final CommandKey<Unit> DEPLOY_DRAFT = CommandKey.of(Synaxis.id("circuit/deploy_draft"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> RETURN_LIVE = CommandKey.of(Synaxis.id("circuit/return_live"), SynaxisCodecs.UNIT);
    public static final CommandKey<CompoundTag> APPLY_DRAFT_BLUEPRINT = CommandKey.of(Synaxis.id("circuit/apply_draft_blueprint"), SynaxisCodecs.COMPOUND_TAG);
    public static final CommandKey<Unit> CREATE_REAL_CONSTANT_DRAFT = CommandKey.of(Synaxis.id("circuit/create_real_constant_draft"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> CREATE_REAL_PASSTHROUGH_DRAFT = CommandKey.of(Synaxis.id("circuit/create_real_passthrough_draft"), SynaxisCodecs.UNIT);
    /**
     * These two commands write straight into their state fields through registerSetField, so they
     * pass the same binding and validation as a synced edit.
     */
    public static final CommandKey<String> SET_DRAFT_NAME = CommandKey.fromState(Synaxis.id("circuit/set_draft_name"), DRAFT_NAME);
    public static final CommandKey<Double> SET_DRAFT_REAL_VALUE = CommandKey.fromState(Synaxis.id("circuit/set_draft_real_value"), DRAFT_REAL_VALUE);
    public static final CommandKey<CompoundTag> SET_CIRCUIT_INPUT_DEFAULT = CommandKey.of(Synaxis.id("circuit/set_input_default"), SynaxisCodecs.COMPOUND_TAG);
    public static final UiSessionType<CompoundTag> CIRCUIT_EDITOR_SESSION = UiSessionType.of(Synaxis.id("circuit/editor_session"), SynaxisCodecs.COMPOUND_TAG);

    /**
     * Starts random; loaded state can replace it, and ensureRegisterableEndpointId regenerates it
     * if another endpoint in the runtime already holds it.
     */
    private EndpointId endpointId = EndpointId.random();
    /**
     * Id and address last sent to the runtime; comparing against them detects a changed id or a
     * moved block that needs re-registration.
     */
    private EndpointId registeredEndpointId;
    private EndpointAddress registeredAddress;
    /**
     * Any slot change marks the block entity changed so the inventory is saved.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(INVENTORY_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * The draft is what the editor changes; the live blueprint is what the endpoint exposes, and
     * liveCost is the item cost locked when it was deployed.
     */
    private CircuitBlueprint draftBlueprint = CircuitBlueprint.empty();
    private CircuitBlueprint liveBlueprint = CircuitBlueprint.empty();
    private CircuitCostManifest liveCost = CircuitCostManifest.empty();
    private String draftName = "Circuit";
    private double draftRealValue = 1.0D;
    private String preview = "";
    private String diagnostics = "";
    private String inventorySummary = "";
    private String draftCostSummary = "";
    /**
     * Kept as private tags; the getters return copies so state sync cannot change the stored
     * values.
     */
    private CompoundTag draftMissingCostTag = new CompoundTag();
    private CompoundTag liveCostTag = new CompoundTag();
    private CompoundTag inputDefaultOverrides = EndpointInputDefaultOverrides.empty();
    /**
     * endpointRegistered tracks whether the runtime knows this endpoint; endpointDirty asks the
     * next tick to refresh its definition.
     */
    private boolean endpointRegistered;
    private boolean endpointDirty = true;

    public CircuitBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CircuitBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CIRCUIT.get(), pos, state);
    }

    /**
     * Preview and diagnostics bind through the apply methods so replicas take server text
     * directly; the read-only keys have no setter and only replicate. DRAFT_REAL_VALUE rejects
     * null and non-finite values before its setter runs.
     */
    @Override
    protected void defineState(StateSchema.Builder builder) {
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
        builder.field(INVENTORY_SUMMARY)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::inventorySummary);
        builder.field(DRAFT_COST_SUMMARY)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::draftCostSummary);
        builder.field(DRAFT_MISSING_COST)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::draftMissingCostTag);
        builder.field(LIVE_COST_TAG)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::liveCostTag);
        builder.field(CIRCUIT_INPUT_DEFAULT_OVERRIDES)
                .persistent()
                .sync(SyncTarget.UI)
                .bind(this::inputDefaultOverrides, this::setInputDefaultOverrides);
        builder.field(DRAFT_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::draftName, this::setDraftName);
        builder.field(DRAFT_REAL_VALUE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::draftRealValue, this::setDraftRealValue);
    }

    /**
     * Deploy and apply-draft can throw; in both cases the reason is first written to the
     * diagnostics text so the UI still shows why it failed.
     */
    @Override
    protected void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_DRAFT_NAME, DRAFT_NAME);
        commands.registerSetField(SET_DRAFT_REAL_VALUE, DRAFT_REAL_VALUE);
        commands.register(APPLY_DRAFT_BLUEPRINT, (context, tag) -> applyDraftBlueprint(tag));
        commands.register(SET_CIRCUIT_INPUT_DEFAULT, (context, tag) -> applyCircuitInputDefault(tag));
        commands.register(CREATE_REAL_CONSTANT_DRAFT, (context, ignored) -> createRealConstantDraft());
        commands.register(CREATE_REAL_PASSTHROUGH_DRAFT, (context, ignored) -> createRealPassthroughDraft());
        commands.register(DEPLOY_DRAFT, (context, ignored) -> deployDraft(context.player()));
        commands.register(RETURN_LIVE, (context, ignored) -> returnLive(context.player()));
    }

    @Override
    protected void defineUiSessions(UiSessionSchema.Builder uiSessions) {
        uiSessions.session(CIRCUIT_EDITOR_SESSION, context -> editorSessionSnapshot());
    }

    @Override
    public ModularUI createModularUI(Player player) {
        // The network infrastructure is ensured before the UI is built from this block's state.
        ensureNetworkInfrastructure();
        return CircuitBlockUiRenderer.render(this, player);
    }

    /**
     * Registration comes before the preview refresh because the preview looks up the network
     * containing this endpoint's id.
     */
    @Override
    protected void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // The first tick only registers; later ticks refresh when the definition is marked dirty
        // or the address moved, for example when the physics body under the block changes.
        if (!endpointRegistered) {
            registerEndpoint(levelRuntime);
            endpointRegistered = true;
            endpointDirty = false;
        } else if (endpointDirty || registeredAddressChanged()) {
            refreshEndpoint(levelRuntime);
            endpointDirty = false;
        }
        refreshRuntimePreview(levelRuntime);
        refreshInventorySummary();
        refreshDraftCostSummary();
        refreshLiveCostTag();
    }

    @Override
    public CimulinkEndpoint endpoint() {
        return this;
    }

    @Override
    public EndpointId id() {
        return endpointId;
    }

    /**
     * Without a level the address falls back to the overworld with no body; otherwise it carries
     * the physics body at this position, so movement changes the address.
     */
    @Override
    public EndpointAddress address() {
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, worldPosition);
        }
        return EndpointAddress.of(level, worldPosition).withBody(SynaxisPhysics.bodyAt(level, worldPosition));
    }

    @Override
    public String displayName() {
        // A blank live name, as on an empty blueprint, shows as "Circuit".
        return liveBlueprint.name().isBlank() ? "Circuit" : liveBlueprint.name();
    }

    /**
     * Builds the endpoint from the live definition with the input default overrides applied, using
     * the schema the registry's circuit component type derives from that config.
     */
    @Override
    public EndpointDefinition definition() {
        CircuitComponentConfig config = new CircuitComponentConfig(effectiveLiveDefinition());
        return new EndpointDefinition(
                CircuitComponentType.DEFAULT_ID,
                config,
                CimulinkWorldRuntimes.componentRegistry().require(CircuitComponentType.DEFAULT_ID).schema(config),
                EndpointUiHints.EMPTY
        );
    }

    @Override
    public EndpointRuntimeBinding binding() {
        return EndpointRuntimeBinding.NONE;
    }

    /**
     * Circuit lines are added only on the client, where preview and diagnostics hold the synced
     * server text; the result is true if either this or the superclass added something.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        ensureNetworkInfrastructure();
        boolean added = false;
        if (level != null && level.isClientSide()) {
            added = CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, displayName(), preview, diagnostics);
        }
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking) || added;
    }

    public CircuitBlueprint draftBlueprint() {
        return draftBlueprint;
    }

    public CircuitBlueprint liveBlueprint() {
        return liveBlueprint;
    }

    public CircuitCostManifest liveCost() {
        return liveCost;
    }

    public ItemStackHandler inventory() {
        return inventory;
    }

    /**
     * Only items that the default circuit material table knows are accepted; null and empty stacks
     * are refused.
     */
    public boolean acceptsInventoryStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return CircuitMaterials.defaults().isKnownItem(id);
    }

    public void setDraftBlueprint(CircuitBlueprint nextDraft) {
        // A null draft is stored as the empty blueprint, so later code can call definition()
        // without null checks.
        draftBlueprint = nextDraft == null ? CircuitBlueprint.empty() : nextDraft;
        setChanged();
    }

    /**
     * Validation runs before anything is stored, so a rejected draft throws and leaves the old
     * draft, name and value in place. The name and the real value are set through private setters
     * that bypass state, so both keys are marked dirty to reach the UI.
     */
    public void applyDraftBlueprint(CompoundTag tag) {
        CircuitBlueprint nextDraft = blueprintFromEditorPayload(tag);
        validateDraft(nextDraft);
        setDraftBlueprint(nextDraft);
        setDraftName(nextDraft.name());
        extractTemplateRealValue(nextDraft);
        markStateDirty(DRAFT_NAME);
        markStateDirty(DRAFT_REAL_VALUE);
        refreshDraftCostSummary();
        setDiagnosticsText("Draft applied.");
    }

    /**
     * The available pool counts the items locked in the live circuit as usable. For example, with
     * 3 of an item locked, 1 in the inventory and 4 required, the pool is 4 and covers the cost:
     * consumption reuses the 3 locked items and takes 1 from the inventory.
     */
    public void deployDraft(ServerPlayer player) {
        CircuitCostManifest required = CircuitMaterials.defaults().cost(draftBlueprint.definition());
        // A creative player skips both the check and the consumption, and the locked liveCost is
        // left as it was. A null player pays like a survival player.
        if (player == null || !player.isCreative()) {
            CircuitCostManifest available = inventoryManifest().plus(liveCost);
            if (!available.covers(required)) {
                CircuitCostManifest missing = available.missing(required);
                setDiagnosticsText("Missing items: " + manifestText(missing));
                throw new IllegalStateException("Missing items: " + manifestText(missing));
            }
            consumeDeploymentCost(required, player);
            liveCost = required;
        }
        liveBlueprint = draftBlueprint == null ? CircuitBlueprint.empty() : draftBlueprint;
        // A new live definition may drop or retype inputs, so overrides are reconciled before the
        // endpoint is rebuilt and synced at once.
        reconcileInputDefaultOverrides();
        markEndpointDefinitionDirty();
        syncEndpointRuntimeNow();
    }

    public void returnLive(ServerPlayer player) {
        // Creative players get no refund, but the locked cost is cleared either way.
        if (player == null || !player.isCreative()) {
            insertManifest(liveCost, player);
        }
        liveBlueprint = CircuitBlueprint.empty();
        liveCost = CircuitCostManifest.empty();
        reconcileInputDefaultOverrides();
        markEndpointDefinitionDirty();
        syncEndpointRuntimeNow();
    }

    /**
     * A copy of the held stack is inserted. If nothing fits, the method reports false and the hand
     * is untouched; otherwise a survival player's hand is set to the rest. For example, holding 64
     * with room for 10 leaves 54 in the hand, while a creative player keeps all 64.
     */
    public boolean submitHeldStack(Player player, InteractionHand hand) {
        if (player == null || hand == null) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) {
            return false;
        }
        if (!acceptsInventoryStack(held)) {
            setDiagnosticsText("Only Cimulink component blocks can be submitted.");
            return false;
        }
        ItemStack remaining = insertStack(held.copy());
        if (remaining.getCount() == held.getCount()) {
            return false;
        }
        if (!player.isCreative()) {
            player.setItemInHand(hand, remaining);
        }
        setChanged();
        return true;
    }

    /**
     * Defers the endpoint refresh to the next server tick instead of doing it now.
     */
    public void markEndpointDefinitionDirty() {
        endpointDirty = true;
        setChanged();
    }

    /**
     * Does the tick's register or refresh step at once, without the address check, then flushes
     * pending network changes so the runtime sees the new definition in this call.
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
     * Invalidate, remove and destroy each unregister first; unregisterEndpoint is guarded by
     * endpointRegistered, so repeated calls do nothing.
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
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Client update packets stop here, so blueprints, locked cost and inventory travel only in
        // full saves; clients see them through the synced state keys.
        if (clientPacket) {
            return;
        }
        tag.put(KEY_DRAFT_BLUEPRINT, draftBlueprint.toTag());
        tag.put(KEY_LIVE_BLUEPRINT, liveBlueprint.toTag());
        tag.put(KEY_LIVE_COST, liveCost.toTag());
        tag.put(KEY_INVENTORY, inventory.serializeNBT(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            return;
        }
        draftBlueprint = CircuitBlueprint.fromTag(tag.getCompound(KEY_DRAFT_BLUEPRINT));
        liveBlueprint = CircuitBlueprint.fromTag(tag.getCompound(KEY_LIVE_BLUEPRINT));
        liveCost = CircuitCostManifest.fromTag(tag.getCompound(KEY_LIVE_COST));
        inventory.deserializeNBT(registries, tag.getCompound(KEY_INVENTORY));
        // Loaded data may hold a different live blueprint, so the next tick refreshes the
        // endpoint.
        endpointDirty = true;
    }

    @Override
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        // ENDPOINT_UUID is never written on this path; every other key follows the superclass
        // rule.
        return !ENDPOINT_UUID.equals(key) && super.shouldWriteBlueprintState(key);
    }

    private UUID endpointUuid() {
        return endpointId.value();
    }

    private void applyEndpointUuid(UUID uuid) {
        // A null or all-zero UUID gets a fresh random id; any change marks the endpoint for
        // refresh.
        endpointId = EndpointId.of(uuid == null || NIL_UUID.equals(uuid) ? UUID.randomUUID() : uuid);
        endpointDirty = true;
    }

    private String preview() {
        return preview;
    }

    private String diagnostics() {
        return diagnostics;
    }

    private void applyPreviewText(String nextPreview) {
        preview = nextPreview == null ? "" : nextPreview;
    }

    private void applyDiagnosticsText(String nextDiagnostics) {
        diagnostics = nextDiagnostics == null ? "" : nextDiagnostics;
    }

    private String inventorySummary() {
        return inventorySummary;
    }

    private String draftCostSummary() {
        return draftCostSummary;
    }

    private CompoundTag draftMissingCostTag() {
        return draftMissingCostTag.copy();
    }

    private CompoundTag liveCostTag() {
        return liveCostTag.copy();
    }

    private CompoundTag inputDefaultOverrides() {
        return EndpointInputDefaultOverrides.copyOf(inputDefaultOverrides);
    }

    private void setInputDefaultOverrides(CompoundTag nextTag) {
        // copyOf normalizes the incoming tag; an equal result changes nothing and does not dirty
        // the endpoint.
        CompoundTag sanitized = EndpointInputDefaultOverrides.copyOf(nextTag);
        if (Objects.equals(inputDefaultOverrides, sanitized)) {
            return;
        }
        inputDefaultOverrides = sanitized;
        endpointDirty = true;
        setChanged();
    }

    private String draftName() {
        return draftName;
    }

    private void setDraftName(String nextName) {
        // Blank or null names fall back to "Circuit"; others are trimmed, so "  Adder " becomes
        // "Adder".
        draftName = nextName == null || nextName.isBlank() ? "Circuit" : nextName.trim();
        setChanged();
    }

    private double draftRealValue() {
        return draftRealValue;
    }

    private void setDraftRealValue(Double nextValue) {
        // NaN, infinities and null all reset to 1.0.
        draftRealValue = nextValue == null || !Double.isFinite(nextValue) ? 1.0D : nextValue;
        setChanged();
    }

    /**
     * Templates use the current draft name and real value and skip validateDraft.
     */
    private void createRealConstantDraft() {
        setDraftBlueprint(CircuitDraftTemplates.realConstant(draftName, draftRealValue));
        setDiagnosticsText("Draft created: real constant -> out");
    }

    private void createRealPassthroughDraft() {
        setDraftBlueprint(CircuitDraftTemplates.realPassthrough(draftName));
        setDiagnosticsText("Draft created: in -> out");
    }

    private CompoundTag editorSessionSnapshot() {
        return editorPayload(draftBlueprint);
    }

    /**
     * A null blueprint is wrapped as the empty blueprint, so the payload always has the draft key.
     */
    static CompoundTag editorPayload(CircuitBlueprint blueprint) {
        CompoundTag tag = new CompoundTag();
        CircuitBlueprint nextDraft = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        tag.put(KEY_EDITOR_DRAFT, nextDraft.toTag());
        return tag;
    }

    static CircuitBlueprint blueprintFromEditorPayload(CompoundTag tag) {
        // Null or empty payloads give the empty blueprint; a wrapped payload is unwrapped, and
        // anything else is read as a bare blueprint tag.
        if (tag == null || tag.isEmpty()) {
            return CircuitBlueprint.empty();
        }
        if (tag.contains(KEY_EDITOR_DRAFT, CompoundTag.TAG_COMPOUND)) {
            return CircuitBlueprint.fromTag(tag.getCompound(KEY_EDITOR_DRAFT));
        }
        return CircuitBlueprint.fromTag(tag);
    }

    /**
     * Compiles the draft against the shared component registry. On errors, the first ERROR-level
     * message is used, or a generic text if none has that severity; it is shown in diagnostics and
     * thrown so the caller aborts.
     */
    private void validateDraft(CircuitBlueprint blueprint) {
        CircuitCompiler compiler = new CircuitCompiler(CimulinkWorldRuntimes.componentRegistry());
        CompiledCircuit compiled = compiler.compile(blueprint.definition());
        if (!compiled.hasErrors()) {
            return;
        }
        String message = compiled.diagnostics().stream()
                .filter(diagnostic -> diagnostic.severity() == CircuitDiagnostic.Severity.ERROR)
                .map(CircuitDiagnostic::message)
                .findFirst()
                .orElse("Invalid circuit draft");
        setDiagnosticsText("Draft rejected: " + message);
        throw new IllegalStateException(message);
    }

    /**
     * Only the first real-constant node is used; drafts without one keep the current real value.
     */
    private void extractTemplateRealValue(CircuitBlueprint blueprint) {
        blueprint.definition().nodes().stream()
                .map(NodeDef::config)
                .filter(RealConstantConfig.class::isInstance)
                .map(RealConstantConfig.class::cast)
                .findFirst()
                .ifPresent(config -> setDraftRealValue(config.value()));
    }

    private CircuitDefinition effectiveLiveDefinition() {
        return EndpointInputDefaultOverrides.effectiveDefinition(liveBlueprint.definition(), inputDefaultOverrides);
    }

    /**
     * Writes through state().set, so the binding setter stores the reconciled tag, dirties the
     * endpoint and syncs it; nothing is written when the result is equivalent.
     */
    private void reconcileInputDefaultOverrides() {
        CompoundTag reconciled = EndpointInputDefaultOverrides.reconcile(inputDefaultOverrides, liveBlueprint.definition());
        if (!EndpointInputDefaultOverrides.equivalent(inputDefaultOverrides, reconciled)) {
            state().set(CIRCUIT_INPUT_DEFAULT_OVERRIDES, reconciled);
        }
    }

    /**
     * The port type comes from a schema built from the live public inputs and outputs, so the
     * payload's value is read with that port's type. The runtime is synced even when the overrides
     * stay the same.
     */
    private void applyCircuitInputDefault(CompoundTag payload) {
        CircuitDefinition live = liveBlueprint.definition();
        ComponentSchema schema = ComponentSchema.of(
                live.publicInputs(),
                live.publicOutputs()
        );
        String portName = EndpointInputDefaultPayload.portName(payload);
        SignalValue value = EndpointInputDefaultPayload.value(payload, schema.input(portName).type());
        CompoundTag next = EndpointInputDefaultOverrides.withInputDefault(
                inputDefaultOverrides,
                schema,
                portName,
                value
        );
        if (!EndpointInputDefaultOverrides.equivalent(inputDefaultOverrides, next)) {
            state().set(CIRCUIT_INPUT_DEFAULT_OVERRIDES, next);
        }
        syncEndpointRuntimeNow();
    }

    private void refreshRuntimePreview(CimulinkLevelRuntime levelRuntime) {
        // The network may be absent, for example before the endpoint joins one; preview and
        // diagnostics text are still built with a null network.
        CimulinkNetworkRuntime network = levelRuntime.runtime().networkContaining(id()).orElse(null);
        CircuitDefinition live = liveBlueprint.definition();
        String ports = CimulinkGoggleTooltip.previewText(id(), definition(), network);
        // Gives text like "draft nodes=2, live nodes=2, in=1, out=1, locked items=5", where locked
        // items sums every count in liveCost.
        String summary = "draft nodes=" + draftBlueprint.definition().nodes().size()
                + ", live nodes=" + live.nodes().size()
                + ", in=" + live.publicInputs().size()
                + ", out=" + live.publicOutputs().size()
                + ", locked items=" + liveCost.itemCounts().values().stream().mapToInt(Integer::intValue).sum();
        // For "idle" or "offline" port text only the summary is shown; otherwise the ports go
        // above it.
        setPreviewText(ports.equals("idle") || ports.equals("offline") ? summary : ports + "\n" + summary);
        setDiagnosticsText(CimulinkGoggleTooltip.diagnosticsText(network));
    }

    private void refreshInventorySummary() {
        String next = manifestText(inventoryManifest());
        // manifestText gives "none" for an empty manifest, shown here as "empty".
        setInventorySummary(next.equals("none") ? "empty" : next);
    }

    /**
     * Uses the same available pool as deployDraft, inventory plus locked cost, so the missing list
     * matches what a deploy would report. For example: "required: a x2 | missing: a x1".
     */
    private void refreshDraftCostSummary() {
        CircuitCostManifest required = CircuitMaterials.defaults().cost(draftBlueprint.definition());
        CircuitCostManifest available = inventoryManifest().plus(liveCost);
        CircuitCostManifest missing = available.missing(required);
        String next = "required: " + manifestText(required);
        if (!missing.isEmpty()) {
            next += " | missing: " + manifestText(missing);
        }
        setDraftCostSummary(next);
        setDraftMissingCostTag(missing.toTag());
    }

    private void refreshLiveCostTag() {
        setLiveCostTag(liveCost.toTag());
    }

    /**
     * Counts merge per item id across slots, so 5 in slot 0 and 2 in slot 3 give 7; the linked map
     * keeps the order in which items first appear.
     */
    private CircuitCostManifest inventoryManifest() {
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
        }
        return new CircuitCostManifest(counts);
    }

    /**
     * Precondition: the available pool already covers the required cost. Locked items are reused
     * first and only the rest is taken from the inventory. For example, with 5 of A locked and
     * A:3, B:2 required, 3 A are reused, 2 B are extracted, and the 2 leftover A are returned.
     */
    private void consumeDeploymentCost(CircuitCostManifest required, ServerPlayer player) {
        Map<ResourceLocation, Integer> remainingRequired = new LinkedHashMap<>(required.itemCounts());
        Map<ResourceLocation, Integer> releasedRemainder = new LinkedHashMap<>(liveCost.itemCounts());
        liveCost.itemCounts().forEach((item, releasedCount) -> {
            int requiredCount = remainingRequired.getOrDefault(item, 0);
            int reused = Math.min(requiredCount, releasedCount);
            if (reused <= 0) {
                return;
            }
            remainingRequired.computeIfPresent(item, (ignored, count) -> count - reused);
            releasedRemainder.computeIfPresent(item, (ignored, count) -> count - reused);
        });
        // Items whose count reached zero are dropped, so extraction and refund only touch real
        // remainders.
        remainingRequired.entrySet().removeIf(entry -> entry.getValue() <= 0);
        releasedRemainder.entrySet().removeIf(entry -> entry.getValue() <= 0);
        remainingRequired.forEach(this::extractFromInventory);
        insertManifest(new CircuitCostManifest(releasedRemainder), player);
    }

    /**
     * Slots are scanned in order and each shrunk stack is set back so the handler sees the change.
     * If the item runs short, the method throws after the earlier slots have already been reduced.
     */
    private void extractFromInventory(ResourceLocation itemId, int count) {
        int remaining = count;
        for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(itemId)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            inventory.setStackInSlot(slot, stack);
            remaining -= removed;
        }
        if (remaining > 0) {
            throw new IllegalStateException("Inventory changed while deploying circuit");
        }
    }

    private void insertManifest(CircuitCostManifest manifest, ServerPlayer player) {
        // A null or empty manifest returns nothing.
        if (manifest == null || manifest.isEmpty()) {
            return;
        }
        manifest.itemCounts().forEach((itemId, count) -> insertReturnedStack(itemId, count, player));
    }

    /**
     * Ids that the item registry does not contain, and counts of zero or less, are skipped.
     */
    private void insertReturnedStack(ResourceLocation itemId, int count, ServerPlayer player) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == null || !BuiltInRegistries.ITEM.containsKey(itemId) || count <= 0) {
            return;
        }
        int remaining = count;
        // Items are returned in chunks of the item's default max stack size, so 150 with a max of
        // 64 go in as 64, 64 and 22. What the inventory cannot take goes to the player's
        // inventory, or is dropped at the player if that is full too.
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), remaining));
            ItemStack overflow = insertStack(stack);
            if (!overflow.isEmpty()) {
                if (player != null && !player.getInventory().add(overflow)) {
                    player.drop(overflow, false);
                }
            }
            remaining -= stack.getCount();
        }
    }

    /**
     * Inserts for real (not simulated) slot by slot until the stack is used up, and returns
     * whatever did not fit, which may be empty.
     */
    private ItemStack insertStack(ItemStack stack) {
        ItemStack remaining = stack;
        for (int slot = 0; slot < inventory.getSlots() && !remaining.isEmpty(); slot++) {
            remaining = inventory.insertItem(slot, remaining, false);
        }
        return remaining;
    }

    /**
     * Null or empty gives "none"; otherwise entries join as "id xN", for example "mod:a x3, mod:b
     * x1".
     */
    private static String manifestText(CircuitCostManifest manifest) {
        if (manifest == null || manifest.isEmpty()) {
            return "none";
        }
        return manifest.itemCounts().entrySet().stream()
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Each setter below sanitizes its value and queues a sync only when it actually changed, so
     * the per-tick refreshes send nothing while values stay the same.
     */
    private void setPreviewText(String nextPreview) {
        String sanitized = nextPreview == null ? "" : nextPreview;
        if (Objects.equals(preview, sanitized)) {
            return;
        }
        applyPreviewText(sanitized);
        queueDirty(PREVIEW);
    }

    private void setDiagnosticsText(String nextDiagnostics) {
        String sanitized = nextDiagnostics == null ? "" : nextDiagnostics;
        if (Objects.equals(diagnostics, sanitized)) {
            return;
        }
        applyDiagnosticsText(sanitized);
        queueDirty(DIAGNOSTICS);
    }

    private void setInventorySummary(String nextSummary) {
        String sanitized = nextSummary == null ? "" : nextSummary;
        if (Objects.equals(inventorySummary, sanitized)) {
            return;
        }
        inventorySummary = sanitized;
        queueDirty(INVENTORY_SUMMARY);
    }

    private void setDraftCostSummary(String nextSummary) {
        String sanitized = nextSummary == null ? "" : nextSummary;
        if (Objects.equals(draftCostSummary, sanitized)) {
            return;
        }
        draftCostSummary = sanitized;
        queueDirty(DRAFT_COST_SUMMARY);
    }

    private void setDraftMissingCostTag(CompoundTag nextTag) {
        // Tags are copied before they are stored, so the caller's tag can change later without
        // affecting the synced value.
        CompoundTag sanitized = nextTag == null ? new CompoundTag() : nextTag.copy();
        if (Objects.equals(draftMissingCostTag, sanitized)) {
            return;
        }
        draftMissingCostTag = sanitized;
        queueDirty(DRAFT_MISSING_COST);
    }

    private void setLiveCostTag(CompoundTag nextTag) {
        CompoundTag sanitized = nextTag == null ? new CompoundTag() : nextTag.copy();
        if (Objects.equals(liveCostTag, sanitized)) {
            return;
        }
        liveCostTag = sanitized;
        queueDirty(LIVE_COST_TAG);
    }

    /**
     * The id is checked for duplicates before registering, so two blocks never share one id in the
     * runtime.
     */
    private void registerEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
        levelRuntime.registerEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    /**
     * If the id changed since registration, the old entry is removed and this endpoint is
     * registered again; otherwise the runtime refreshes it in place. Either way the id and address
     * are recorded again.
     */
    private void refreshEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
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

    private boolean registeredAddressChanged() {
        // Having no recorded address counts as a change.
        return registeredAddress == null || !Objects.equals(registeredAddress, address());
    }

    private void recordRegisteredAddress() {
        registeredAddress = address();
    }

    /**
     * Keeps drawing random ids until one is neither all-zero nor held by another endpoint. The new
     * id is marked for save and sync, and a warning is logged.
     */
    private void ensureRegisterableEndpointId(CimulinkLevelRuntime levelRuntime) {
        if (levelRuntime == null) {
            return;
        }
        EndpointId previous = endpointId;
        if (!requiresNewEndpointId(levelRuntime, previous)) {
            return;
        }
        EndpointId next;
        do {
            next = EndpointId.random();
        } while (requiresNewEndpointId(levelRuntime, next));
        endpointId = next;
        endpointDirty = true;
        queueDirty(ENDPOINT_UUID);
        setChanged();
        Synaxis.LOGGER.warn("Regenerated copied or duplicate Circuit endpoint id {} -> {} at {}", previous, endpointId, getBlockPos());
    }

    private boolean requiresNewEndpointId(CimulinkLevelRuntime levelRuntime, EndpointId candidate) {
        if (candidate == null || NIL_UUID.equals(candidate.value())) {
            return true;
        }
        // An id already registered to this same object does not require a new one.
        return levelRuntime.runtime().endpoints().get(candidate)
                .filter(endpoint -> endpoint != this)
                .isPresent();
    }

    /**
     * Uses the registered id rather than the current one, because endpointId may have been
     * regenerated or loaded since registration.
     */
    private void unregisterEndpoint() {
        if (!(level instanceof ServerLevel serverLevel) || !endpointRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterEndpoint(registeredEndpointId == null ? id() : registeredEndpointId);
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }

}
