/*
 * Joins this block's physics body (or the ground) to a second "companion" body through a joint
 * placed at an adjustable offset. Six finite offset values are kept as persistent, UI-synced
 * state, and each can be edited through its own command. Assembling either turns the block in
 * front into a new body or picks an existing body at the joint anchor, then stores a connection
 * intent plus a cached binding. A private proxy keeps a redirect-tracking session bound to the
 * owner and companion positions. The proxy is refreshed every server tick and on each intent
 * change, and it is closed when the intent is cleared or the entity is invalidated, removed or
 * destroyed.
 */
package com.brabefen.synaxis.content.blocks.motor;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyRequest;
import com.brabefen.synaxis.foundation.physics.redirect.OwnerRedirectContext;
import com.brabefen.synaxis.foundation.physics.redirect.OwnerTrackSession;
import com.brabefen.synaxis.foundation.physics.redirect.RedirectPhase;
import com.brabefen.synaxis.foundation.physics.redirect.TrackDelta;
import com.brabefen.synaxis.foundation.physics.redirect.TrackPolicy;
import com.brabefen.synaxis.foundation.physics.redirect.TrackSlot;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public abstract class AbstractCompanionJointedBlockEntity extends CompanionPhysicsBlockEntity {
    /**
     * Edge length of the cube used to find bodies at the joint anchor; the box reaches 0.005 from
     * the anchor on each axis.
     */
    protected static final double CONNECT_QUERY_SIZE = 0.01;
    /**
     * Directions are carried between spaces as two points this far apart, because the spatial
     * queries transform points, not vectors; the point difference picks up rotation and cancels
     * translation.
     */
    protected static final double DIRECTION_SAMPLE_DISTANCE = 0.25;

    /**
     * Offset of this block's joint point; all six offset keys default to 0.0.
     */
    public static final StateKey<Double> SELF_OFFSET_X = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/self_offset_x"),
            0.0
    );
    public static final StateKey<Double> SELF_OFFSET_Y = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/self_offset_y"),
            0.0
    );
    public static final StateKey<Double> SELF_OFFSET_Z = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/self_offset_z"),
            0.0
    );
    /**
     * The companion offsets are subtracted from the anchor in the candidate's model space to find
     * the companion block during discovery.
     */
    public static final StateKey<Double> COMPANION_OFFSET_X = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/companion_offset_x"),
            0.0
    );
    public static final StateKey<Double> COMPANION_OFFSET_Y = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/companion_offset_y"),
            0.0
    );
    public static final StateKey<Double> COMPANION_OFFSET_Z = StateKey.doubleKey(
            Synaxis.id("dynamic_motor/companion_offset_z"),
            0.0
    );

    /**
     * Each setter command carries a Double and is tied to the state key it changes.
     */
    public static final CommandKey<Double> SET_SELF_OFFSET_X = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_x"), SELF_OFFSET_X
    );
    public static final CommandKey<Double> SET_SELF_OFFSET_Y = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_y"), SELF_OFFSET_Y
    );
    public static final CommandKey<Double> SET_SELF_OFFSET_Z = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_z"), SELF_OFFSET_Z
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_X = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_x"), COMPANION_OFFSET_X
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_Y = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_y"), COMPANION_OFFSET_Y
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_Z = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_z"), COMPANION_OFFSET_Z
    );
    /**
     * Action commands carry only a unit payload, which their handlers ignore.
     */
    public static final CommandKey<Unit> ASSEMBLE_COMPANION = CommandKey.of(
            Synaxis.id("dynamic_motor/assemble_companion"), SynaxisCodecs.UNIT
    );
    public static final CommandKey<Unit> DISCONNECT_COMPANION = CommandKey.of(
            Synaxis.id("dynamic_motor/disconnect_companion"), SynaxisCodecs.UNIT
    );

    /**
     * Backing values for the offset state; they only ever hold finite numbers, because every write
     * path passes through sanitizeFinite.
     */
    private double selfOffsetX;
    private double selfOffsetY;
    private double selfOffsetZ;
    private double companionOffsetX;
    private double companionOffsetY;
    private double companionOffsetZ;
    /**
     * The last binding that was resolved or assembled. It is reused while it still matches, and it
     * is null when nothing is cached.
     */
    private @Nullable ResolvedCompanionBinding companionBinding;
    /**
     * Owns the redirect-tracking session for this entity.
     */
    private final CompanionRedirectProxy redirectProxy = new CompanionRedirectProxy();

    protected AbstractCompanionJointedBlockEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState blockState
    ) {
        super(type, pos, blockState);
    }

    /**
     * Every field is saved, editable and synced to the UI. The validator rejects null, NaN and
     * infinities. The bind uses the apply* methods, so loading or syncing a value does not mark
     * the state dirty.
     */
    protected final void defineCompanionMotorBaseState(StateSchema.Builder builder) {
        builder.field(SELF_OFFSET_X).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::selfOffsetX, this::applySelfOffsetX);
        builder.field(SELF_OFFSET_Y).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::selfOffsetY, this::applySelfOffsetY);
        builder.field(SELF_OFFSET_Z).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::selfOffsetZ, this::applySelfOffsetZ);
        builder.field(COMPANION_OFFSET_X).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::companionOffsetX, this::applyCompanionOffsetX);
        builder.field(COMPANION_OFFSET_Y).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::companionOffsetY, this::applyCompanionOffsetY);
        builder.field(COMPANION_OFFSET_Z).persistent().editable().sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::companionOffsetZ, this::applyCompanionOffsetZ);
    }

    /**
     * Each handler checks editability first, then runs the same validator as the schema. It then
     * calls the public setter, which marks the state dirty only on a real change.
     */
    protected final void defineCompanionMotorBaseCommands(CommandRegistry commands) {
        commands.register(SET_SELF_OFFSET_X, (context, value) -> {
            context.requireEditable(SELF_OFFSET_X);
            validateStateValue(SELF_OFFSET_X, value);
            setSelfOffsetX(value);
        });
        commands.register(SET_SELF_OFFSET_Y, (context, value) -> {
            context.requireEditable(SELF_OFFSET_Y);
            validateStateValue(SELF_OFFSET_Y, value);
            setSelfOffsetY(value);
        });
        commands.register(SET_SELF_OFFSET_Z, (context, value) -> {
            context.requireEditable(SELF_OFFSET_Z);
            validateStateValue(SELF_OFFSET_Z, value);
            setSelfOffsetZ(value);
        });
        commands.register(SET_COMPANION_OFFSET_X, (context, value) -> {
            context.requireEditable(COMPANION_OFFSET_X);
            validateStateValue(COMPANION_OFFSET_X, value);
            setCompanionOffsetX(value);
        });
        commands.register(SET_COMPANION_OFFSET_Y, (context, value) -> {
            context.requireEditable(COMPANION_OFFSET_Y);
            validateStateValue(COMPANION_OFFSET_Y, value);
            setCompanionOffsetY(value);
        });
        commands.register(SET_COMPANION_OFFSET_Z, (context, value) -> {
            context.requireEditable(COMPANION_OFFSET_Z);
            validateStateValue(COMPANION_OFFSET_Z, value);
            setCompanionOffsetZ(value);
        });
        // Assembly may create a new body or bind an existing one; disconnecting also clears the
        // stored intent.
        commands.register(ASSEMBLE_COMPANION, (context, ignored) -> assembleCompanion());
        commands.register(DISCONNECT_COMPANION, (context, ignored) -> disconnectMotor());
    }

    /**
     * Each number field displays three decimals and sends edits through its matching set command,
     * so edits pass the handler checks.
     */
    protected final void addCompanionMotorGeometryUi(UiSchema.Builder ui) {
        ui.page("geometry", SynaxisUiText.text("dynamic_motor.page.geometry"))
                .group("self_offset", SynaxisUiText.text("dynamic_motor.group.self_offset"))
                .number(SELF_OFFSET_X).id("self_offset_x")
                .label(SynaxisUiText.text("dynamic_motor.field.self_x")).format("%.3f").command(SET_SELF_OFFSET_X)
                .number(SELF_OFFSET_Y).id("self_offset_y")
                .label(SynaxisUiText.text("dynamic_motor.field.self_y")).format("%.3f").command(SET_SELF_OFFSET_Y)
                .number(SELF_OFFSET_Z).id("self_offset_z")
                .label(SynaxisUiText.text("dynamic_motor.field.self_z")).format("%.3f").command(SET_SELF_OFFSET_Z)
                .group("companion_offset", SynaxisUiText.text("dynamic_motor.group.companion_offset"))
                .number(COMPANION_OFFSET_X).id("companion_offset_x")
                .label(SynaxisUiText.text("dynamic_motor.field.companion_x")).format("%.3f").command(SET_COMPANION_OFFSET_X)
                .number(COMPANION_OFFSET_Y).id("companion_offset_y")
                .label(SynaxisUiText.text("dynamic_motor.field.companion_y")).format("%.3f").command(SET_COMPANION_OFFSET_Y)
                .number(COMPANION_OFFSET_Z).id("companion_offset_z")
                .label(SynaxisUiText.text("dynamic_motor.field.companion_z")).format("%.3f").command(SET_COMPANION_OFFSET_Z);
    }

    /**
     * The two buttons only dispatch the unit commands registered above.
     */
    protected final void addCompanionMotorActionUi(UiSchema.Builder ui) {
        ui.group("actions", SynaxisUiText.text("common.group.actions"))
                .action("assemble_companion").label(SynaxisUiText.text("dynamic_motor.action.assemble_connect")).command(ASSEMBLE_COMPANION)
                .action("disconnect_companion").label(SynaxisUiText.text("dynamic_motor.action.disconnect")).command(DISCONNECT_COMPANION);
    }

    /**
     * Defaults to the block's facing. Overriding it moves which neighbour assembleCompanion tries
     * to turn into a body.
     */
    protected Direction assemblyDirection() {
        return getDirection();
    }

    /**
     * Joint point in this block's own model space; it is transformed into world space through this
     * block's body or the ground.
     */
    protected abstract Vector3d selfJointAnchorModel();

    /**
     * Motor axis in model space; it need not be unit length, and a zero vector maps to world up.
     */
    protected abstract Vector3d selfMotorAxisLocal();

    /**
     * Called with false before a redirect, so the intent survives, and with true on disconnect or
     * when the companion body no longer matches.
     */
    protected abstract void clearMotorConnection(boolean clearIntent);

    /**
     * Final so the proxy refresh always runs before the subclass hook; the session therefore
     * tracks the current intent before any tick logic uses it.
     */
    @Override
    protected final void serverTick() {
        redirectProxy.refresh();
        companionServerTick();
    }

    protected void companionServerTick() {
    }

    /**
     * Default teardown before a redirect keeps the intent, so applyCompanionRedirect can move it
     * to the remapped target.
     */
    protected void releaseCompanionRedirectRuntime() {
        clearMotorConnection(false);
    }

    /**
     * Hook run once positions are stable after a redirect, just before the proxy rebinds.
     */
    protected void reconcileCompanionRedirectRuntime() {
    }

    public double selfOffsetX() {
        return selfOffsetX;
    }

    public double selfOffsetY() {
        return selfOffsetY;
    }

    public double selfOffsetZ() {
        return selfOffsetZ;
    }

    public double companionOffsetX() {
        return companionOffsetX;
    }

    public double companionOffsetY() {
        return companionOffsetY;
    }

    public double companionOffsetZ() {
        return companionOffsetZ;
    }

    /**
     * A non-finite value falls back to the current value, and a change under 1e-6 is ignored
     * without marking the state dirty. For example, 0.5 to 0.5000004 differs by 4e-7 and returns
     * early, and NaN sanitizes to the current value, a difference of 0.
     */
    public void setSelfOffsetX(double value) {
        double sanitized = sanitizeFinite(value, selfOffsetX);
        if (Math.abs(selfOffsetX - sanitized) < 1.0e-6) {
            return;
        }
        applySelfOffsetX(sanitized);
        markStateDirty(SELF_OFFSET_X);
    }

    public void setSelfOffsetY(double value) {
        double sanitized = sanitizeFinite(value, selfOffsetY);
        if (Math.abs(selfOffsetY - sanitized) < 1.0e-6) {
            return;
        }
        applySelfOffsetY(sanitized);
        markStateDirty(SELF_OFFSET_Y);
    }

    public void setSelfOffsetZ(double value) {
        double sanitized = sanitizeFinite(value, selfOffsetZ);
        if (Math.abs(selfOffsetZ - sanitized) < 1.0e-6) {
            return;
        }
        applySelfOffsetZ(sanitized);
        markStateDirty(SELF_OFFSET_Z);
    }

    public void setCompanionOffsetX(double value) {
        double sanitized = sanitizeFinite(value, companionOffsetX);
        if (Math.abs(companionOffsetX - sanitized) < 1.0e-6) {
            return;
        }
        applyCompanionOffsetX(sanitized);
        markStateDirty(COMPANION_OFFSET_X);
    }

    public void setCompanionOffsetY(double value) {
        double sanitized = sanitizeFinite(value, companionOffsetY);
        if (Math.abs(companionOffsetY - sanitized) < 1.0e-6) {
            return;
        }
        applyCompanionOffsetY(sanitized);
        markStateDirty(COMPANION_OFFSET_Y);
    }

    public void setCompanionOffsetZ(double value) {
        double sanitized = sanitizeFinite(value, companionOffsetZ);
        if (Math.abs(companionOffsetZ - sanitized) < 1.0e-6) {
            return;
        }
        applyCompanionOffsetZ(sanitized);
        markStateDirty(COMPANION_OFFSET_Z);
    }

    /**
     * Returns a fresh vector on each call, so callers may change it in place.
     */
    protected final Vector3d selfOffset() {
        return new Vector3d(selfOffsetX, selfOffsetY, selfOffsetZ);
    }

    protected final Vector3d companionOffset() {
        return new Vector3d(companionOffsetX, companionOffsetY, companionOffsetZ);
    }

    /**
     * Runs only on a server level. When the front block is solid, the code first tries to make it
     * its own body and bind that. If that fails, it searches existing bodies at the anchor. When
     * the front block is air, only the search runs. If no candidate is found, the intent and
     * binding stay unchanged.
     */
    public final void assembleCompanion() {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos frontBlock = selfAnchorBlockPos();
            if (!serverLevel.getBlockState(frontBlock).isAir()) {
                assembleFrontCompanion(serverLevel)
                        .or(() -> discoverCompanionCandidate(serverLevel, null))
                        .ifPresent(this::applyResolvedCandidate);
                return;
            }

            discoverCompanionCandidate(serverLevel, null).ifPresent(this::applyResolvedCandidate);
        }
    }

    /**
     * Passing true removes the stored intent as well as the runtime connection.
     */
    public final void disconnectMotor() {
        clearMotorConnection(true);
    }

    /**
     * Every overload refreshes the proxy after the base call, so the session binds the newly
     * stored target straight away.
     */
    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection) {
        super.setConnectionIntent(target, companionDirection);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection, BodyId expectedBody) {
        super.setConnectionIntent(target, companionDirection, expectedBody);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection, java.util.UUID expectedUuid) {
        super.setConnectionIntent(target, companionDirection, expectedUuid);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection, Direction companionAlignmentDirection) {
        super.setConnectionIntent(target, companionDirection, companionAlignmentDirection);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection, Direction companionAlignmentDirection, BodyId expectedBody) {
        super.setConnectionIntent(target, companionDirection, companionAlignmentDirection, expectedBody);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(net.minecraft.core.BlockPos target, Direction companionDirection, Direction companionAlignmentDirection, java.util.UUID expectedUuid) {
        super.setConnectionIntent(target, companionDirection, companionAlignmentDirection, expectedUuid);
        redirectProxy.refresh();
    }

    /**
     * With no intent left there is nothing to track, so the session is closed rather than
     * refreshed.
     */
    @Override
    public void clearConnectionIntent() {
        super.clearConnectionIntent();
        redirectProxy.close();
    }

    protected final BlockPos selfAnchorBlockPos() {
        return getBlockPos().relative(assemblyDirection());
    }

    /**
     * The checks run in a fixed order. With no level, only the cache is dropped. With no expected
     * UUID, the intent itself is dropped, which also closes the proxy. A cached binding is reused
     * only if it has an equal intent, the expected UUID and a body that is still live. Otherwise
     * the body is resolved again from the intent, and a body with a different UUID drops the
     * intent. A match replaces the cache.
     */
    protected final Optional<ResolvedCompanionBinding> resolveCompanionBinding(ConnectionIntent intent) {
        if (level == null) {
            clearCompanionBinding();
            return Optional.empty();
        }

        Optional<UUID> expectedUuid = expectedCompanionUuid();
        if (expectedUuid.isEmpty()) {
            clearCompanionBinding();
            clearConnectionIntent();
            return Optional.empty();
        }

        ResolvedCompanionBinding cached = companionBinding;
        if (cached != null
                && cached.matches(intent)
                && cached.companionBody().id().equals(expectedUuid.get())
                && bindingStillValid(cached)) {
            return Optional.of(cached);
        }

        Optional<BodyId> companionBody = resolveCompanionBodyId(intent);
        if (companionBody.isEmpty()) {
            clearCompanionBinding();
            return Optional.empty();
        }

        BodyId resolvedBody = companionBody.get();
        if (!resolvedBody.id().equals(expectedUuid.get())) {
            clearCompanionBinding();
            clearConnectionIntent();
            return Optional.empty();
        }

        ResolvedCompanionBinding rebound = new ResolvedCompanionBinding(intent, resolvedBody);
        companionBinding = rebound;
        return Optional.of(rebound);
    }

    protected final void clearCompanionBinding() {
        companionBinding = null;
    }

    /**
     * Falls back to the raw model coordinates when there is no level or the transform gives
     * nothing.
     */
    protected final Vector3d selfJointAnchorWorld() {
        if (level == null) {
            return selfJointAnchorModel();
        }
        return SynaxisPhysics.spatialQueries()
                .modelToWorld(level, physicsBodyOrGroundId(), selfJointAnchorModel(), new Vector3d())
                .orElseGet(this::selfJointAnchorModel);
    }

    /**
     * Sends the anchor and a tip 0.25 along the normalized local axis into world space, then
     * returns their normalized difference. For a local axis of (0,0,2), the tip is the anchor plus
     * (0,0,0.25). A zero local axis yields world up. Failed or degenerate transforms return the
     * local axis as given, without normalizing it.
     */
    protected final Vector3d selfMotorAxisWorld() {
        if (level == null) {
            return new Vector3d(selfMotorAxisLocal());
        }
        Vector3d localAxis = new Vector3d(selfMotorAxisLocal());
        if (localAxis.lengthSquared() < 1.0e-12) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        Vector3d modelBase = selfJointAnchorModel();
        Vector3d modelTip = new Vector3d(modelBase).add(localAxis.normalize(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> worldBase = SynaxisPhysics.spatialQueries()
                .modelToWorld(level, physicsBodyOrGroundId(), modelBase, new Vector3d());
        Optional<Vector3d> worldTip = SynaxisPhysics.spatialQueries()
                .modelToWorld(level, physicsBodyOrGroundId(), modelTip, new Vector3d());
        if (worldBase.isEmpty() || worldTip.isEmpty()) {
            return new Vector3d(selfMotorAxisLocal());
        }
        Vector3d worldAxis = worldTip.get().sub(worldBase.get(), new Vector3d());
        if (worldAxis.lengthSquared() < 1.0e-12) {
            return new Vector3d(selfMotorAxisLocal());
        }
        return worldAxis.normalize();
    }

    /**
     * Closing the session and dropping the cache before the base call keeps any tracking from
     * outliving this entity; remove and destroy repeat the same steps.
     */
    @Override
    public void invalidate() {
        redirectProxy.close();
        clearCompanionBinding();
        super.invalidate();
    }

    @Override
    public void remove() {
        redirectProxy.close();
        clearCompanionBinding();
        super.remove();
    }

    @Override
    public void destroy() {
        redirectProxy.close();
        clearCompanionBinding();
        super.destroy();
    }

    /**
     * Used by the schema bind, so loaded or synced values skip the change threshold and the dirty
     * mark; non-finite input keeps the old value.
     */
    protected void applySelfOffsetX(double value) {
        selfOffsetX = sanitizeFinite(value, selfOffsetX);
    }

    protected void applySelfOffsetY(double value) {
        selfOffsetY = sanitizeFinite(value, selfOffsetY);
    }

    protected void applySelfOffsetZ(double value) {
        selfOffsetZ = sanitizeFinite(value, selfOffsetZ);
    }

    protected void applyCompanionOffsetX(double value) {
        companionOffsetX = sanitizeFinite(value, companionOffsetX);
    }

    protected void applyCompanionOffsetY(double value) {
        companionOffsetY = sanitizeFinite(value, companionOffsetY);
    }

    protected void applyCompanionOffsetZ(double value) {
        companionOffsetZ = sanitizeFinite(value, companionOffsetZ);
    }

    /**
     * Returns value when finite; otherwise returns fallback, for NaN and either infinity alike.
     */
    protected static double sanitizeFinite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Asks for a body made of only the front block. The body created is passed to discovery as the
     * preferred candidate. The result is empty when assembly fails or discovery finds no usable
     * candidate.
     */
    private Optional<DiscoveredCompanionCandidate> assembleFrontCompanion(ServerLevel serverLevel) {
        BlockPos frontBlock = selfAnchorBlockPos();
        if (serverLevel.getBlockState(frontBlock).isAir()) {
            return Optional.empty();
        }

        return SynaxisPhysics.assembly()
                .assemble(serverLevel, AssemblyRequest.of(frontBlock, Set.of(frontBlock)))
                .flatMap(result -> discoverCompanionCandidate(serverLevel, result.body()));
    }

    /**
     * Each candidate maps the world anchor into its own model space and subtracts the companion
     * offset. The block containing that point must not be air in serverLevel. For example, an
     * anchor of (10.5, 64.2, 3.9) with an offset of (0, 0.5, 0) gives (10.5, 63.7, 3.9), which is
     * block (10, 63, 3). The first candidate that passes is returned, with UP as the fallback
     * direction and the first perpendicular face as the fallback alignment.
     */
    private Optional<DiscoveredCompanionCandidate> discoverCompanionCandidate(ServerLevel serverLevel, @Nullable BodyId preferredBody) {
        BodyId selfBody = physicsBodyOrGroundId();
        Vector3d worldConnect = selfJointAnchorWorld();
        Vector3d worldAxis = selfMotorAxisWorld();
        Vector3d worldAlignment = selfAlignmentAxisWorld();
        Set<BodyId> intersectingBodies = SynaxisPhysics.spatialQueries()
                .bodiesIntersecting(serverLevel, centeredQueryBounds(worldConnect, CONNECT_QUERY_SIZE));

        // Insertion order puts the preferred body first, and the set drops it from the
        // intersecting bodies if it also appears there.
        LinkedHashSet<BodyId> orderedCandidates = new LinkedHashSet<>();
        if (preferredBody != null && !preferredBody.equals(selfBody)) {
            orderedCandidates.add(preferredBody);
        }
        orderedCandidates.addAll(intersectingBodies);
        // This block's own body, or the ground, is never a candidate, even when it overlaps the
        // query box.
        orderedCandidates.remove(selfBody);

        for (BodyId candidateBody : orderedCandidates) {
            Optional<Vector3d> candidateModelAnchor = SynaxisPhysics.spatialQueries()
                    .worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
            if (candidateModelAnchor.isEmpty()) {
                continue;
            }

            Vector3d targetBlockPoint = candidateModelAnchor.get().sub(companionOffset(), new Vector3d());
            BlockPos localBlock = BlockPos.containing(targetBlockPoint.x(), targetBlockPoint.y(), targetBlockPoint.z());
            if (serverLevel.getBlockState(localBlock).isAir()) {
                continue;
            }

            // Defaults to UP when the axis cannot be mapped into the candidate's space.
            Direction candidateDirection = resolveCandidateDirection(serverLevel, candidateBody, worldConnect, worldAxis).orElse(Direction.UP);
            Direction candidateAlignmentDirection = resolveCandidateAlignmentDirection(serverLevel, candidateBody, worldConnect, worldAlignment, candidateDirection)
                    .orElseGet(() -> defaultAlignmentDirection(candidateDirection));
            return Optional.of(new DiscoveredCompanionCandidate(
                    new ConnectionIntent(localBlock, candidateDirection, candidateAlignmentDirection),
                    candidateBody
            ));
        }

        return Optional.empty();
    }

    /**
     * Goes through the overriding setter so the proxy is refreshed, then caches the binding so the
     * next resolveCompanionBinding can reuse it without resolving again.
     */
    private void applyResolvedCandidate(DiscoveredCompanionCandidate candidate) {
        setConnectionIntent(
                candidate.intent().target(),
                candidate.intent().companionDirection(),
                candidate.intent().companionAlignmentDirection(),
                candidate.companionBody()
        );
        companionBinding = new ResolvedCompanionBinding(candidate.intent(), candidate.companionBody());
    }

    /**
     * Valid only while a level exists, the runtime still returns a non-empty view for the body,
     * and the intent still resolves to that same body.
     */
    private boolean bindingStillValid(ResolvedCompanionBinding binding) {
        if (level == null) {
            return false;
        }

        if (SynaxisPhysics.runtime().read(binding.companionBody()).orElse(PhysicsBodyView.EMPTY).isEmpty()) {
            return false;
        }

        return resolveCompanionBodyId(binding.intent())
                .filter(binding.companionBody()::equals)
                .isPresent();
    }

    /**
     * Maps the anchor and a point 0.25 along the world axis into the candidate's model space, then
     * snaps their difference to the nearest axis-aligned face. For example, (0.02, 0.24, -0.01)
     * becomes UP. The result is empty for a zero axis or a failed transform.
     */
    private Optional<Direction> resolveCandidateDirection(ServerLevel serverLevel, BodyId candidateBody, Vector3dc worldConnect, Vector3dc worldAxis) {
        Vector3d axis = new Vector3d(worldAxis);
        if (axis.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        Vector3d worldTip = new Vector3d(worldConnect).add(axis.normalize(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> modelBase = SynaxisPhysics.spatialQueries().worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
        Optional<Vector3d> modelTip = SynaxisPhysics.spatialQueries().worldToModel(serverLevel, candidateBody, worldTip, new Vector3d());
        if (modelBase.isEmpty() || modelTip.isEmpty()) {
            return Optional.empty();
        }

        Vector3d localAxis = modelTip.get().sub(modelBase.get(), new Vector3d());
        if (localAxis.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        return Optional.of(Direction.getNearest(localAxis.x(), localAxis.y(), localAxis.z()));
    }

    /**
     * Only the four faces off the primary direction's axis are tried; with primary UP, those are
     * north, south, west and east. The face whose world image has the largest dot product with the
     * desired alignment wins. Starting at -MAX_VALUE lets any finite dot win, and the result is
     * empty only if every transform fails.
     */
    private Optional<Direction> resolveCandidateAlignmentDirection(
            ServerLevel serverLevel,
            BodyId candidateBody,
            Vector3dc worldConnect,
            Vector3dc worldAlignment,
            Direction candidateDirection
    ) {
        Vector3d desired = new Vector3d(worldAlignment);
        if (desired.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        desired.normalize();

        Optional<Vector3d> modelBase = SynaxisPhysics.spatialQueries().worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
        if (modelBase.isEmpty()) {
            return Optional.empty();
        }

        // Stays null until some face transforms successfully.
        Direction best = null;
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() == candidateDirection.getAxis()) {
                continue;
            }
            Optional<Vector3d> worldDirection = localDirectionToWorld(serverLevel, candidateBody, modelBase.get(), direction);
            if (worldDirection.isEmpty()) {
                continue;
            }
            double dot = worldDirection.get().dot(desired);
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Moves a unit face vector scaled to 0.25 from modelBase, transforms both ends, and normalizes
     * the world difference. The result is empty if either transform fails or the ends coincide.
     */
    private Optional<Vector3d> localDirectionToWorld(ServerLevel serverLevel, BodyId body, Vector3dc modelBase, Direction direction) {
        Vector3d localDirection = directionVector(direction);
        Vector3d modelTip = new Vector3d(modelBase).add(localDirection.mul(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> worldBase = SynaxisPhysics.spatialQueries().modelToWorld(serverLevel, body, modelBase, new Vector3d());
        Optional<Vector3d> worldTip = SynaxisPhysics.spatialQueries().modelToWorld(serverLevel, body, modelTip, new Vector3d());
        if (worldBase.isEmpty() || worldTip.isEmpty()) {
            return Optional.empty();
        }

        Vector3d worldDirection = worldTip.get().sub(worldBase.get(), new Vector3d());
        if (worldDirection.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        return Optional.of(worldDirection.normalize());
    }

    /**
     * Uses the same two-point transform as selfMotorAxisWorld, applied to leftLocal(), with world
     * +X as the result for a zero vector. Failed or degenerate transforms return leftLocal()
     * unnormalized.
     */
    private Vector3d selfAlignmentAxisWorld() {
        if (level == null) {
            return new Vector3d(leftLocal());
        }

        Vector3d localAxis = new Vector3d(leftLocal());
        if (localAxis.lengthSquared() < 1.0e-12) {
            return new Vector3d(1.0, 0.0, 0.0);
        }

        Vector3d modelBase = selfJointAnchorModel();
        Vector3d modelTip = new Vector3d(modelBase).add(localAxis.normalize(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> worldBase = SynaxisPhysics.spatialQueries()
                .modelToWorld(level, physicsBodyOrGroundId(), modelBase, new Vector3d());
        Optional<Vector3d> worldTip = SynaxisPhysics.spatialQueries()
                .modelToWorld(level, physicsBodyOrGroundId(), modelTip, new Vector3d());
        if (worldBase.isEmpty() || worldTip.isEmpty()) {
            return new Vector3d(leftLocal());
        }

        Vector3d worldAxis = worldTip.get().sub(worldBase.get(), new Vector3d());
        if (worldAxis.lengthSquared() < 1.0e-12) {
            return new Vector3d(leftLocal());
        }
        return worldAxis.normalize();
    }

    /**
     * Returns the first face, in Direction.values() order, that lies off the primary's axis. In
     * that order, UP gives NORTH and any horizontal face gives DOWN. A null primary is treated as
     * UP.
     */
    protected static Direction defaultAlignmentDirection(Direction primary) {
        Direction sanitizedPrimary = primary == null ? Direction.UP : primary;
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() != sanitizedPrimary.getAxis()) {
                return direction;
            }
        }
        return Direction.UP;
    }

    /**
     * Returns a new vector on each call, because localDirectionToWorld scales it in place.
     */
    private static Vector3d directionVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(0.0, -1.0, 0.0);
            case UP -> new Vector3d(0.0, 1.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    /**
     * Looks up the registered field, so the command path applies the same validator as the schema.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    /**
     * Takes a boxed Double so it fits the schema validator; null fails.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    // Calls the base setter directly so the redirect session is not refreshed while a redirect is applied.
    private void applyRedirectedConnectionIntent(
            BlockPos target,
            Direction companionDirection,
            Direction companionAlignmentDirection,
            UUID expectedUuid
    ) {
        // The UUID overload stores the body UUID taken from the redirect delta, which later checks
        // compare against.
        super.setConnectionIntent(target, companionDirection, companionAlignmentDirection, expectedUuid);
    }

    /**
     * For example, a center of (1,2,3) with size 0.01 gives a box from (0.995,1.995,2.995) to
     * (1.005,2.005,3.005).
     */
    private static AABB centeredQueryBounds(Vector3dc center, double size) {
        double half = size * 0.5;
        return new AABB(
                center.x() - half,
                center.y() - half,
                center.z() - half,
                center.x() + half,
                center.y() + half,
                center.z() + half
        );
    }

    /**
     * Caches which body an intent resolved to; matches uses record equality on the whole intent.
     */
    protected record ResolvedCompanionBinding(ConnectionIntent intent, BodyId companionBody) {
        private boolean matches(ConnectionIntent otherIntent) {
            return this.intent.equals(otherIntent);
        }
    }

    private record DiscoveredCompanionCandidate(ConnectionIntent intent, BodyId companionBody) {
    }

    /**
     * The bound* fields record what the session is currently bound to, so refresh rebinds a slot
     * only when its position changes. The stored directions are the fallback for a redirect that
     * arrives without a current intent.
     */
    private final class CompanionRedirectProxy {
        /**
         * NOOP stands in for "no session"; refresh opens a real one whenever the current session
         * is not active.
         */
        private OwnerTrackSession session = OwnerTrackSession.NOOP;
        private @Nullable WorldBlockPos boundOwner;
        private @Nullable BlockPos boundCompanionTarget;
        private Direction boundCompanionDirection = Direction.UP;
        private Direction boundCompanionAlignmentDirection = Direction.UP;

        /**
         * Closes on a non-server level, when there is no intent, or when there is no expected
         * UUID. The first active refresh opens a session and binds both slots to follow remaps.
         * Later refreshes rebind only the slots whose positions changed.
         */
        private void refresh() {
            if (!(AbstractCompanionJointedBlockEntity.this.level instanceof ServerLevel)) {
                close();
                return;
            }
            Optional<ConnectionIntent> intentOptional = AbstractCompanionJointedBlockEntity.this.connectionIntent();
            if (intentOptional.isEmpty() || AbstractCompanionJointedBlockEntity.this.expectedCompanionUuid().isEmpty()) {
                close();
                return;
            }

            ConnectionIntent intent = intentOptional.get();
            WorldBlockPos owner = AbstractCompanionJointedBlockEntity.this.ownerPos();
            BlockPos companionTarget = intent.target().immutable();
            // The companion is tracked in the owner's dimension.
            WorldBlockPos companionPos = new WorldBlockPos(owner.dimension(), companionTarget);

            if (!session.active()) {
                session = SynaxisPhysics.trackRedirects().open(owner, this::onRedirect);
                session.bind(TrackSlot.SELF, owner, TrackPolicy.FOLLOW_REMAP);
                session.bind(TrackSlot.COMPANION, companionPos, TrackPolicy.FOLLOW_REMAP);
                boundOwner = owner;
                boundCompanionTarget = companionTarget;
                boundCompanionDirection = intent.companionDirection();
                boundCompanionAlignmentDirection = intent.companionAlignmentDirection();
                return;
            }

            if (!Objects.equals(boundOwner, owner)) {
                session.bind(TrackSlot.SELF, owner, TrackPolicy.FOLLOW_REMAP);
                boundOwner = owner;
            }
            if (!Objects.equals(boundCompanionTarget, companionTarget)) {
                session.bind(TrackSlot.COMPANION, companionPos, TrackPolicy.FOLLOW_REMAP);
                boundCompanionTarget = companionTarget;
            }
            // The directions are always refreshed, because the session tracks positions only and
            // never needs rebinding for them.
            boundCompanionDirection = intent.companionDirection();
            boundCompanionAlignmentDirection = intent.companionAlignmentDirection();
        }

        /**
         * Resets every bound field, so the next refresh opens and binds from scratch.
         */
        private void close() {
            if (session.active()) {
                session.close();
            }
            session = OwnerTrackSession.NOOP;
            boundOwner = null;
            boundCompanionTarget = null;
            boundCompanionDirection = Direction.UP;
            boundCompanionAlignmentDirection = Direction.UP;
        }

        /**
         * Before a redirect, the runtime connection is released. After it, the intent is moved.
         * Once positions are stable, the subclass reconciles and the session is rebound to the
         * remapped positions. Any other phase is ignored.
         */
        private void onRedirect(OwnerRedirectContext context) {
            if (context == null) {
                return;
            }
            RedirectPhase phase = context.phase();
            if (phase == RedirectPhase.BEFORE_REDIRECT) {
                AbstractCompanionJointedBlockEntity.this.releaseCompanionRedirectRuntime();
                return;
            }
            if (phase == RedirectPhase.AFTER_REDIRECT) {
                applyRedirect(context);
                return;
            }
            if (phase == RedirectPhase.AFTER_STABLE) {
                AbstractCompanionJointedBlockEntity.this.reconcileCompanionRedirectRuntime();
                refresh();
            }
        }

        /**
         * Recording the new owner keeps the next refresh from rebinding the SELF slot; only a
         * companion delta changes the intent.
         */
        private void applyRedirect(OwnerRedirectContext context) {
            boundOwner = context.ownerAfter();
            context.delta(TrackSlot.COMPANION).ifPresent(this::applyCompanionRedirect);
        }

        /**
         * With no expected UUID, nothing happens. If the position is unchanged, the link is
         * dropped only when the body there is now a different one. If the position moved and the
         * old body was foreign, the link is dropped. A new body is adopted only when the old body
         * matched; for example, a move from expected A to B makes B the expected body. A body that
         * appears with no previous body and a foreign UUID drops the link.
         */
        private void applyCompanionRedirect(TrackDelta delta) {
            Optional<UUID> expectedUuid = AbstractCompanionJointedBlockEntity.this.expectedCompanionUuid();
            if (expectedUuid.isEmpty()) {
                return;
            }
            if (!delta.posChanged()) {
                if (delta.afterBody().isPresent() && !delta.afterBody().get().id().equals(expectedUuid.get())) {
                    AbstractCompanionJointedBlockEntity.this.clearMotorConnection(true);
                }
                return;
            }

            UUID expected = expectedUuid.get();
            if (delta.beforeBody().isPresent() && !delta.beforeBody().get().id().equals(expected)) {
                AbstractCompanionJointedBlockEntity.this.clearMotorConnection(true);
                return;
            }

            UUID nextExpected = expected;
            if (delta.afterBody().isPresent()) {
                UUID afterUuid = delta.afterBody().get().id();
                if (delta.beforeBody().isEmpty() && !afterUuid.equals(expected)) {
                    AbstractCompanionJointedBlockEntity.this.clearMotorConnection(true);
                    return;
                }
                nextExpected = afterUuid;
            }

            BlockPos nextTarget = delta.afterPos().pos().immutable();
            // Directions come from the current intent when one exists, otherwise from the values
            // last bound.
            Direction direction = AbstractCompanionJointedBlockEntity.this.connectionIntent()
                    .map(ConnectionIntent::companionDirection)
                    .orElse(boundCompanionDirection);
            Direction alignmentDirection = AbstractCompanionJointedBlockEntity.this.connectionIntent()
                    .map(ConnectionIntent::companionAlignmentDirection)
                    .orElse(boundCompanionAlignmentDirection);
            // Updating the bound target first means the AFTER_STABLE refresh finds it equal to the
            // intent's target and leaves the companion slot unbound again.
            boundCompanionTarget = nextTarget;
            boundCompanionDirection = direction;
            boundCompanionAlignmentDirection = alignmentDirection;
            AbstractCompanionJointedBlockEntity.this.applyRedirectedConnectionIntent(nextTarget, direction, alignmentDirection, nextExpected);
        }
    }
}
