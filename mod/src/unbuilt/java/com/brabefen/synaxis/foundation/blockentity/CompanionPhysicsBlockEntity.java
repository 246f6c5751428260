/*
 * Keeps a block entity's saved, UI-synced intent to link its physics body to a companion body at a
 * target block. It uses that intent to find the companion, read both bodies' physics and manage
 * constraints keyed by this block's position. Five fields are registered in defineBodyState with
 * getters and apply setters. setConnectionIntent and clearConnectionIntent compare each field,
 * apply only the ones that differ, mark each changed key dirty and call setChanged once. Companion
 * lookup runs from connectionIntent to the body at the target, and succeeds only when that body's
 * UUID equals the stored expected UUID. Null inputs become BlockPos.ZERO, Direction.UP or the
 * ground UUID.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintSpec;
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

/**
 * Subclasses add fields and commands through defineCompanionState and defineCompanionCommands,
 * because the body-level define methods are final here.
 */
public abstract class CompanionPhysicsBlockEntity extends OnPhysicsBodyBlockEntity {

    /**
     * Serializes a Direction by its StringRepresentable name.
     */
    private static final Codec<Direction> DIRECTION_CODEC = StringRepresentable.fromEnum(Direction::values);
    // The ground body's UUID doubles as the "no expected companion" marker.
    private static final UUID EMPTY_EXPECTED_COMPANION_UUID = BodyId.GROUND_UUID;

    /**
     * Each key's default matches the field's initial value below and the value
     * clearConnectionIntent restores.
     */
    public static final StateKey<Boolean> HAS_CONNECTION_INTENT =
            StateKey.bool(Synaxis.id("physics_body/has_connection_intent"), false);
    public static final StateKey<BlockPos> CONNECTION_TARGET =
            StateKey.blockPos(Synaxis.id("physics_body/connection_target"), BlockPos.ZERO);
    public static final StateKey<Direction> COMPANION_DIRECTION =
            StateKey.codec(Synaxis.id("physics_body/companion_direction"), DIRECTION_CODEC, Direction.UP);
    public static final StateKey<Direction> COMPANION_ALIGNMENT_DIRECTION =
            StateKey.codec(Synaxis.id("physics_body/companion_alignment_direction"), DIRECTION_CODEC, Direction.UP);
    public static final StateKey<UUID> EXPECTED_COMPANION_UUID =
            StateKey.uuid(Synaxis.id("physics_body/expected_companion_uuid"), EMPTY_EXPECTED_COMPANION_UUID);

    /**
     * These mirror the state keys. Every write goes through an apply method, which sanitizes, so
     * none of them is ever null.
     */
    private boolean hasConnectionIntent;
    private BlockPos connectionTarget = BlockPos.ZERO;
    private Direction companionDirection = Direction.UP;
    private Direction companionAlignmentDirection = Direction.UP;
    private UUID expectedCompanionUuid = EMPTY_EXPECTED_COMPANION_UUID;

    protected CompanionPhysicsBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected final void defineBodyState(StateSchema.Builder builder) {
        builder.field(HAS_CONNECTION_INTENT)
                .persistent()
                .sync(SyncTarget.UI)
                .bind(this::hasConnectionIntent, this::applyHasConnectionIntent);
        builder.field(CONNECTION_TARGET)
                .persistent()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::connectionTarget, this::applyConnectionTarget);
        builder.field(COMPANION_DIRECTION)
                .persistent()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::companionDirection, this::applyCompanionDirection);
        builder.field(COMPANION_ALIGNMENT_DIRECTION)
                .persistent()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::companionAlignmentDirection, this::applyCompanionAlignmentDirection);
        // Unlike the four fields above, this one is persistent but sets no sync target. It binds
        // the raw getter because the public one returns an Optional.
        builder.field(EXPECTED_COMPANION_UUID)
                .persistent()
                .validate(Objects::nonNull)
                .bind(this::expectedCompanionUuidRaw, this::applyExpectedCompanionUuid);

        // Runs after this class's five fields are registered, so subclass fields follow them in
        // the builder.
        defineCompanionState(builder);
    }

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

    public BlockPos connectionTarget() {
        return connectionTarget;
    }

    public Direction companionDirection() {
        return companionDirection;
    }

    public Direction companionAlignmentDirection() {
        return companionAlignmentDirection;
    }

    /**
     * A stored ground UUID reads as empty, so the ground body cannot be named as the expected
     * companion.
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
     * Built from the current fields. The expected UUID is not part of the record and is checked
     * separately in resolveExpectedCompanionBodyId.
     */
    public Optional<ConnectionIntent> connectionIntent() {
        if (!hasConnectionIntent) {
            return Optional.empty();
        }
        return Optional.of(new ConnectionIntent(connectionTarget, companionDirection, companionAlignmentDirection));
    }

    /**
     * The shorter overloads fill in Direction.UP for alignment and the ground-UUID marker for the
     * expected companion, then delegate to the four-argument UUID form.
     */
    public void setConnectionIntent(BlockPos target, Direction companionDirection) {
        setConnectionIntent(target, companionDirection, Direction.UP, EMPTY_EXPECTED_COMPANION_UUID);
    }

    public void setConnectionIntent(BlockPos target, Direction companionDirection, Direction companionAlignmentDirection) {
        setConnectionIntent(target, companionDirection, companionAlignmentDirection, EMPTY_EXPECTED_COMPANION_UUID);
    }

    public void setConnectionIntent(BlockPos target, Direction companionDirection, BodyId expectedBody) {
        setConnectionIntent(target, companionDirection, Direction.UP, expectedBody);
    }

    public void setConnectionIntent(BlockPos target, Direction companionDirection, Direction companionAlignmentDirection, BodyId expectedBody) {
        // A null BodyId becomes a null UUID, which sanitizing turns into the ground-UUID marker.
        setConnectionIntent(target, companionDirection, companionAlignmentDirection, expectedBody == null ? null : expectedBody.id());
    }

    public void setConnectionIntent(BlockPos target, Direction companionDirection, UUID expectedUuid) {
        setConnectionIntent(target, companionDirection, Direction.UP, expectedUuid);
    }

    /**
     * Sanitizes all inputs first, then compares each with its field. For example, a repeat call
     * that changes only the alignment from UP to NORTH marks only COMPANION_ALIGNMENT_DIRECTION
     * dirty, and HAS_CONNECTION_INTENT too if it was unset.
     */
    public void setConnectionIntent(BlockPos target, Direction companionDirection, Direction companionAlignmentDirection, UUID expectedUuid) {
        BlockPos sanitizedTarget = sanitizeTarget(target);
        Direction sanitizedDirection = sanitizeDirection(companionDirection);
        Direction sanitizedAlignmentDirection = sanitizeDirection(companionAlignmentDirection);
        UUID sanitizedExpected = sanitizeExpectedCompanionUuid(expectedUuid);

        boolean dirty = false;
        // The flag is set even when every value equals its default, e.g. target ZERO and direction
        // UP, so such an intent is still present.
        if (!hasConnectionIntent) {
            applyHasConnectionIntent(true);
            markStateDirty(HAS_CONNECTION_INTENT);
            dirty = true;
        }
        if (!connectionTarget.equals(sanitizedTarget)) {
            applyConnectionTarget(sanitizedTarget);
            markStateDirty(CONNECTION_TARGET);
            dirty = true;
        }
        if (this.companionDirection != sanitizedDirection) {
            applyCompanionDirection(sanitizedDirection);
            markStateDirty(COMPANION_DIRECTION);
            dirty = true;
        }
        if (this.companionAlignmentDirection != sanitizedAlignmentDirection) {
            applyCompanionAlignmentDirection(sanitizedAlignmentDirection);
            markStateDirty(COMPANION_ALIGNMENT_DIRECTION);
            dirty = true;
        }
        if (!expectedCompanionUuid.equals(sanitizedExpected)) {
            applyExpectedCompanionUuid(sanitizedExpected);
            markStateDirty(EXPECTED_COMPANION_UUID);
            dirty = true;
        }
        // setChanged runs once per call, however many fields changed, and not at all on a no-op.
        if (dirty) {
            setChanged();
        }
    }

    /**
     * Restores the same defaults a new instance starts with, dirtying only the fields that differ.
     */
    public void clearConnectionIntent() {
        boolean dirty = false;
        if (hasConnectionIntent) {
            applyHasConnectionIntent(false);
            markStateDirty(HAS_CONNECTION_INTENT);
            dirty = true;
        }
        if (!connectionTarget.equals(BlockPos.ZERO)) {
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
     * With no level, the overworld is assumed, so keys built before the level is set carry the
     * overworld dimension.
     */
    public WorldBlockPos ownerPos() {
        if (level == null) {
            return new WorldBlockPos(Level.OVERWORLD, getBlockPos());
        }
        return WorldBlockPos.of(level, getBlockPos());
    }

    /**
     * The suffix " Hinge Joint " becomes "hinge_joint", giving the id path
     * "constraint/hinge_joint" owned by this position. A null or blank suffix throws
     * IllegalArgumentException.
     */
    public ConstraintKey constraintKey(String suffix) {
        String normalized = normalizeConstraintSuffix(suffix);
        return new ConstraintKey(ownerPos(), Synaxis.id("constraint/" + normalized));
    }

    /**
     * Empty when there is no intent, no expected UUID, no body at the target, or a body whose UUID
     * differs.
     */
    public Optional<BodyId> resolveCompanionBodyId() {
        return connectionIntent().flatMap(this::resolveExpectedCompanionBodyId);
    }

    /**
     * Looks up whatever body sits at the target without checking the expected UUID.
     */
    protected final Optional<BodyId> resolveCompanionBodyId(ConnectionIntent intent) {
        if (level == null || intent == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, intent.target());
    }

    /**
     * The expected UUID is checked first, so with none stored the world lookup is never made.
     */
    protected final Optional<BodyId> resolveExpectedCompanionBodyId(ConnectionIntent intent) {
        return expectedCompanionUuid()
                .flatMap(expectedUuid -> resolveCompanionBodyId(intent)
                        .filter(bodyId -> expectedUuid.equals(bodyId.id())));
    }

    public boolean hasResolvedCompanion() {
        return resolveCompanionBodyId().isPresent();
    }

    /**
     * Falls back to PhysicsBodyView.EMPTY when there is no level, the companion does not resolve,
     * or the runtime has no view for it.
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
     * The self body and view are read whether or not a companion exists. The result is present
     * only when the companion resolves and the runtime returns its view.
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
     * Only acts on a ServerLevel with a non-null spec. Otherwise it returns empty without touching
     * constraints. Suffix normalization can still throw.
     */
    public Optional<ConstraintHandle> replaceConstraint(String suffix, ConstraintSpec spec) {
        if (!(level instanceof ServerLevel serverLevel) || spec == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.constraints().replace(serverLevel, constraintKey(suffix), spec);
    }

    /**
     * These calls do not check the level type. The key's owner comes from ownerPos, so they use
     * the overworld when no level is set.
     */
    public void removeConstraint(String suffix) {
        SynaxisPhysics.constraints().remove(constraintKey(suffix));
    }

    public void removeOwnedConstraints() {
        SynaxisPhysics.constraints().removeOwnedBy(ownerPos());
    }

    public Optional<ConstraintSpec> constraintSpec(String suffix) {
        return SynaxisPhysics.constraints().spec(constraintKey(suffix));
    }

    /**
     * The apply methods are the schema's bound setters, so they also run when state is loaded or
     * synced. They only assign, and dirty marking is left to the callers above.
     */
    protected void applyHasConnectionIntent(boolean value) {
        hasConnectionIntent = value;
    }

    protected void applyConnectionTarget(BlockPos target) {
        connectionTarget = sanitizeTarget(target);
    }

    protected void applyCompanionDirection(Direction direction) {
        companionDirection = sanitizeDirection(direction);
    }

    protected void applyCompanionAlignmentDirection(Direction direction) {
        companionAlignmentDirection = sanitizeDirection(direction);
    }

    protected void applyExpectedCompanionUuid(UUID uuid) {
        expectedCompanionUuid = sanitizeExpectedCompanionUuid(uuid);
    }

    /**
     * Returns the marker unchanged, so the ground UUID is what gets stored when no companion is
     * expected.
     */
    private UUID expectedCompanionUuidRaw() {
        return expectedCompanionUuid;
    }

    /**
     * Keeps all five connection keys out of blueprint writes, so a copy starts with no intent.
     * Other keys are decided by the superclass.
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
     * Stores an immutable copy, so later changes to a mutable position passed in cannot alter the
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
     * Locale.ROOT keeps lowercasing the same whatever the default locale is.
     */
    private static String normalizeConstraintSuffix(String suffix) {
        String normalized = suffix == null ? "" : suffix.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Constraint suffix must not be blank");
        }
        return normalized;
    }

    /**
     * The compact constructor sanitizes too, so every intent has non-null fields whatever the
     * caller passes.
     */
    public record ConnectionIntent(BlockPos target, Direction companionDirection, Direction companionAlignmentDirection) {

        public ConnectionIntent(BlockPos target, Direction companionDirection) {
            this(target, companionDirection, Direction.UP);
        }

        public ConnectionIntent {
            target = sanitizeTarget(target);
            companionDirection = sanitizeDirection(companionDirection);
            companionAlignmentDirection = sanitizeDirection(companionAlignmentDirection);
        }
    }

    public record ResolvedBodies(BodyId selfBody, BodyId companionBody, PhysicsBodyView selfView, PhysicsBodyView companionView) {
    }
}
