/*
 * Stores a connection intent for a physics-body block entity and uses it to find a companion
 * physics body and to manage constraints owned by this block. The intent is a target block
 * position, a companion direction, an alignment direction and an optional expected companion body
 * UUID, kept as persistent state. setConnectionIntent and clearConnectionIntent change the backing
 * fields through the apply* setters and mark only the changed keys dirty. The resolve* methods
 * look up the body at the target and accept it only when its UUID matches the expected one. The
 * constraint helpers key every constraint by this block's world position plus a normalized suffix
 * and delegate to SynaxisPhysics.constraints().
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintUpdateResult;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BlockConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class CompanionPhysicsBlockEntity extends OnPhysicsBodyBlockEntity {

    private static final Codec<Direction> DIRECTION_CODEC = StringRepresentable.fromEnum(Direction::values);
    /**
     * The ground body UUID serves as the "no expected companion" value, and
     * expectedCompanionUuid() treats it as absent.
     */
    private static final UUID EMPTY_EXPECTED_COMPANION_UUID = BodyId.GROUND_UUID;

    /**
     * Each key default (false, BlockPos.ZERO, UP, UP, the ground UUID) matches the field
     * initializer and the value clearConnectionIntent restores.
     */
    public static final StateKey<Boolean> HAS_CONNECTION_INTENT =
            StateKey.bool(Synaxis.id("physics_body/has_connection_intent"), false);
    public static final StateKey<BlockPos> CONNECTION_TARGET =
            StateKey.blockPos(Synaxis.id("physics_body/connection_target"), BlockPos.ZERO);
    public static final StateKey<Direction> COMPANION_DIRECTION =
            StateKey.codec(Synaxis.id("physics_body/companion_direction"), DIRECTION_CODEC, Direction.UP);
    public static final StateKey<Direction> COMPANION_ALIGNMENT_DIRECTION =
            StateKey.codec(Synaxis.id("physics_body/companion_alignment_direction"), DIRECTION_CODEC, Direction.UP);
    public static final StateKey<UUID> EXPECTED_COMPANION_UUID = StateKey.uuid(
            Synaxis.id("physics_body/expected_companion_uuid"),
            EMPTY_EXPECTED_COMPANION_UUID
    );

    /**
     * Backing fields for the keys above, changed only through the apply* setters, which turn null
     * into the same defaults.
     */
    private boolean hasConnectionIntent;
    private BlockPos connectionTargetPosition = BlockPos.ZERO;
    private Direction companionDirection = Direction.UP;
    private Direction companionAlignmentDirection = Direction.UP;
    private UUID expectedCompanionUuid = EMPTY_EXPECTED_COMPANION_UUID;

    protected CompanionPhysicsBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * Final, so subclasses cannot replace these five fields and add their own through
     * defineCompanionState, which runs after them. Each field binds its getter to the matching
     * apply* setter. The expected UUID is the only one without a sync() call.
     */
    @Override
    protected final void defineBodyState(StateSchema.Builder builder) {
        builder.field(HAS_CONNECTION_INTENT).persistent().sync(SyncTarget.UI)
                .bind(this::hasConnectionIntent, this::applyHasConnectionIntent);
        builder.field(CONNECTION_TARGET).persistent().sync(SyncTarget.UI).validate(Objects::nonNull)
                .bind(this::connectionTargetPosition, this::applyConnectionTarget);
        builder.field(COMPANION_DIRECTION).persistent().sync(SyncTarget.UI).validate(Objects::nonNull)
                .bind(this::companionDirection, this::applyCompanionDirection);
        builder.field(COMPANION_ALIGNMENT_DIRECTION).persistent().sync(SyncTarget.UI).validate(Objects::nonNull)
                .bind(this::companionAlignmentDirection, this::applyCompanionAlignmentDirection);
        builder.field(EXPECTED_COMPANION_UUID).persistent().validate(Objects::nonNull)
                .bind(this::expectedCompanionUuidRaw, this::applyExpectedCompanionUuid);
        defineCompanionState(builder);
    }

    /**
     * Final for the same reason as defineBodyState; subclasses contribute commands through
     * defineCompanionCommands.
     */
    @Override
    protected final void defineBodyCommands(CommandRegistry commands) {
        defineCompanionCommands(commands);
    }

    protected void defineCompanionState(StateSchema.Builder builder) {
    }

    protected void defineCompanionCommands(CommandRegistry commands) {
    }

    public boolean hasConnectionIntent() {
        return hasConnectionIntent;
    }

    public BlockPos connectionTargetPosition() {
        return connectionTargetPosition;
    }

    public Direction companionDirection() {
        return companionDirection;
    }

    public Direction companionAlignmentDirection() {
        return companionAlignmentDirection;
    }

    /**
     * Empty when the stored value is the ground sentinel, so callers never see the sentinel
     * itself.
     */
    public Optional<UUID> expectedCompanionUuid() {
        if (!hasExpectedCompanionUuid()) {
            return Optional.empty();
        }
        return Optional.of(expectedCompanionUuid);
    }

    public boolean hasExpectedCompanionUuid() {
        return !EMPTY_EXPECTED_COMPANION_UUID.equals(expectedCompanionUuid);
    }

    /**
     * Builds a new record from the current fields on each call, and is empty whenever the intent
     * flag is false.
     */
    public Optional<ConnectionIntent> connectionIntent() {
        if (!hasConnectionIntent) {
            return Optional.empty();
        }
        return Optional.of(new ConnectionIntent(connectionTargetPosition, companionDirection, companionAlignmentDirection));
    }

    /**
     * Note the argument order: alignment comes before direction, the reverse of ConnectionIntent.
     * This overload stores the sentinel, so resolveCompanionBodyId() stays empty for such an
     * intent.
     */
    public void setConnectionIntent(@Nullable BlockPos target, @Nullable Direction alignmentDirection,
                                    @Nullable Direction direction) {
        setConnectionIntent(target, alignmentDirection, direction, EMPTY_EXPECTED_COMPANION_UUID);
    }

    public void setConnectionIntent(@Nullable BlockPos target, @Nullable Direction alignmentDirection,
                                    @Nullable Direction direction, @Nullable BodyId expectedBody) {
        setConnectionIntent(target, alignmentDirection, direction, expectedBody == null ? null : expectedBody.id());
    }

    /**
     * Every argument is sanitized first (null becomes ZERO, UP or the sentinel), then each field
     * is compared separately. Only the keys that differ are marked dirty, and setChanged runs once
     * if anything changed. A repeated call with equal values marks nothing. The intent flag always
     * ends up true.
     */
    public void setConnectionIntent(@Nullable BlockPos target, @Nullable Direction alignmentDirection,
                                    @Nullable Direction direction, @Nullable UUID expectedUuid) {
        BlockPos sanitizedTarget = sanitizeTarget(target);
        Direction sanitizedDirection = sanitizeDirection(direction);
        Direction sanitizedAlignmentDirection = sanitizeDirection(alignmentDirection);
        UUID sanitizedExpected = sanitizeExpectedCompanionUuid(expectedUuid);
        boolean dirty = false;
        if (!hasConnectionIntent) {
            applyHasConnectionIntent(true);
            markStateDirty(HAS_CONNECTION_INTENT);
            dirty = true;
        }
        if (!connectionTargetPosition.equals(sanitizedTarget)) {
            applyConnectionTarget(sanitizedTarget);
            markStateDirty(CONNECTION_TARGET);
            dirty = true;
        }
        if (companionDirection != sanitizedDirection) {
            applyCompanionDirection(sanitizedDirection);
            markStateDirty(COMPANION_DIRECTION);
            dirty = true;
        }
        if (companionAlignmentDirection != sanitizedAlignmentDirection) {
            applyCompanionAlignmentDirection(sanitizedAlignmentDirection);
            markStateDirty(COMPANION_ALIGNMENT_DIRECTION);
            dirty = true;
        }
        if (!expectedCompanionUuid.equals(sanitizedExpected)) {
            applyExpectedCompanionUuid(sanitizedExpected);
            markStateDirty(EXPECTED_COMPANION_UUID);
            dirty = true;
        }
        if (dirty) {
            setChanged();
        }
    }

    /**
     * Resets all five fields to their key defaults, marking dirty only those that were not already
     * at default, so clearing an empty intent does nothing.
     */
    public void clearConnectionIntent() {
        boolean dirty = false;
        if (hasConnectionIntent) {
            applyHasConnectionIntent(false);
            markStateDirty(HAS_CONNECTION_INTENT);
            dirty = true;
        }
        if (!connectionTargetPosition.equals(BlockPos.ZERO)) {
            applyConnectionTarget(BlockPos.ZERO);
            markStateDirty(CONNECTION_TARGET);
            dirty = true;
        }
        if (companionDirection != Direction.UP) {
            applyCompanionDirection(Direction.UP);
            markStateDirty(COMPANION_DIRECTION);
            dirty = true;
        }
        if (companionAlignmentDirection != Direction.UP) {
            applyCompanionAlignmentDirection(Direction.UP);
            markStateDirty(COMPANION_ALIGNMENT_DIRECTION);
            dirty = true;
        }
        if (!expectedCompanionUuid.equals(EMPTY_EXPECTED_COMPANION_UUID)) {
            applyExpectedCompanionUuid(EMPTY_EXPECTED_COMPANION_UUID);
            markStateDirty(EXPECTED_COMPANION_UUID);
            dirty = true;
        }
        if (dirty) {
            setChanged();
        }
    }

    /**
     * Before a level is assigned the position falls back to the overworld dimension, so a key
     * computed then can differ from one computed after placement.
     */
    public WorldBlockPos ownerPos() {
        if (level == null) {
            return new WorldBlockPos(Level.OVERWORLD, getBlockPos());
        }
        return WorldBlockPos.of(level, getBlockPos());
    }

    /**
     * The suffix is normalized first, e.g. " Hinge Joint " becomes "hinge_joint", giving id
     * "constraint/hinge_joint" at ownerPos(). A null or blank suffix throws
     * IllegalArgumentException.
     */
    public ConstraintKey constraintKey(String suffix) {
        String normalized = normalizeConstraintSuffix(suffix);
        return new ConstraintKey(ownerPos(), Synaxis.id("constraint/" + normalized));
    }

    /**
     * Needs both an active intent and a stored expected UUID; the body found at the target must
     * carry exactly that UUID.
     */
    public Optional<BodyId> resolveCompanionBodyId() {
        return connectionIntent().flatMap(this::resolveExpectedCompanionBodyId);
    }

    /**
     * Checks only the position and ignores the expected UUID; empty without a level or an intent.
     */
    protected final Optional<BodyId> resolveCompanionBodyId(@Nullable ConnectionIntent intent) {
        if (level == null || intent == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, intent.target());
    }

    /**
     * Empty when no expected UUID is stored, even if a body exists at the target.
     */
    protected final Optional<BodyId> resolveExpectedCompanionBodyId(@Nullable ConnectionIntent intent) {
        return expectedCompanionUuid()
                .flatMap(expectedUuid -> resolveCompanionBodyId(intent)
                        .filter(bodyId -> expectedUuid.equals(bodyId.id())));
    }

    public boolean hasResolvedCompanion() {
        return resolveCompanionBodyId().isPresent();
    }

    /**
     * Returns PhysicsBodyView.EMPTY instead of an empty Optional when there is no level, no
     * matching companion, or the runtime cannot read the body.
     */
    public PhysicsBodyView readCompanionPhysics() {
        if (level == null) {
            return PhysicsBodyView.EMPTY;
        }
        return resolveCompanionBodyId()
                .flatMap(SynaxisPhysics.runtime()::read)
                .orElse(PhysicsBodyView.EMPTY);
    }

    /**
     * The self side may be the ground id when this block has no body of its own. The result is
     * present only when the companion resolves and the runtime can read it.
     */
    public Optional<ResolvedBodies> resolveBodies() {
        if (level == null) {
            return Optional.empty();
        }

        BodyId selfBody = physicsBodyOrGroundId();
        PhysicsBodyView selfView = readSelfPhysics();
        return resolveCompanionBodyId()
                .flatMap(companionBody -> SynaxisPhysics.runtime().read(companionBody)
                        .map(companionView -> new ResolvedBodies(selfBody, companionBody, selfView, companionView)));
    }

    /**
     * Only acts on a ServerLevel. On a client, with no level, or with a null spec it returns
     * INVALID_PHASE without touching the constraint registry.
     */
    public ConstraintUpdateResult replaceConstraint(String suffix, @Nullable ConstraintSpec spec) {
        if (!(level instanceof ServerLevel) || spec == null) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        return SynaxisPhysics.constraints().replace(constraintKey(suffix), spec);
    }

    public ConstraintUpdateResult replaceConstraint(String suffix, @Nullable ConstraintSpec spec, ConstraintConfiguration configuration) {
        if (!(level instanceof ServerLevel) || spec == null) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        return SynaxisPhysics.constraints().replace(constraintKey(suffix), spec, configuration);
    }

    /**
     * Unlike replaceConstraint, these do not check the side.
     */
    public void removeConstraint(String suffix) {
        SynaxisPhysics.constraints().remove(constraintKey(suffix));
    }

    /**
     * Removes every constraint whose owner is this block position, whatever its suffix.
     */
    public void removeOwnedConstraints() {
        SynaxisPhysics.constraints().removeOwnedBy(new BlockConstraintOwner(ownerPos()));
    }

    public Optional<ConstraintSpec> constraintSpec(String suffix) {
        return SynaxisPhysics.constraints().spec(constraintKey(suffix));
    }

    protected void applyHasConnectionIntent(boolean value) {
        hasConnectionIntent = value;
    }

    /**
     * The setters sanitize again, so values arriving through the schema binding get the same null
     * defaults as the public setters.
     */
    protected void applyConnectionTarget(BlockPos target) {
        connectionTargetPosition = sanitizeTarget(target);
    }

    protected void applyCompanionDirection(Direction direction) {
        companionDirection = sanitizeDirection(direction);
    }

    protected void applyCompanionAlignmentDirection(Direction direction) {
        companionAlignmentDirection = sanitizeDirection(direction);
    }

    protected void applyExpectedCompanionUuid(@Nullable UUID uuid) {
        expectedCompanionUuid = sanitizeExpectedCompanionUuid(uuid);
    }

    /**
     * Private getter for the schema binding. It exposes the sentinel, which
     * expectedCompanionUuid() hides.
     */
    private UUID expectedCompanionUuidRaw() {
        return expectedCompanionUuid;
    }

    /**
     * Leaves all five connection keys out of blueprint state, so a copied block carries no link to
     * a specific position or body. Every other key is decided by the parent.
     */
    @Override
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return !HAS_CONNECTION_INTENT.equals(key)
                && !CONNECTION_TARGET.equals(key)
                && !COMPANION_DIRECTION.equals(key)
                && !COMPANION_ALIGNMENT_DIRECTION.equals(key)
                && !EXPECTED_COMPANION_UUID.equals(key)
                && super.shouldWriteBlueprintState(key);
    }

    /**
     * immutable() detaches a mutable position, so a caller reusing its BlockPos cannot change the
     * stored target.
     */
    private static BlockPos sanitizeTarget(@Nullable BlockPos target) {
        return target == null ? BlockPos.ZERO : target.immutable();
    }

    private static Direction sanitizeDirection(@Nullable Direction direction) {
        return direction == null ? Direction.UP : direction;
    }

    private static UUID sanitizeExpectedCompanionUuid(@Nullable UUID uuid) {
        return uuid == null ? EMPTY_EXPECTED_COMPANION_UUID : uuid;
    }

    /**
     * Only spaces are replaced; other characters pass through unchanged. Trimming happens before
     * the emptiness check, so "   " is rejected.
     */
    private static String normalizeConstraintSuffix(String suffix) {
        String normalized = suffix == null ? "" : suffix.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Constraint suffix must not be blank");
        }
        return normalized;
    }

    /**
     * The compact constructor applies the same null defaults as the entity fields. The
     * two-argument constructor uses UP for alignment.
     */
    public record ConnectionIntent(BlockPos target,
                                   Direction companionDirection,
                                   Direction companionAlignmentDirection) {
        public ConnectionIntent(BlockPos target, Direction companionDirection) {
            this(target, companionDirection, Direction.UP);
        }

        public ConnectionIntent {
            target = sanitizeTarget(target);
            companionDirection = sanitizeDirection(companionDirection);
            companionAlignmentDirection = sanitizeDirection(companionAlignmentDirection);
        }
    }

    /**
     * Pairs this block's body with its companion, together with the views read during the same
     * resolveBodies call.
     */
    public record ResolvedBodies(BodyId selfBody, BodyId companionBody, PhysicsBodyView selfView,
                                 PhysicsBodyView companionView) {
    }
}
