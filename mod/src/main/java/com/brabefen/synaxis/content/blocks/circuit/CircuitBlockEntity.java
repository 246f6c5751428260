/*
 * Runs a circuit workbench block: a player edits a draft circuit blueprint, then deploys it as the
 * live circuit by paying its item cost from a 27-slot inventory, and can later return the live
 * circuit to get those items back. The live blueprint, merged with per-input default overrides, is
 * published to the level's Cimulink runtime as an endpoint. Each server tick registers or
 * refreshes that endpoint and recomputes the text and tag summaries the UI reads. Commands and the
 * editor session are the UI's way in; they change the draft, the live circuit or the overrides,
 * and then push the endpoint to the runtime. Endpoint ids are kept unique per runtime by
 * regenerating any id that is nil or already held by another endpoint.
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
import com.brabefen.synaxis.foundation.cimulink.game.component.BodyBusResolver;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusScope;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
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
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkGoggleTooltip;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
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
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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

/**
 * Acts as its own endpoint and endpoint provider. State keys declared below are synced to the UI
 * or renderer; command keys are the operations the UI can request on the server.
 */
public class CircuitBlockEntity extends NetworkBlockEntity implements CimulinkEndpoint, CimulinkEndpointProvider {
    /**
     * Sentinel the code treats as "no id": both applyEndpointUuid and requiresNewEndpointId
     * replace it with a fresh random id.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final String KEY_DRAFT_BLUEPRINT = "draft_blueprint";
    private static final String KEY_LIVE_BLUEPRINT = "live_blueprint";
    private static final String KEY_LIVE_COST = "live_cost";
    private static final String KEY_INVENTORY = "inventory";
    /**
     * Payload keys shared with the editor UI: the draft blueprint goes under KEY_EDITOR_DRAFT, and
     * the live one under KEY_EDITOR_LIVE only when it is present.
     */
    static final String KEY_EDITOR_DRAFT = "draft";
    static final String KEY_EDITOR_LIVE = "live";
    private static final int INVENTORY_SLOTS = 27;
    /**
     * Persisted endpoint id; its default is the nil sentinel, which is never kept as a real id.
     */
    private static final StateKey<UUID> ENDPOINT_UUID = StateKey.uuid(
            Synaxis.id("circuit/endpoint_uuid"),
            NIL_UUID
    );
    /**
     * Server-computed status texts, rebuilt on the server and sent to UI and renderer.
     */
    static final StateKey<String> PREVIEW = StateKey.string(Synaxis.id("circuit/preview"), "");
    static final StateKey<String> DIAGNOSTICS = StateKey.string(Synaxis.id("circuit/diagnostics"), "");
    /**
     * Read-only summaries for the UI, recomputed on every server tick; a client holds only
     * replicas of them.
     */
    static final StateKey<String> INVENTORY_SUMMARY = StateKey.string(Synaxis.id("circuit/inventory_summary"), "");
    static final StateKey<String> DRAFT_COST_SUMMARY = StateKey.string(Synaxis.id("circuit/draft_cost_summary"), "");
    public static final StateKey<CompoundTag> DRAFT_MISSING_COST = StateKey.of(
            Synaxis.id("circuit/draft_missing_cost"),
            SynaxisCodecs.COMPOUND_TAG_CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            new CompoundTag()
    );
    public static final StateKey<CompoundTag> LIVE_COST_TAG = StateKey.of(
            Synaxis.id("circuit/live_cost"),
            SynaxisCodecs.COMPOUND_TAG_CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            new CompoundTag()
    );
    /**
     * Per-input default values for the live circuit, stored as a tag and persisted.
     */
    static final StateKey<CompoundTag> CIRCUIT_INPUT_DEFAULT_OVERRIDES = StateKey.of(
            Synaxis.id("circuit/input_default_overrides"),
            EndpointInputDefaultOverrides.CODEC,
            SynaxisCodecs.COMPOUND_TAG,
        EndpointInputDefaultOverrides.empty());
    /**
     * Editable fields the draft templates read; their defaults match the fallbacks in setDraftName
     * and setDraftRealValue.
     */
    static final StateKey<String> DRAFT_NAME = StateKey.string(Synaxis.id("circuit/draft_name"), "Circuit");
    static final StateKey<Double> DRAFT_REAL_VALUE = StateKey.doubleKey(Synaxis.id("circuit/draft_real_value"), 1.0D);
    public static final StateKey<BusUiCatalog> BUS_UI_CATALOG = StateKey.codec(
            Synaxis.id("circuit/bus_ui_catalog"),
            BusUiCatalog.CODEC,
            BusUiCatalog.EMPTY
    );
    /**
     * Deploys the current draft, charging its cost unless the player is in creative mode.
     */
    public static final CommandKey<Unit> DEPLOY_DRAFT = CommandKey.of(
            Synaxis.id("circuit/deploy_draft"),
            SynaxisCodecs.UNIT
    );
    /**
     * Takes down the live circuit and refunds its locked items.
     */
    public static final CommandKey<Unit> RETURN_LIVE = CommandKey.of(
            Synaxis.id("circuit/return_live"),
            SynaxisCodecs.UNIT
    );
    public static final CommandKey<CompoundTag> APPLY_DRAFT_BLUEPRINT = CommandKey.of(
            Synaxis.id("circuit/apply_draft_blueprint"),
            SynaxisCodecs.COMPOUND_TAG
    );
    /**
     * Applies a draft payload and then deploys it within the same command.
     */
    public static final CommandKey<CompoundTag> APPLY_AND_DEPLOY_DRAFT_BLUEPRINT = CommandKey.of(
            Synaxis.id("circuit/apply_and_deploy_draft_blueprint"),
            SynaxisCodecs.COMPOUND_TAG
    );
    public static final CommandKey<Unit> CREATE_REAL_CONSTANT_DRAFT = CommandKey.of(
            Synaxis.id("circuit/create_real_constant_draft"),
            SynaxisCodecs.UNIT
    );
    public static final CommandKey<Unit> CREATE_REAL_PASSTHROUGH_DRAFT = CommandKey.of(
            Synaxis.id("circuit/create_real_passthrough_draft"),
            SynaxisCodecs.UNIT
    );
    public static final CommandKey<String> SET_DRAFT_NAME = CommandKey.fromState(
            Synaxis.id("circuit/set_draft_name"),
            DRAFT_NAME
    );
    public static final CommandKey<Double> SET_DRAFT_REAL_VALUE = CommandKey.fromState(
            Synaxis.id("circuit/set_draft_real_value"),
            DRAFT_REAL_VALUE
    );
    public static final CommandKey<CompoundTag> SET_CIRCUIT_INPUT_DEFAULT = CommandKey.of(
            Synaxis.id("circuit/set_input_default"),
            SynaxisCodecs.COMPOUND_TAG
    );
    /**
     * Editor session whose snapshot carries the draft and live blueprints, built by editorPayload.
     */
    public static final UiSessionType<CompoundTag> CIRCUIT_EDITOR_SESSION = UiSessionType.of(
            Synaxis.id("circuit/editor_session"),
            SynaxisCodecs.COMPOUND_TAG
    );

    /**
     * Starts out random; a persisted id may replace it through applyEndpointUuid.
     */
    private EndpointId endpointId = EndpointId.random();
    /**
     * Id the runtime currently holds for this block; null when nothing is registered. It can
     * differ from endpointId after the id is regenerated, and refreshEndpoint then swaps the
     * registrations.
     */
    private EndpointId registeredEndpointId;
    /**
     * Address recorded at the last registration or refresh; serverTick compares it with address()
     * to notice a move.
     */
    private EndpointAddress registeredAddress;
    /**
     * Any change to a slot marks the block entity changed, so the inventory gets saved.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(INVENTORY_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            CircuitBlockEntity.this.setChanged();
        }
    };
    private CircuitBlueprint draftBlueprint = CircuitBlueprint.empty();
    private CircuitBlueprint liveBlueprint = CircuitBlueprint.empty();
    /**
     * Items locked by the live circuit. Deploys count them toward a new cost, and returnLive
     * refunds them.
     */
    private CircuitCostManifest liveCost = CircuitCostManifest.empty();
    private String draftName = "Circuit";
    private double draftRealValue = 1.0D;
    private String preview = "";
    private String diagnostics = "";
    private String inventorySummary = "";
    private String draftCostSummary = "";
    private CompoundTag draftMissingCostTag = new CompoundTag();
    private CompoundTag liveCostTag = new CompoundTag();
    private CompoundTag inputDefaultOverrides = EndpointInputDefaultOverrides.empty();
    private BusUiCatalog busUiCatalog = BusUiCatalog.EMPTY;
    /**
     * endpointDirty starts true so the first refresh after load publishes the definition.
     */
    private boolean endpointRegistered;
    private boolean endpointDirty = true;

    public CircuitBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CircuitBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CIRCUIT.get(), pos, state);
    }

    @Override
    protected void defineState(StateSchema.Builder builder) {
        // The endpoint id is the only persistent field here that also goes to the renderer, so the
        // client can look up this endpoint's view by id.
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
        // Replica-only, read-only fields: the server computes them and a client only receives
        // them, which is why they have no setter binding.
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
        // Rejects null and non-finite values before the setter runs; setDraftRealValue also falls
        // back to 1.0 for such values.
        builder.field(DRAFT_REAL_VALUE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::draftRealValue, this::setDraftRealValue);
        builder.field(BUS_UI_CATALOG)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::busUiCatalog);
    }

    @Override
    protected void defineCommands(CommandRegistry commands) {
        // The set-field commands write straight to the editable state fields; the rest call the
        // methods below with the decoded payload.
        commands.registerSetField(SET_DRAFT_NAME, DRAFT_NAME);
        commands.registerSetField(SET_DRAFT_REAL_VALUE, DRAFT_REAL_VALUE);
        commands.register(APPLY_DRAFT_BLUEPRINT, (context, tag) -> this.applyDraftBlueprint(tag));
        // Applies first so the deploy uses the new draft. If the apply throws on an invalid draft,
        // no deploy happens.
        commands.register(APPLY_AND_DEPLOY_DRAFT_BLUEPRINT, (context, tag) -> {
            this.applyDraftBlueprint(tag);
            this.deployDraft(context.player());
        });
        commands.register(SET_CIRCUIT_INPUT_DEFAULT, (context, tag) -> this.applyCircuitInputDefault(tag));
        commands.register(CREATE_REAL_CONSTANT_DRAFT, (context, ignored) -> this.createRealConstantDraft());
        commands.register(CREATE_REAL_PASSTHROUGH_DRAFT, (context, ignored) -> this.createRealPassthroughDraft());
        commands.register(DEPLOY_DRAFT, (context, ignored) -> this.deployDraft(context.player()));
        commands.register(RETURN_LIVE, (context, ignored) -> this.returnLive(context.player()));
    }

    @Override
    protected void defineUiSessions(UiSessionSchema.Builder uiSessions) {
        uiSessions.session(CIRCUIT_EDITOR_SESSION, context -> this.editorSessionSnapshot());
    }

    @Override
    public ModularUI createModularUI(Player player) {
        // Makes sure the network setup is in place before the workbench UI is built from this
        // block.
        this.ensureNetworkInfrastructure();
        return CircuitWorkbenchUiRouter.render(this, player);
    }

    @Override
    protected void serverTick() {
        // Endpoint and summary upkeep runs only on the server.
        if(!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // The first tick registers the endpoint. After that, it is refreshed only when its
        // definition is marked dirty or its address has moved, for example when the physics body
        // at this position changes.
        if(!endpointRegistered) {
            registerEndpoint(levelRuntime);
            endpointRegistered = true;
            endpointDirty = false;
        } else if(endpointDirty || registeredAddressChanged()) {
            refreshEndpoint(levelRuntime);
            endpointDirty = false;
        }
        // These run every tick, but each setter queues a sync only when its value actually
        // changed.
        refreshPreviewSummary();
        refreshBusUiCatalog(levelRuntime);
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

    @Override
    public EndpointAddress address() {
        // With no level yet there is no body to query, so the address falls back to the overworld
        // at this position.
        if(level == null) {
            return EndpointAddress.of(Level.OVERWORLD, worldPosition);
        }
        return EndpointAddress.of(level, worldPosition).withBody(SynaxisPhysics.bodyAt(level, worldPosition));
    }

    @Override
    public String displayName() {
        // A blank live name shows as "Circuit", the same default setDraftName uses.
        return liveBlueprint.name().isBlank() ? "Circuit" : liveBlueprint.name();
    }

    @Override
    public EndpointDefinition definition() {
        // The published definition is the live blueprint's definition with the input default
        // overrides applied, so the runtime sees the overridden defaults. The schema comes from
        // the circuit component type in the world component registry.
        CircuitComponentConfig config = new CircuitComponentConfig(effectiveLiveDefinition(), liveBlueprint.layout());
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

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        this.ensureNetworkInfrastructure();
        boolean added = false;
        // On the client, the runtime view snapshot for this id is preferred. If none has arrived
        // yet, the locally synced preview and diagnostics texts are shown instead.
        if(level != null && level.isClientSide()) {
            CimulinkViewSnapshot.EndpointSummary endpoint = ClientCimulinkViewStore.endpoint(id()).orElse(null);
            added = endpoint == null
                    ? CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, displayName(), preview, diagnostics)
                    : CimulinkGoggleTooltip.addToGoggleTooltip(tooltip, endpoint);
        }
        // The base tooltip is always added first; the result is true if either part added lines.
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

    private BusUiCatalog busUiCatalog() {
        return busUiCatalog;
    }

    public ItemStackHandler inventory() {
        return inventory;
    }

    /**
     * Only items listed in the default circuit materials are accepted. Null and empty stacks are
     * rejected.
     */
    public boolean acceptsInventoryStack(ItemStack stack) {
        if(stack == null || stack.isEmpty()) {
            return false;
        }
        return CircuitMaterials.defaults().isKnownItem(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * A null draft is stored as an empty blueprint, so draftBlueprint is never null.
     */
    public void setDraftBlueprint(CircuitBlueprint nextDraft) {
        draftBlueprint = nextDraft == null ? CircuitBlueprint.empty() : nextDraft;
        setChanged();
    }

    /**
     * Validation runs before anything is stored, so a rejected payload throws and leaves the old
     * draft in place. The name and real value are set directly on fields, so they are marked dirty
     * here for the UI; the cost summary is refreshed now rather than on the next tick.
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
     * Cost is checked against inventory plus the currently locked live cost, because items locked
     * by the old circuit are reused. For example, 2 of an item in the inventory plus 3 locked
     * covers a cost of 5. A null player pays like a survival player. When the cost is not covered,
     * the command throws and nothing is consumed.
     */
    public void deployDraft(ServerPlayer player) {
        CircuitCostManifest required = CircuitMaterials.defaults().cost(draftBlueprint.definition());
        if(player == null || !player.isCreative()) {
            CircuitCostManifest available = inventoryManifest().plus(liveCost);
            if(!available.covers(required)) {
                CircuitCostManifest missing = available.missing(required);
                setDiagnosticsText("Missing items: " + manifestText(missing));
                throw new IllegalStateException("Missing items: " + manifestText(missing));
            }
            consumeDeploymentCost(required, player);
            liveCost = required;
        }
        // A creative player paid nothing, so the locked liveCost is left as it was.
        liveBlueprint = draftBlueprint == null ? CircuitBlueprint.empty() : draftBlueprint;
        // Overrides for inputs the new live circuit no longer has are pruned before the endpoint
        // is pushed. The push to the runtime happens immediately instead of waiting for the next
        // tick.
        this.reconcileInputDefaultOverrides();
        markEndpointDefinitionDirty();
        syncEndpointRuntimeNow();
    }

    /**
     * Refunds the locked items into the inventory; anything that does not fit goes to the player.
     * Creative players get no refund, matching deploys that charged them nothing.
     */
    public void returnLive(ServerPlayer player) {
        if(player == null || !player.isCreative()) {
            insertManifest(liveCost, player);
        }
        liveBlueprint = CircuitBlueprint.empty();
        liveCost = CircuitCostManifest.empty();
        this.reconcileInputDefaultOverrides();
        markEndpointDefinitionDirty();
        syncEndpointRuntimeNow();
    }

    /**
     * Moves as much of the held stack as fits into the inventory. Returns false if nothing fit, so
     * the interaction can fall through. Survival players keep only the remainder; creative players
     * keep the whole stack.
     */
    public boolean submitHeldStack(Player player, InteractionHand hand) {
        if(player == null || hand == null) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        if(held.isEmpty()) {
            return false;
        }
        if(!acceptsInventoryStack(held)) {
            setDiagnosticsText("Only Cimulink component blocks can be submitted.");
            return false;
        }
        ItemStack remaining = insertStack(held.copy());
        if(remaining.getCount() == held.getCount()) {
            return false;
        }
        if(!player.isCreative()) {
            player.setItemInHand(hand, remaining);
        }
        setChanged();
        return true;
    }

    /**
     * Only sets a flag; the next server tick pushes the new definition to the runtime.
     */
    public void markEndpointDefinitionDirty() {
        endpointDirty = true;
        setChanged();
    }

    /**
     * Registers or refreshes the endpoint right away, then flushes pending networks so the runtime
     * has the new definition before this call returns.
     */
    public void syncEndpointRuntimeNow() {
        if(!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        if(!endpointRegistered) {
            registerEndpoint(levelRuntime);
            endpointRegistered = true;
        } else {
            refreshEndpoint(levelRuntime);
        }
        endpointDirty = false;
        levelRuntime.flushPendingNetworks();
    }

    /**
     * Unlike unregisterEndpoint, this does not need endpointRegistered. It falls back to the
     * current id when none was recorded, then clears all registration state so the next tick
     * registers again.
     */
    public void tombstoneEndpoint() {
        EndpointId id = registeredEndpointId == null ? id() : registeredEndpointId;
        if(!(level instanceof ServerLevel serverLevel) || id == null) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).tombstoneEndpoint(id);
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }

    /**
     * All three teardown hooks unregister. After the first one, endpointRegistered is false, so
     * later calls return early.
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
     * Blueprints, the locked cost and the inventory go only into save data, never into client
     * packets; the UI sees them through the synced summary fields.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if(!clientPacket) {
            tag.put(KEY_DRAFT_BLUEPRINT, draftBlueprint.toTag());
            tag.put(KEY_LIVE_BLUEPRINT, liveBlueprint.toTag());
            tag.put(KEY_LIVE_COST, liveCost.toTag());
            tag.put(KEY_INVENTORY, inventory.serializeNBT(registries));
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if(!clientPacket) {
            draftBlueprint = CircuitBlueprint.fromTag(tag.getCompound(KEY_DRAFT_BLUEPRINT));
            liveBlueprint = CircuitBlueprint.fromTag(tag.getCompound(KEY_LIVE_BLUEPRINT));
            liveCost = CircuitCostManifest.fromTag(tag.getCompound(KEY_LIVE_COST));
            inventory.deserializeNBT(registries, tag.getCompound(KEY_INVENTORY));
            // After a load, the endpoint is marked dirty so the runtime gets the restored live
            // circuit on the next tick.
            endpointDirty = true;
        }
    }

    /**
     * Leaves the endpoint id out of blueprint state, because ids must stay unique per runtime as
     * requiresNewEndpointId enforces. Every other key follows the base rule.
     */
    @Override
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return !ENDPOINT_UUID.equals(key) && super.shouldWriteBlueprintState(key);
    }

    private UUID endpointUuid() {
        return endpointId.value();
    }

    /**
     * A null or nil incoming id becomes a new random id. Any change marks the endpoint dirty so
     * the runtime registration follows it.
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

    /**
     * Getters hand out copies so the state system can never mutate the stored tags.
     */
    private CompoundTag draftMissingCostTag() {
        return draftMissingCostTag.copy();
    }

    private CompoundTag liveCostTag() {
        return liveCostTag.copy();
    }

    private CompoundTag inputDefaultOverrides() {
        return EndpointInputDefaultOverrides.copyOf(inputDefaultOverrides);
    }

    /**
     * Incoming tags are sanitized by copying. Setting an equal value does nothing, so
     * endpointDirty is raised only on a real change.
     */
    private void setInputDefaultOverrides(CompoundTag nextTag) {
        CompoundTag sanitized = EndpointInputDefaultOverrides.copyOf(nextTag);
        if(java.util.Objects.equals(inputDefaultOverrides, sanitized)) {
            return;
        }
        inputDefaultOverrides = sanitized;
        endpointDirty = true;
        setChanged();
    }

    private String draftName() {
        return draftName;
    }

    /**
     * Blank or null names become "Circuit"; others are trimmed, so "  Adder " becomes "Adder".
     */
    private void setDraftName(String nextName) {
        draftName = nextName == null || nextName.isBlank() ? "Circuit" : nextName.trim();
        setChanged();
    }

    private double draftRealValue() {
        return draftRealValue;
    }

    private void setDraftRealValue(Double nextValue) {
        draftRealValue = nextValue == null || !Double.isFinite(nextValue) ? 1.0D : nextValue;
        setChanged();
    }

    /**
     * The templates read the current editable name and real value, so setting those first shapes
     * the draft.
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
        return editorPayload(draftBlueprint, liveBlueprint);
    }

    public static CompoundTag editorPayload(CircuitBlueprint blueprint) {
        return editorPayload(blueprint, null);
    }

    /**
     * The live blueprint is included only when it is given; the public single-argument form always
     * leaves it out.
     */
    static CompoundTag editorPayload(CircuitBlueprint blueprint, CircuitBlueprint liveBlueprint) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_EDITOR_DRAFT, (blueprint == null ? CircuitBlueprint.empty() : blueprint).toTag());
        if(liveBlueprint != null) {
            tag.put(KEY_EDITOR_LIVE, liveBlueprint.toTag());
        }
        return tag;
    }

    /**
     * Accepts either a wrapped editor payload or a bare blueprint tag. A null or empty tag gives
     * an empty blueprint.
     */
    public static CircuitBlueprint blueprintFromEditorPayload(CompoundTag tag) {
        if(tag == null || tag.isEmpty()) {
            return CircuitBlueprint.empty();
        }
        if(tag.contains(KEY_EDITOR_DRAFT, Tag.TAG_COMPOUND)) {
            return CircuitBlueprint.fromTag(tag.getCompound(KEY_EDITOR_DRAFT));
        }
        return CircuitBlueprint.fromTag(tag);
    }

    /**
     * Only the wrapped form carries a live blueprint; anything else gives an empty one.
     */
    static CircuitBlueprint liveBlueprintFromEditorPayload(CompoundTag tag) {
        if(tag == null || tag.isEmpty()) {
            return CircuitBlueprint.empty();
        }
        if(tag.contains(KEY_EDITOR_LIVE, Tag.TAG_COMPOUND)) {
            return CircuitBlueprint.fromTag(tag.getCompound(KEY_EDITOR_LIVE));
        }
        return CircuitBlueprint.empty();
    }

    /**
     * Compiles the draft with the world component registry. On errors, the first ERROR diagnostic
     * (or a generic text) is shown and thrown, which aborts the calling command before any state
     * changes.
     */
    private void validateDraft(CircuitBlueprint blueprint) {
        CircuitCompiler compiler = new CircuitCompiler(CimulinkWorldRuntimes.componentRegistry());
        CompiledCircuit compiled = compiler.compile(blueprint.definition());
        if(!compiled.hasErrors()) {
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
     * Syncs the editable real value from the first real-constant node in node order. If there is
     * no such node, the value is left unchanged.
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
         * Keeps only the overrides that still fit the live definition. The update goes through
         * state() rather than the field, and is skipped when the result is equivalent.
         */
        private void reconcileInputDefaultOverrides() {
        CompoundTag reconciled = EndpointInputDefaultOverrides.reconcile(inputDefaultOverrides, liveBlueprint.definition());
        if(!EndpointInputDefaultOverrides.equivalent(inputDefaultOverrides, reconciled)) {
            state().set(CIRCUIT_INPUT_DEFAULT_OVERRIDES, reconciled);
        }
        }

        /**
         * Ports and types come from the live circuit's public inputs, so the payload value is
         * decoded as the named port's type. The endpoint is pushed immediately even when nothing
         * changed.
         */
        private void applyCircuitInputDefault(CompoundTag payload) {
        CircuitDefinition live = liveBlueprint.definition();
        ComponentSchema schema = ComponentSchema.of(live.publicInputs(), live.publicOutputs());
        String portName = EndpointInputDefaultPayload.portName(payload);
        SignalValue value = EndpointInputDefaultPayload.value(payload, schema.input(portName).type());
        CompoundTag next = EndpointInputDefaultOverrides.withInputDefault(inputDefaultOverrides, schema, portName, value);
        if(!EndpointInputDefaultOverrides.equivalent(inputDefaultOverrides, next)) {
            state().set(CIRCUIT_INPUT_DEFAULT_OVERRIDES, next);
        }
        syncEndpointRuntimeNow();
        }

    /**
     * For example: "draft nodes=2, live nodes=1, in=0, out=1, locked items=3". The last figure
     * sums all counts in the locked cost.
     */
    private void refreshPreviewSummary() {
        CircuitDefinition live = liveBlueprint.definition();
        String summary = "draft nodes=" + draftBlueprint.definition().nodes().size()
                + ", live nodes=" + live.nodes().size()
                + ", in=" + live.publicInputs().size()
                + ", out=" + live.publicOutputs().size()
                + ", locked items=" + liveCost.itemCounts().values().stream().mapToInt(Integer::intValue).sum();
        setPreviewText(summary);
    }

    private void refreshInventorySummary() {
        String next = manifestText(inventoryManifest());
        // manifestText reports an empty manifest as "none"; the inventory summary shows that as
        // "empty".
        setInventorySummary(next.equals("none") ? "empty" : next);
    }

    private void refreshBusUiCatalog(CimulinkLevelRuntime levelRuntime) {
        // Collects the buses visible from this endpoint's own cluster; the sync is queued only
        // when the catalog changes.
        BusUiCatalog next = BodyBusResolver.uiCatalog(levelRuntime.runtime().gameServices(), id(), BusScope.SELF_CLUSTER);
        if(java.util.Objects.equals(busUiCatalog, next)) {
            return;
        }
        busUiCatalog = next;
        queueDirty(BUS_UI_CATALOG);
    }

    /**
     * Uses the same inventory-plus-locked-cost rule as deployDraft. For example, with a cost of
     * ns:a x2, one in the inventory and nothing locked, the summary is "required: ns:a x2 |
     * missing: ns:a x1". The missing manifest also goes out as a tag.
     */
    private void refreshDraftCostSummary() {
        CircuitCostManifest required = CircuitMaterials.defaults().cost(draftBlueprint.definition());
        CircuitCostManifest available = inventoryManifest().plus(liveCost);
        CircuitCostManifest missing = available.missing(required);
        String next = "required: " + manifestText(required);
        if(!missing.isEmpty()) {
            next += " | missing: " + manifestText(missing);
        }
        setDraftCostSummary(next);
        setDraftMissingCostTag(missing.toTag());
    }

    private void refreshLiveCostTag() {
        setLiveCostTag(liveCost.toTag());
    }

    /**
     * Sums counts per item across all slots in slot order; 16 in slot 0 and 5 in slot 4 of the
     * same item give 21.
     */
    private CircuitCostManifest inventoryManifest() {
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        for(int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if(stack.isEmpty()) {
                continue;
            }
            counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
        }
        return new CircuitCostManifest(counts);
    }

    /**
     * Example: locked {a:3} and required {a:5, b:1} reuse 3 of a, so 2 of a and 1 of b come from
     * the inventory and nothing is returned. Locked {a:4} and required {a:1} reuse 1, take
     * nothing, and return 3 of a.
     */
    private void consumeDeploymentCost(CircuitCostManifest required, ServerPlayer player) {
        // Items already locked by the live circuit count toward the new cost; the rest is taken from the inventory.
        Map<ResourceLocation, Integer> remainingRequired = new LinkedHashMap<>(required.itemCounts());
        Map<ResourceLocation, Integer> releasedRemainder = new LinkedHashMap<>(liveCost.itemCounts());
        liveCost.itemCounts().forEach((item, releasedCount) -> {
            int requiredCount = remainingRequired.getOrDefault(item, 0);
            int reused = Math.min(requiredCount, releasedCount);
            if(reused <= 0) {
                return;
            }
            remainingRequired.computeIfPresent(item, ($, count) -> count - reused);
            releasedRemainder.computeIfPresent(item, ($, count) -> count - reused);
        });
        remainingRequired.entrySet().removeIf(entry -> entry.getValue() <= 0);
        releasedRemainder.entrySet().removeIf(entry -> entry.getValue() <= 0);
        // Extraction happens before the leftover locked items are put back, so returned items
        // cannot be counted toward the new cost.
        remainingRequired.forEach(this::extractFromInventory);
        insertManifest(new CircuitCostManifest(releasedRemainder), player);
    }

    /**
     * Takes from the lowest slots first. It throws if the inventory holds fewer than the count,
     * which the covers check in deployDraft is meant to rule out.
     */
    private void extractFromInventory(ResourceLocation itemId, int count) {
        int remaining = count;
        for(int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if(stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(itemId)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            inventory.setStackInSlot(slot, stack);
            remaining -= removed;
        }
        if(remaining > 0) {
            throw new IllegalStateException("Inventory changed while deploying circuit");
        }
    }

    private void insertManifest(CircuitCostManifest manifest, ServerPlayer player) {
        if(manifest == null || manifest.isEmpty()) {
            return;
        }
        manifest.itemCounts().forEach((itemId, count) -> insertReturnedStack(itemId, count, player));
    }

    /**
     * Unknown ids and non-positive counts are skipped. Larger counts are split into stacks of the
     * item's default maximum size, so 70 with a maximum of 64 goes in as 64 and then 6. Whatever
     * the inventory cannot hold goes to the player's inventory, or is dropped at the player.
     */
    private void insertReturnedStack(ResourceLocation itemId, int count, ServerPlayer player) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if(item == null || !BuiltInRegistries.ITEM.containsKey(itemId) || count <= 0) {
            return;
        }
        int remaining = count;
        while(remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), remaining));
            ItemStack overflow = insertStack(stack);
            if(!overflow.isEmpty() && player != null && !player.getInventory().add(overflow)) {
                player.drop(overflow, false);
            }
            remaining -= stack.getCount();
        }
    }

    /**
     * Fills slots in order and returns what did not fit; an empty result means everything was
     * inserted.
     */
    private ItemStack insertStack(ItemStack stack) {
        ItemStack remaining = stack;
        for(int slot = 0; slot < inventory.getSlots() && !remaining.isEmpty(); slot++) {
            remaining = inventory.insertItem(slot, remaining, false);
        }
        return remaining;
    }

    /**
     * Formats entries as "id xcount" joined by commas, in the manifest's iteration order.
     */
    private static String manifestText(CircuitCostManifest manifest) {
        if(manifest == null || manifest.isEmpty()) {
            return "none";
        }
        return manifest.itemCounts().entrySet().stream()
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * The text setters below share one pattern: normalize null, return early on an equal value,
     * then store it and queue a sync of its key.
     */
    private void setPreviewText(String nextPreview) {
        String sanitized = nextPreview == null ? "" : nextPreview;
        if(java.util.Objects.equals(preview, sanitized)) {
            return;
        }
        applyPreviewText(sanitized);
        queueDirty(PREVIEW);
    }

    private void setDiagnosticsText(String nextDiagnostics) {
        String sanitized = nextDiagnostics == null ? "" : nextDiagnostics;
        if(java.util.Objects.equals(diagnostics, sanitized)) {
            return;
        }
        applyDiagnosticsText(sanitized);
        queueDirty(DIAGNOSTICS);
    }

    private void setInventorySummary(String nextSummary) {
        String sanitized = nextSummary == null ? "" : nextSummary;
        if(java.util.Objects.equals(inventorySummary, sanitized)) {
            return;
        }
        inventorySummary = sanitized;
        queueDirty(INVENTORY_SUMMARY);
    }

    private void setDraftCostSummary(String nextSummary) {
        String sanitized = nextSummary == null ? "" : nextSummary;
        if(java.util.Objects.equals(draftCostSummary, sanitized)) {
            return;
        }
        draftCostSummary = sanitized;
        queueDirty(DRAFT_COST_SUMMARY);
    }

    /**
     * Tag setters store a copy, so later changes to the caller's tag do not reach the synced
     * value.
     */
    private void setDraftMissingCostTag(CompoundTag nextTag) {
        CompoundTag sanitized = nextTag == null ? new CompoundTag() : nextTag.copy();
        if(java.util.Objects.equals(draftMissingCostTag, sanitized)) {
            return;
        }
        draftMissingCostTag = sanitized;
        queueDirty(DRAFT_MISSING_COST);
    }

    private void setLiveCostTag(CompoundTag nextTag) {
        CompoundTag sanitized = nextTag == null ? new CompoundTag() : nextTag.copy();
        if(java.util.Objects.equals(liveCostTag, sanitized)) {
            return;
        }
        liveCostTag = sanitized;
        queueDirty(LIVE_COST_TAG);
    }

    /**
     * The id is checked for uniqueness before registering, so this block never registers under an
     * id another endpoint holds.
     */
    private void registerEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
        levelRuntime.registerEndpoint(this);
        registeredEndpointId = endpointId;
        recordRegisteredAddress();
    }

    /**
     * If the id changed since registration, the old id is unregistered and this block registers
     * again under the new one; otherwise the registration is refreshed in place. Both paths record
     * the current address.
     */
    private void refreshEndpoint(CimulinkLevelRuntime levelRuntime) {
        ensureRegisterableEndpointId(levelRuntime);
        if(registeredEndpointId != null && !registeredEndpointId.equals(endpointId)) {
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
     * Returns true when no address was recorded, so a missing record also forces a refresh.
     */
    private boolean registeredAddressChanged() {
        return registeredAddress == null || !java.util.Objects.equals(registeredAddress, address());
    }

    private void recordRegisteredAddress() {
        registeredAddress = address();
    }

    /**
     * Draws random ids until one is neither nil nor held by another endpoint. The change is queued
     * for sync, saved, and logged with both ids.
     */
    private void ensureRegisterableEndpointId(CimulinkLevelRuntime levelRuntime) {
        if(levelRuntime == null) {
            return;
        }
        EndpointId previous = endpointId;
        if(!requiresNewEndpointId(levelRuntime, previous)) {
            return;
        }
        EndpointId next;
        do {
            next = EndpointId.random();
        } while(requiresNewEndpointId(levelRuntime, next));
        endpointId = next;
        endpointDirty = true;
        queueDirty(ENDPOINT_UUID);
        setChanged();
        Synaxis.LOGGER.warn("Regenerated copied or duplicate Circuit endpoint id {} -> {} at {}", previous, endpointId, getBlockPos());
    }

    /**
     * An id counts as free when no endpoint holds it or when this block itself holds it.
     */
    private boolean requiresNewEndpointId(CimulinkLevelRuntime levelRuntime, EndpointId candidate) {
        if(candidate == null || NIL_UUID.equals(candidate.value())) {
            return true;
        }
        return levelRuntime.runtime().endpoints().get(candidate)
                .filter(endpoint -> endpoint != this)
                .isPresent();
    }

    /**
     * Does nothing unless this block is registered on a server level. Uses the recorded id, so an
     * id regenerated since registration still removes the right entry.
     */
    private void unregisterEndpoint() {
        if(!(level instanceof ServerLevel serverLevel) || !endpointRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterEndpoint(registeredEndpointId == null ? id() : registeredEndpointId);
        registeredEndpointId = null;
        registeredAddress = null;
        endpointRegistered = false;
    }
}
