/*
 * Keeps a block's entry in the level's anchor registry current and mirrors what the registry
 * reports about it into UI-synced state. On every server tick, refreshAnchorRegistration finds the
 * physics body or ground under the block and reads that body's alias. It then upserts a record of
 * position, body, local id, pose and game time, and rebuilds the address, status text and
 * constraint rows from the result. The four commands edit the alias or local id, or remove
 * constraints, through the same registry and then refresh the mirrored fields. Unload, invalidate,
 * remove and destroy each drop the registry entry and forget the cached body.
 */
package com.brabefen.synaxis.content.blocks.constraintanchor;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRow;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorNames;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorPose;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistrationResult;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ConstraintAnchorBlockEntity extends NetworkBlockEntity {
    /**
     * Each key's default equals the starting value of its backing field below, so a client shows
     * the same text before the first sync.
     */
    public static final StateKey<String> BODY_ALIAS = StateKey.string(Synaxis.id("constraint_anchor/body_alias"), "");
    public static final StateKey<String> LOCAL_ID = StateKey.string(Synaxis.id("constraint_anchor/local_id"), "anchor");
    public static final StateKey<String> ADDRESS = StateKey.string(Synaxis.id("constraint_anchor/address"), "");
    public static final StateKey<String> REGISTRATION_STATUS =
            StateKey.string(Synaxis.id("constraint_anchor/registration_status"), "Unregistered");
    public static final StateKey<String> RELATED_CONSTRAINTS =
            StateKey.string(Synaxis.id("constraint_anchor/related_constraints"), "No constraint relation mirror yet");
    public static final StateKey<List<BesiegeAnchorConstraintRow>> CONSTRAINT_ROWS =
            StateKey.codec(Synaxis.id("constraint_anchor/constraint_rows"), BesiegeAnchorConstraintRow.CODEC.listOf(), List.of());

    /**
     * The two setters carry a string payload, the clear command an empty Unit, and the remove
     * command the relation id of the chosen row.
     */
    public static final CommandKey<String> SET_BODY_ALIAS =
            CommandKey.of(Synaxis.id("constraint_anchor/set_body_alias"), SynaxisCodecs.STRING);
    public static final CommandKey<String> SET_LOCAL_ID =
            CommandKey.of(Synaxis.id("constraint_anchor/set_local_id"), SynaxisCodecs.STRING);
    public static final CommandKey<Unit> CLEAR_OWNED_CONSTRAINTS =
            CommandKey.of(Synaxis.id("constraint_anchor/clear_owned_constraints"), SynaxisCodecs.UNIT);
    public static final CommandKey<String> REMOVE_RELATED_CONSTRAINT =
            CommandKey.of(Synaxis.id("constraint_anchor/remove_related_constraint"), SynaxisCodecs.STRING);

    /**
     * Server-side values that the state fields read through their bindings; they change only via
     * updateField, the appliers or the refresh methods.
     */
    private String bodyAliasView = "";
    private String localId = "anchor";
    private String addressView = "";
    private String registrationStatus = "Unregistered";
    private String relatedConstraints = "No constraint relation mirror yet";
    private List<BesiegeAnchorConstraintRow> constraintRows = List.of();
    /**
     * Body found by the last refresh; null before the first tick and after unregisterAnchor, in
     * which case the setters look the body up themselves.
     */
    private BodyId currentBody;

    public ConstraintAnchorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        // Replaces the "anchor" field default with a name derived from the block position, so
        // anchors in different blocks start with different ids.
        this.localId = BesiegeAnchorNames.defaultLocalId(pos);
    }

    public ConstraintAnchorBlockEntity(BlockPos pos, BlockState blockState) {
        this(SynaxisBlockEntities.CONSTRAINT_ANCHOR.get(), pos, blockState);
    }

    @Override
    protected void defineState(StateSchema.Builder builder) {
        // Runtime only, so the alias is re-read from the registry on each refresh rather than
        // saved; incoming edits must pass isValid and are sanitized by applyBodyAliasView.
        builder.field(BODY_ALIAS)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .validate(BesiegeAnchorNames::isValid)
                .bind(this::bodyAliasView, this::applyBodyAliasView);
        // The only persistent field, so the local id survives save and load while the other fields
        // are rebuilt at runtime.
        builder.field(LOCAL_ID)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .validate(BesiegeAnchorNames::isValid)
                .bind(this::localId, this::applyLocalId);
        // The read-only fields expose the getters below and can be changed only by server code.
        builder.field(ADDRESS)
                .runtime()
                .sync(SyncTarget.UI)
                .readOnly(this::addressView);
        builder.field(REGISTRATION_STATUS)
                .runtime()
                .sync(SyncTarget.UI)
                .readOnly(this::registrationStatus);
        builder.field(RELATED_CONSTRAINTS)
                .runtime()
                .sync(SyncTarget.UI)
                .readOnly(this::relatedConstraints);
        builder.field(CONSTRAINT_ROWS)
                .runtime()
                .sync(SyncTarget.UI)
                .readOnly(this::constraintRows);
    }

    @Override
    protected void defineCommands(CommandRegistry commands) {
        // Each handler acts only when the context's block entity is an anchor and otherwise does
        // nothing; only the two setters check editability first.
        commands.register(SET_BODY_ALIAS, (context, value) -> {
            context.requireEditable(BODY_ALIAS);
            NetworkBlockEntityAccess blockEntity = context.blockEntity();
            if (blockEntity instanceof ConstraintAnchorBlockEntity anchor)
                anchor.setBodyAliasCommand(value);
        });
        commands.register(SET_LOCAL_ID, (context, value) -> {
            context.requireEditable(LOCAL_ID);
            NetworkBlockEntityAccess blockEntity = context.blockEntity();
            if (blockEntity instanceof ConstraintAnchorBlockEntity anchor)
                anchor.setLocalIdCommand(value);
        });
        commands.register(CLEAR_OWNED_CONSTRAINTS, (context, ignored) -> {
            NetworkBlockEntityAccess blockEntity = context.blockEntity();
            if (blockEntity instanceof ConstraintAnchorBlockEntity anchor)
                anchor.clearOwnedConstraints();
        });
        commands.register(REMOVE_RELATED_CONSTRAINT, (context, relationId) -> {
            NetworkBlockEntityAccess blockEntity = context.blockEntity();
            if (blockEntity instanceof ConstraintAnchorBlockEntity anchor)
                anchor.removeRelatedConstraint(relationId);
        });
    }

    /**
     * Declares no UI elements of its own.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
    }

    @Override
    protected void serverTick() {
        // Re-registering every tick keeps the record's body, pose and game time current and lets a
        // failed registration retry on its own.
        refreshAnchorRegistration();
    }

    @Override
    public void onChunkUnloaded() {
        // Each of the four lifecycle hooks unregisters before calling super, so the registry never
        // keeps a position whose block entity is gone.
        unregisterAnchor();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        unregisterAnchor();
        super.invalidate();
    }

    @Override
    public void remove() {
        unregisterAnchor();
        super.remove();
    }

    @Override
    public void destroy() {
        unregisterAnchor();
        super.destroy();
    }

    public String bodyAliasView() {
        return bodyAliasView;
    }

    public String localId() {
        return localId;
    }

    public String addressView() {
        return addressView;
    }

    public String registrationStatus() {
        return registrationStatus;
    }

    public String relatedConstraints() {
        return relatedConstraints;
    }

    public List<BesiegeAnchorConstraintRow> constraintRows() {
        return constraintRows;
    }

    /**
     * Throws outside a server level so the command caller sees an error. The alias is stored
     * against the body, not this block, and the refresh then reads it back from the registry.
     */
    private void setBodyAliasCommand(String value) {
        if (!(level instanceof ServerLevel serverLevel))
            throw new IllegalStateException("Constraint anchor is not in a server level");
        BodyId body = currentBody == null ? resolveCurrentBody(serverLevel) : currentBody;
        String sanitized = BesiegeAnchorNames.require(value, "body alias");
        BesiegeAnchorRegistries.forLevel(serverLevel).setBodyAlias(body, sanitized);
        updateField(BODY_ALIAS, bodyAliasView, sanitized, next -> bodyAliasView = next);
        refreshAnchorRegistration();
    }

    private void setLocalIdCommand(String value) {
        if (!(level instanceof ServerLevel serverLevel))
            throw new IllegalStateException("Constraint anchor is not in a server level");
        BodyId body = currentBody == null ? resolveCurrentBody(serverLevel) : currentBody;
        // require is given the field label used in its validation message.
        String sanitized = BesiegeAnchorNames.require(value, "local id");
        BesiegeAnchorRegistrationResult result = BesiegeAnchorRegistries.forLevel(serverLevel)
                .canUseLocalId(WorldBlockPos.of(serverLevel, getBlockPos()), body, sanitized);
        // A rejected id aborts with the registry's message and leaves localId unchanged.
        if (!result.registered())
            throw new IllegalArgumentException(result.message());
        // Goes through the state schema instead of assigning localId directly; the refresh that
        // follows re-registers with whatever localId then holds.
        state().set(LOCAL_ID, sanitized);
        refreshAnchorRegistration();
    }

    /**
     * Unlike the setters, quietly does nothing outside a server level. The count drives the
     * message: 3 gives "Cleared 3 owned constraint(s).", and 0 gives the "nothing to clear" text.
     */
    private void clearOwnedConstraints() {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        int removed = BesiegeAnchorRegistries.forLevel(serverLevel)
                .removeOwnedConstraints(WorldBlockPos.of(serverLevel, getBlockPos()), SynaxisPhysics.constraints());
        updateField(RELATED_CONSTRAINTS, relatedConstraints,
                removed == 0 ? "No owned constraints to clear." : "Cleared " + removed + " owned constraint(s).",
                next -> relatedConstraints = next);
        refreshConstraintRows(serverLevel);
    }

    /**
     * The message tells the user whether the row was still related when the command arrived; the
     * rows are re-read either way so a stale row disappears.
     */
    private void removeRelatedConstraint(String relationId) {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        boolean removed = BesiegeAnchorRegistries.forLevel(serverLevel)
                .removeRelatedConstraint(WorldBlockPos.of(serverLevel, getBlockPos()),
                        relationId,
                        SynaxisPhysics.constraints());
        updateField(RELATED_CONSTRAINTS, relatedConstraints,
                removed ? "Removed selected constraint." : "Selected constraint is no longer related.",
                next -> relatedConstraints = next);
        refreshConstraintRows(serverLevel);
    }

    private void refreshAnchorRegistration() {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        // The body is resolved afresh on each tick rather than taken from the cache, so a block
        // that moves onto another body or onto ground is re-keyed.
        BodyId body = resolveCurrentBody(serverLevel);
        currentBody = body;
        String alias = BesiegeAnchorRegistries.forLevel(serverLevel).bodyAlias(body);
        updateField(BODY_ALIAS, bodyAliasView, alias, next -> bodyAliasView = next);
        BesiegeAnchorRecord record = new BesiegeAnchorRecord(
                WorldBlockPos.of(serverLevel, getBlockPos()),
                body,
                localId,
                currentPose(),
                serverLevel.getGameTime()
        );
        BesiegeAnchorRegistrationResult result = BesiegeAnchorRegistries.forLevel(serverLevel).upsertAnchor(record);
        // On success the address comes from BesiegeAnchorAddress; on failure it is the raw
        // "alias:localId" pair (e.g. "cart:front"), and the registry's message replaces
        // "Registered" as the status.
        if (result.registered()) {
            BesiegeAnchorAddress address = new BesiegeAnchorAddress(alias, localId);
            updateField(ADDRESS, addressView, address.toString(), next -> addressView = next);
            updateField(REGISTRATION_STATUS, registrationStatus, "Registered", next -> registrationStatus = next);
        } else {
            updateField(ADDRESS, addressView, alias + ":" + localId, next -> addressView = next);
            updateField(REGISTRATION_STATUS, registrationStatus, result.message(), next -> registrationStatus = next);
        }
        refreshConstraintRows(serverLevel);
    }

    private void refreshConstraintRows(ServerLevel serverLevel) {
        List<BesiegeAnchorConstraintRow> rows = BesiegeAnchorRegistries.forLevel(serverLevel)
                .constraintRows(WorldBlockPos.of(serverLevel, getBlockPos()));
        // Comparing first avoids marking the rows dirty, and so re-syncing them, on every tick
        // when nothing changed.
        if (Objects.equals(constraintRows, rows))
            return;
        // Stores an unmodifiable copy, so later changes to the registry's list cannot alter the
        // synced value without a dirty mark.
        constraintRows = List.copyOf(rows);
        markStateDirty(CONSTRAINT_ROWS);
    }

    private void unregisterAnchor() {
        if (level instanceof ServerLevel serverLevel)
            BesiegeAnchorRegistries.forLevel(serverLevel).unregisterAnchor(WorldBlockPos.of(serverLevel, getBlockPos()));
        // Clearing the cache makes the next command resolve the body again instead of using one
        // from before the unload.
        currentBody = null;
    }

    private BodyId resolveCurrentBody(ServerLevel serverLevel) {
        // Yields the ground when no physics body covers the block, so every anchor has some body
        // to register against.
        return SynaxisPhysics.bodyOrGroundAt(serverLevel, getBlockPos());
    }

    // Block center with world-aligned axes
    private BesiegeAnchorPose currentPose() {
        // For block (2, 64, -3), the origin becomes (2.5, 64.5, -2.5).
        Vec3 center = getBlockPos().getCenter();
        return BesiegeAnchorPose.of(new Vector3d(center.x, center.y, center.z),
                new Vector3d(1.0, 0.0, 0.0),
                new Vector3d(0.0, 1.0, 0.0),
                new Vector3d(0.0, 0.0, 1.0));
    }

    private void applyBodyAliasView(String value) {
        // Incoming alias edits are sanitized here, whereas local ids go through require.
        bodyAliasView = BesiegeAnchorNames.sanitize(value);
    }

    private void applyLocalId(String value) {
        localId = BesiegeAnchorNames.require(value, "local id");
    }

    private void updateField(StateKey<String> key, String previous, String next, Consumer<String> updater) {
        // Null becomes "", and only a real change marks the key dirty; e.g. a status of
        // "Registered" set to "Registered" again triggers no sync.
        String sanitized = Objects.requireNonNullElse(next, "");
        if (Objects.equals(previous, sanitized))
            return;
        updater.accept(sanitized);
        markStateDirty(key);
    }

}
