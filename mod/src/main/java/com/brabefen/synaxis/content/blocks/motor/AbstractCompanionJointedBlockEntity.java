/*
 * Finds, binds and keeps tracking a companion physics body for a jointed block entity.
 * assembleCompanion first tries to turn the block in front into a body. It then searches the
 * bodies that touch a tiny cube at the world joint anchor. For each candidate it maps the anchor
 * into that body's model space to choose a target block, a facing and an alignment facing, and
 * stores the result as the connection intent plus a cached binding. Six UI-synced offset doubles
 * are edited through commands. An inner redirect listener holds a SELF/COMPANION tracking session
 * while an intent and an expected UUID exist. It is refreshed every server tick and on every
 * intent change, and it rewrites the intent when the tracked companion is remapped.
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
import com.brabefen.synaxis.foundation.physics.redirect.PhysicsRedirectListener;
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
     * Edge length of the cube, centered on the world joint anchor, used to find bodies that touch
     * the joint; 0.01 gives a half-extent of 0.005 on each axis in centeredQueryBounds.
     */
    protected static final double CONNECT_QUERY_SIZE = 0.01;
    /**
     * Length of the probe segment used to carry a direction between model and world space: two
     * points 0.25 apart are transformed and subtracted, so the body's translation cancels and only
     * its rotation affects the result.
     */
    protected static final double DIRECTION_SAMPLE_DISTANCE = 0.25;

    /**
     * Self offsets, default 0.0; they are stored, synced to the UI and handed to subclasses
     * through selfOffset().
     */
    public static final StateKey<Double> SELF_OFFSET_X = StateKey.doubleKey(Synaxis.id("dynamic_motor/self_offset_x"), 0.0);
    public static final StateKey<Double> SELF_OFFSET_Y = StateKey.doubleKey(Synaxis.id("dynamic_motor/self_offset_y"), 0.0);
    public static final StateKey<Double> SELF_OFFSET_Z = StateKey.doubleKey(Synaxis.id("dynamic_motor/self_offset_z"), 0.0);
    /**
     * Companion offsets, default 0.0; discoverCompanionCandidate subtracts them from the anchor,
     * in the candidate's model space, before it picks the target block.
     */
    public static final StateKey<Double> COMPANION_OFFSET_X = StateKey.doubleKey(Synaxis.id("dynamic_motor/companion_offset_x"), 0.0);
    public static final StateKey<Double> COMPANION_OFFSET_Y = StateKey.doubleKey(Synaxis.id("dynamic_motor/companion_offset_y"), 0.0);
    public static final StateKey<Double> COMPANION_OFFSET_Z = StateKey.doubleKey(Synaxis.id("dynamic_motor/companion_offset_z"), 0.0);

    /**
     * Setter commands tied to their state keys through fromState; their handlers are registered in
     * defineCompanionMotorBaseCommands.
     */
    public static final CommandKey<Double> SET_SELF_OFFSET_X = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_x"),
            SELF_OFFSET_X
    );
    public static final CommandKey<Double> SET_SELF_OFFSET_Y = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_y"),
            SELF_OFFSET_Y
    );
    public static final CommandKey<Double> SET_SELF_OFFSET_Z = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_self_offset_z"),
            SELF_OFFSET_Z
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_X = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_x"),
            COMPANION_OFFSET_X
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_Y = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_y"),
            COMPANION_OFFSET_Y
    );
    public static final CommandKey<Double> SET_COMPANION_OFFSET_Z = CommandKey.fromState(
            Synaxis.id("dynamic_motor/set_companion_offset_z"),
            COMPANION_OFFSET_Z
    );
    /**
     * Payload-free action commands; their handlers call assembleCompanion and disconnectMotor.
     */
    public static final CommandKey<Unit> ASSEMBLE_COMPANION =
            CommandKey.of(Synaxis.id("dynamic_motor/assemble_companion"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> DISCONNECT_COMPANION =
            CommandKey.of(Synaxis.id("dynamic_motor/disconnect_companion"), SynaxisCodecs.UNIT);

    /**
     * Backing fields, written only through the apply* methods, which keep the previous value when
     * given a non-finite input.
     */
    private double selfOffsetX;
    private double selfOffsetY;
    private double selfOffsetZ;
    private double companionOffsetX;
    private double companionOffsetY;
    private double companionOffsetZ;

    /**
     * Last resolved intent and body. It is set by applyResolvedCandidate and
     * resolveCompanionBinding, and dropped on every failed resolve and on invalidate, remove and
     * destroy.
     */
    @Nullable
    private ResolvedCompanionBinding companionBinding;
    /**
     * One tracking listener per block entity; its session opens lazily on the first refresh that
     * sees an intent.
     */
    private final CompanionRedirectProxy redirectProxy = new CompanionRedirectProxy();

    protected AbstractCompanionJointedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Each offset is persistent, editable, UI-synced and validated as finite. The binding writes
     * through apply* rather than set*, so schema-driven writes skip the 1e-6 change threshold and
     * do not call markStateDirty themselves.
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
     * Each setter handler checks editability, then runs the schema validator declared for the key,
     * then calls set*. A non-finite value therefore meets isFinite before set* would quietly keep
     * the old value.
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
        // The Unit payload is ignored; both actions act on the current block entity state.
        commands.register(ASSEMBLE_COMPANION, (context, unused) -> assembleCompanion());
        commands.register(DISCONNECT_COMPANION, (context, unused) -> disconnectMotor());
    }

    /**
     * Builds a geometry page with two groups of three numeric fields, shown to three decimals,
     * each wired to its setter command.
     */
    protected final void addCompanionMotorGeometryUi(UiSchema.Builder ui) {
        ui.page("geometry", SynaxisUiText.text("dynamic_motor.page.geometry"))
                .group("self_offset", SynaxisUiText.text("dynamic_motor.group.self_offset"))
                .number(SELF_OFFSET_X).id("self_offset_x").label(SynaxisUiText.text("dynamic_motor.field.self_x"))
                .labelTooltipKey("dynamic_motor.field.self_offset_x.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.self_offset_x.value_tooltip").format("%.3f").command(SET_SELF_OFFSET_X)
                .number(SELF_OFFSET_Y).id("self_offset_y").label(SynaxisUiText.text("dynamic_motor.field.self_y"))
                .labelTooltipKey("dynamic_motor.field.self_offset_y.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.self_offset_y.value_tooltip").format("%.3f").command(SET_SELF_OFFSET_Y)
                .number(SELF_OFFSET_Z).id("self_offset_z").label(SynaxisUiText.text("dynamic_motor.field.self_z"))
                .labelTooltipKey("dynamic_motor.field.self_offset_z.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.self_offset_z.value_tooltip").format("%.3f").command(SET_SELF_OFFSET_Z)
                .group("companion_offset", SynaxisUiText.text("dynamic_motor.group.companion_offset"))
                .number(COMPANION_OFFSET_X).id("companion_offset_x").label(SynaxisUiText.text("dynamic_motor.field.companion_x"))
                .labelTooltipKey("dynamic_motor.field.companion_offset_x.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.companion_offset_x.value_tooltip").format("%.3f").command(SET_COMPANION_OFFSET_X)
                .number(COMPANION_OFFSET_Y).id("companion_offset_y").label(SynaxisUiText.text("dynamic_motor.field.companion_y"))
                .labelTooltipKey("dynamic_motor.field.companion_offset_y.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.companion_offset_y.value_tooltip").format("%.3f").command(SET_COMPANION_OFFSET_Y)
                .number(COMPANION_OFFSET_Z).id("companion_offset_z").label(SynaxisUiText.text("dynamic_motor.field.companion_z"))
                .labelTooltipKey("dynamic_motor.field.companion_offset_z.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.companion_offset_z.value_tooltip").format("%.3f").command(SET_COMPANION_OFFSET_Z);
    }

    /**
     * Adds an actions group with two buttons that send ASSEMBLE_COMPANION and
     * DISCONNECT_COMPANION.
     */
    protected final void addCompanionMotorActionUi(UiSchema.Builder ui) {
        ui.group("actions", SynaxisUiText.text("common.group.actions"))
                .action("assemble_companion")
                .label(SynaxisUiText.text("dynamic_motor.action.assemble_connect"))
                .labelTooltipKey("dynamic_motor.action.assemble_companion.label_tooltip")
                .valueTooltipKey("dynamic_motor.action.assemble_companion.value_tooltip")
                .command(ASSEMBLE_COMPANION)
                .action("disconnect_companion")
                .label(SynaxisUiText.text("dynamic_motor.action.disconnect"))
                .labelTooltipKey("dynamic_motor.action.disconnect_companion.label_tooltip")
                .valueTooltipKey("dynamic_motor.action.disconnect_companion.value_tooltip")
                .command(DISCONNECT_COMPANION);
    }

    /**
     * Side on which the front block lies. It defaults to getDirection(), and selfAnchorBlockPos
     * and the assembly step both follow it.
     */
    protected Direction assemblyDirection() {
        return getDirection();
    }

    /**
     * Joint anchor in this block's model space; selfJointAnchorWorld and the axis probes start
     * from this point.
     */
    protected abstract Vector3d selfJointAnchorModel();

    /**
     * Motor axis in model space. A zero-length axis becomes world UP in selfMotorAxisWorld when a
     * level is present.
     */
    protected abstract Vector3d selfMotorAxisLocal();

    /**
     * Drops the motor connection; disconnectMotor and the redirect mismatch paths pass true, the
     * default BEFORE_REDIRECT release passes false.
     */
    protected abstract void clearMotorConnection(boolean clearIntent);

    /**
     * The proxy is refreshed before the subclass tick, so the tracking session already reflects
     * the current intent when subclass logic runs.
     */
    @Override
    protected final void serverTick() {
        redirectProxy.refresh();
        companionServerTick();
    }

    /**
     * Per-tick hook for subclasses; runs after the redirect proxy refresh.
     */
    protected void companionServerTick() {
    }

    /**
     * Called in the BEFORE_REDIRECT phase; the default passes false, unlike disconnectMotor, so
     * AFTER_REDIRECT can still rewrite the intent.
     */
    protected void releaseCompanionRedirectRuntime() {
        clearMotorConnection(false);
    }

    /**
     * Called in the AFTER_STABLE phase, just before the proxy refreshes against the updated
     * intent.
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
     * Sanitizes the input, ignores changes below 1e-6, then applies and marks the key dirty.
     * Example: current 0.5 and request 0.5000004 differ by 4e-7, so nothing happens; a NaN
     * sanitizes to the current value, differs by 0 and is ignored too.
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
     * Runs on the server only. If the front block is solid, it is first assembled into a body, and
     * discovery runs with that body preferred. If assembly or that discovery yields nothing, plain
     * discovery runs as a fallback. An air front block goes straight to discovery. When no
     * candidate is found, the existing intent is left as it was.
     */
    public final void assembleCompanion() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockPos frontBlock = selfAnchorBlockPos();
        if (!serverLevel.getBlockState(frontBlock).isAir()) {
            assembleFrontCompanion(serverLevel)
                    .or(() -> discoverCompanionCandidate(serverLevel, null))
                    .ifPresent(this::applyResolvedCandidate);
            return;
        }
        discoverCompanionCandidate(serverLevel, null).ifPresent(this::applyResolvedCandidate);
    }

    /**
     * Passes true, so the stored intent is cleared along with the connection.
     */
    public final void disconnectMotor() {
        clearMotorConnection(true);
    }

    /**
     * Each overload forwards to super and then refreshes the proxy, so the tracking session
     * follows a new target at once instead of on the next tick.
     */
    @Override
    public void setConnectionIntent(BlockPos target, Direction companionAlignmentDirection, Direction companionDirection) {
        super.setConnectionIntent(target, companionAlignmentDirection, companionDirection);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(
            BlockPos target,
            Direction companionAlignmentDirection,
            Direction companionDirection,
            BodyId expectedBody
    ) {
        super.setConnectionIntent(target, companionAlignmentDirection, companionDirection, expectedBody);
        redirectProxy.refresh();
    }

    @Override
    public void setConnectionIntent(
            BlockPos target,
            Direction companionAlignmentDirection,
            Direction companionDirection,
            UUID expectedUuid
    ) {
        super.setConnectionIntent(target, companionAlignmentDirection, companionDirection, expectedUuid);
        redirectProxy.refresh();
    }

    /**
     * Clearing the intent also closes the tracking session, because the proxy needs an intent to
     * keep one open.
     */
    @Override
    public void clearConnectionIntent() {
        super.clearConnectionIntent();
        redirectProxy.close();
    }

    /**
     * The block one step along assemblyDirection; it is the only block assembleFrontCompanion ever
     * asks to assemble.
     */
    protected final BlockPos selfAnchorBlockPos() {
        return getBlockPos().relative(assemblyDirection());
    }

    /**
     * Without a level, only the cache is dropped. Without an expected UUID, the intent is also
     * cleared, which closes the tracking session. A cached binding is reused only if its intent is
     * equal, its body carries the expected UUID, and bindingStillValid re-resolves the same body.
     * Otherwise the body is resolved afresh, and a UUID mismatch clears the intent as well.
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
        // Even on a hit, bindingStillValid resolves the body again; the cache saves only
        // rebuilding the binding record.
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
        // The intent now points at a block owned by a different body than the one recorded, so the
        // whole connection is abandoned rather than rebound.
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
     * Maps the model anchor through this block's body, or ground when it has none. Without a
     * level, or when the transform yields nothing, the model coordinates are returned unchanged.
     */
    protected final Vector3d selfJointAnchorWorld() {
        if (level == null) {
            return selfJointAnchorModel();
        }
        return SynaxisPhysics.spatialQueries().modelToWorld(level, physicsBodyOrGroundId(), selfJointAnchorModel(), new Vector3d())
                .orElseGet(this::selfJointAnchorModel);
    }

    /**
     * Transforms the anchor and the anchor plus 0.25 along the unit axis, then normalizes their
     * difference. Example: if the body maps model +Z to world +X, local axis (0,0,2) gives tip
     * offset (0,0,0.25), world difference (0.25,0,0), result (1,0,0). A failed transform or a
     * collapsed difference returns a copy of the local axis without normalizing it.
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
        // JOML's normalize(length) rescales the vector in place, which is why localAxis is a copy.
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
     * invalidate, remove and destroy all close the session and drop the cache before delegating,
     * so no listener stays registered for a block entity that is going away.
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
     * Shared by the schema binding and set*; a non-finite value keeps the old field.
     */
    protected void applySelfOffsetX(double value) {
        this.selfOffsetX = sanitizeFinite(value, selfOffsetX);
    }

    protected void applySelfOffsetY(double value) {
        this.selfOffsetY = sanitizeFinite(value, selfOffsetY);
    }

    protected void applySelfOffsetZ(double value) {
        this.selfOffsetZ = sanitizeFinite(value, selfOffsetZ);
    }

    protected void applyCompanionOffsetX(double value) {
        this.companionOffsetX = sanitizeFinite(value, companionOffsetX);
    }

    protected void applyCompanionOffsetY(double value) {
        this.companionOffsetY = sanitizeFinite(value, companionOffsetY);
    }

    protected void applyCompanionOffsetZ(double value) {
        this.companionOffsetZ = sanitizeFinite(value, companionOffsetZ);
    }

    /**
     * NaN and both infinities yield the fallback; every finite value passes through unchanged.
     */
    protected static double sanitizeFinite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Repeats the air check so the method stands alone. It asks for a single-block assembly of
     * {frontBlock}, then runs discovery with the new body preferred, and returns empty if assembly
     * produces nothing.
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
     * Gathers the bodies that touch the 0.01 cube at the world anchor. The preferred body goes
     * first, because LinkedHashSet keeps insertion order and a later duplicate does not move it.
     * This block's own body is then removed. For each candidate, the anchor is mapped into its
     * model space, the companion offset is subtracted and the result is floored to a block. The
     * first non-air block wins.
     */
    private Optional<DiscoveredCompanionCandidate> discoverCompanionCandidate(
            ServerLevel serverLevel,
            @Nullable BodyId preferredBody
    ) {
        BodyId selfBody = physicsBodyOrGroundId();
        Vector3d worldConnect = selfJointAnchorWorld();
        Vector3d worldAxis = selfMotorAxisWorld();
        Vector3d worldAlignment = selfAlignmentAxisWorld();
        Set<BodyId> intersectingBodies = SynaxisPhysics.spatialQueries()
                .bodiesIntersecting(serverLevel, centeredQueryBounds(worldConnect, CONNECT_QUERY_SIZE));

        LinkedHashSet<BodyId> orderedCandidates = new LinkedHashSet<>();
        if (preferredBody != null && !preferredBody.equals(selfBody)) {
            orderedCandidates.add(preferredBody);
        }
        orderedCandidates.addAll(intersectingBodies);
        // The intersection usually includes this block's own body, so it is removed even though
        // the preferred body was already checked against it.
        orderedCandidates.remove(selfBody);

        for (BodyId candidateBody : orderedCandidates) {
            Optional<Vector3d> candidateModelAnchor = SynaxisPhysics.spatialQueries()
                    .worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
            if (candidateModelAnchor.isEmpty()) {
                continue;
            }
            // Example: model anchor (3.5,1.0,2.5) minus companion offset (0,0.5,0) gives
            // (3.5,0.5,2.5), which BlockPos.containing floors to (3,0,2).
            Vector3d targetBlockPoint = candidateModelAnchor.get().sub(companionOffset(), new Vector3d());
            BlockPos localBlock = BlockPos.containing(targetBlockPoint.x, targetBlockPoint.y, targetBlockPoint.z);
            if (serverLevel.getBlockState(localBlock).isAir()) {
                continue;
            }
            // Falls back to UP when the axis cannot be carried into the candidate's model space,
            // and to the first face on another axis when no alignment face can be scored.
            Direction candidateDirection = resolveCandidateDirection(serverLevel, candidateBody, worldConnect, worldAxis)
                    .orElse(Direction.UP);
            Direction candidateAlignmentDirection = resolveCandidateAlignmentDirection(
                    serverLevel,
                    candidateBody,
                    worldConnect,
                    worldAlignment,
                    candidateDirection
            ).orElseGet(() -> defaultAlignmentDirection(candidateDirection));
            return Optional.of(new DiscoveredCompanionCandidate(
                    new ConnectionIntent(localBlock, candidateDirection, candidateAlignmentDirection),
                    candidateBody
            ));
        }
        return Optional.empty();
    }

    /**
     * Sets the intent through the BodyId overload, which refreshes the proxy, then seeds the cache
     * directly so the next resolve with this intent can reuse it. Note that the setter takes the
     * alignment face before the primary face.
     */
    private void applyResolvedCandidate(DiscoveredCompanionCandidate candidate) {
        setConnectionIntent(
                candidate.intent().target(),
                candidate.intent().companionAlignmentDirection(),
                candidate.intent().companionDirection(),
                candidate.companionBody()
        );
        companionBinding = new ResolvedCompanionBinding(candidate.intent(), candidate.companionBody());
    }

    /**
     * False without a level, or when the runtime holds no non-empty view of the body. Otherwise
     * the intent must still resolve to exactly this body.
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
     * Inverse of selfMotorAxisWorld: a 0.25 world segment along the axis is mapped into the
     * candidate's model space and snapped to the nearest face. Example: a model difference of
     * (0.02,-0.24,0.05) snaps to DOWN.
     */
    private Optional<Direction> resolveCandidateDirection(
            ServerLevel serverLevel,
            BodyId candidateBody,
            Vector3dc worldConnect,
            Vector3dc worldAxis
    ) {
        Vector3d axis = new Vector3d(worldAxis);
        if (axis.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        Vector3d worldTip = new Vector3d(worldConnect).add(axis.normalize(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> modelBase = SynaxisPhysics.spatialQueries()
                .worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
        Optional<Vector3d> modelTip = SynaxisPhysics.spatialQueries()
                .worldToModel(serverLevel, candidateBody, worldTip, new Vector3d());
        if (modelBase.isEmpty() || modelTip.isEmpty()) {
            return Optional.empty();
        }
        Vector3d localAxis = modelTip.get().sub(modelBase.get(), new Vector3d());
        if (localAxis.lengthSquared() < 1.0e-12) {
            return Optional.empty();
        }
        return Optional.of(Direction.getNearest(localAxis.x, localAxis.y, localAxis.z));
    }

    /**
     * Of the four faces perpendicular to candidateDirection's axis, picks the one whose world
     * image points most along the desired alignment. Example: with UP, only NORTH, SOUTH, WEST and
     * EAST are scored. Because the comparison is strict, ties keep the earlier face in
     * Direction.values() order.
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

        Optional<Vector3d> modelBase = SynaxisPhysics.spatialQueries()
                .worldToModel(serverLevel, candidateBody, worldConnect, new Vector3d());
        if (modelBase.isEmpty()) {
            return Optional.empty();
        }

        Direction best = null;
        // Starts below every possible dot product of unit vectors, which lie in [-1,1], so the
        // first scored face always becomes best.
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
     * Maps a 0.25 segment along the face's unit vector from modelBase into world space. The fresh
     * vector from directionVector is scaled in place, and a failed or collapsed transform yields
     * empty.
     */
    private Optional<Vector3d> localDirectionToWorld(ServerLevel serverLevel, BodyId body, Vector3dc modelBase, Direction direction) {
        Vector3d localDirection = directionVector(direction);
        Vector3d modelTip = new Vector3d(modelBase).add(localDirection.mul(DIRECTION_SAMPLE_DISTANCE));
        Optional<Vector3d> worldBase = SynaxisPhysics.spatialQueries()
                .modelToWorld(serverLevel, body, modelBase, new Vector3d());
        Optional<Vector3d> worldTip = SynaxisPhysics.spatialQueries()
                .modelToWorld(serverLevel, body, modelTip, new Vector3d());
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
     * Same two-point transform as selfMotorAxisWorld, applied to leftLocal. A zero-length local
     * axis becomes world +X, and failures return a copy of leftLocal.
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
     * Returns the first face in Direction.values() whose axis differs from the primary's; null
     * counts as UP. With the order DOWN, UP, NORTH, SOUTH, WEST, EAST: UP gives NORTH, NORTH gives
     * DOWN and EAST gives DOWN.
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
     * Unit vector for each face in Minecraft's convention (north is -Z, east is +X); it is fresh
     * on each call so callers may scale it in place.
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
     * Looks up the key's schema entry and runs the validator declared for it in
     * defineCompanionMotorBaseState.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    /**
     * Takes a boxed Double because the schema validator receives one; null counts as invalid.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Calls super directly, bypassing this class's UUID overload, so the proxy is not refreshed
     * from inside its own redirect callback. The parameters take the primary face first, and they
     * are reordered here to match super's alignment-first signature.
     */
    private void applyRedirectedConnectionIntent(
            BlockPos target,
            Direction companionDirection,
            Direction companionAlignmentDirection,
            UUID expectedUuid
    ) {
        super.setConnectionIntent(target, companionAlignmentDirection, companionDirection, expectedUuid);
    }

    /**
     * Axis-aligned cube of side size. Example: center (1,2,3) with size 0.01 spans 0.995 to 1.005
     * in x, 1.995 to 2.005 in y and 2.995 to 3.005 in z.
     */
    private static AABB centeredQueryBounds(Vector3dc center, double size) {
        double half = size * 0.5;
        return new AABB(
                center.x() - half, center.y() - half, center.z() - half,
                center.x() + half, center.y() + half, center.z() + half
        );
    }

    /**
     * A cache entry counts as current only for an intent equal to the stored one.
     */
    protected record ResolvedCompanionBinding(ConnectionIntent intent, BodyId companionBody) {
        private boolean matches(ConnectionIntent otherIntent) {
            return intent.equals(otherIntent);
        }
    }

    /**
     * Discovery result not yet written; applyResolvedCandidate turns it into both the intent and
     * the cache.
     */
    private record DiscoveredCompanionCandidate(ConnectionIntent intent, BodyId companionBody) {
    }

    // Keeps this block and its companion target tracked while physics bodies are remapped.
    private final class CompanionRedirectProxy implements PhysicsRedirectListener {
        /**
         * NOOP while closed; active() tells whether a real session is open.
         */
        private OwnerTrackSession session = OwnerTrackSession.NOOP;
        /**
         * The bound* fields mirror what was last bound into the two slots, so refresh rebinds only
         * the slots whose positions changed. The two faces are kept as fallbacks for redirects
         * that arrive when no intent is present.
         */
        @Nullable
        private WorldBlockPos boundOwner;
        @Nullable
        private BlockPos boundCompanionTarget;
        private Direction boundCompanionDirection = Direction.UP;
        private Direction boundCompanionAlignmentDirection = Direction.UP;

        /**
         * Closes the session when there is no server level, no intent or no expected UUID. The
         * first call with all three opens a session, binds both slots with FOLLOW_REMAP and
         * records them. Later calls rebind only the changed slots, and always copy the faces from
         * the intent.
         */
        private void refresh() {
            if (!(level instanceof ServerLevel)) {
                close();
                return;
            }
            Optional<ConnectionIntent> intentOptional = connectionIntent();
            if (intentOptional.isEmpty() || expectedCompanionUuid().isEmpty()) {
                close();
                return;
            }

            ConnectionIntent intent = intentOptional.get();
            WorldBlockPos owner = ownerPos();
            // An immutable copy is stored, so a mutable BlockPos inside the intent cannot change
            // the bound target afterwards.
            BlockPos companionTarget = intent.target().immutable();
            // The companion is tracked in the owner's dimension.
            WorldBlockPos companionPos = new WorldBlockPos(owner.dimension(), companionTarget);

            if (!session.active()) {
                session = SynaxisPhysics.trackRedirects().open(owner, this);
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
            boundCompanionDirection = intent.companionDirection();
            boundCompanionAlignmentDirection = intent.companionAlignmentDirection();
        }

        /**
         * Can be called repeatedly; it always returns to the NOOP session and the default fields.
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
         * A null context and any other phase are ignored. BEFORE_REDIRECT releases the runtime
         * connection. AFTER_REDIRECT applies the slot deltas. AFTER_STABLE lets the subclass
         * reconcile first, then refreshes so the session is rebound against the rewritten intent.
         */
        @Override
        public void onRedirect(OwnerRedirectContext context) {
            if (context == null) {
                return;
            }
            RedirectPhase phase = context.phase();
            if (phase == RedirectPhase.BEFORE_REDIRECT) {
                releaseCompanionRedirectRuntime();
                return;
            }
            if (phase == RedirectPhase.AFTER_REDIRECT) {
                applyRedirect(context);
                return;
            }
            if (phase == RedirectPhase.AFTER_STABLE) {
                reconcileCompanionRedirectRuntime();
                refresh();
            }
        }

        /**
         * The SELF delta only updates boundOwner, so the next refresh does not rebind SELF when
         * ownerPos already equals the new position.
         */
        private void applyRedirect(OwnerRedirectContext context) {
            context.delta(TrackSlot.SELF).ifPresent(delta -> boundOwner = delta.afterPos());
            context.delta(TrackSlot.COMPANION).ifPresent(this::applyCompanionRedirect);
        }

        /**
         * With no expected UUID, the delta is ignored. If the position did not change, only a
         * different after-body disconnects. If it moved, a different before-body disconnects, and
         * so does an unknown before-body with a different after-body. Otherwise the after-body's
         * UUID becomes the new expectation. Example: expected A, before A, after B gives a
         * retarget with B; before empty and after B disconnects; before A and after empty keeps A.
         */
        private void applyCompanionRedirect(TrackDelta delta) {
            Optional<UUID> expectedUuid = expectedCompanionUuid();
            if (expectedUuid.isEmpty()) {
                return;
            }
            if (!delta.posChanged()) {
                if (delta.afterBody().isPresent() && !delta.afterBody().get().id().equals(expectedUuid.get())) {
                    clearMotorConnection(true);
                }
                return;
            }

            UUID expected = expectedUuid.get();
            if (delta.beforeBody().isPresent() && !delta.beforeBody().get().id().equals(expected)) {
                clearMotorConnection(true);
                return;
            }
            UUID nextExpected = expected;
            if (delta.afterBody().isPresent()) {
                UUID afterUuid = delta.afterBody().get().id();
                if (delta.beforeBody().isEmpty() && !afterUuid.equals(expected)) {
                    clearMotorConnection(true);
                    return;
                }
                nextExpected = afterUuid;
            }

            // Only the block position of the delta is carried into the intent; the dimension stays
            // that of the owner.
            BlockPos nextTarget = delta.afterPos().pos().immutable();
            // Faces come from the current intent, falling back to those recorded at the last
            // refresh when no intent is present.
            Direction direction = connectionIntent()
                    .map(ConnectionIntent::companionDirection)
                    .orElse(boundCompanionDirection);
            Direction alignmentDirection = connectionIntent()
                    .map(ConnectionIntent::companionAlignmentDirection)
                    .orElse(boundCompanionAlignmentDirection);
            // The bound fields are updated before the intent is written, so the next refresh sees
            // an unchanged target and does not rebind the COMPANION slot.
            boundCompanionTarget = nextTarget;
            boundCompanionDirection = direction;
            boundCompanionAlignmentDirection = alignmentDirection;
            applyRedirectedConnectionIntent(nextTarget, direction, alignmentDirection, nextExpected);
        }
    }
}
