/*
 * Turns a weld edit (two selection points, a captured baseline and an edit payload) into a physics
 * constraint between two distinct non-ground bodies in the level's dimension, and rebuilds such
 * constraints from stored definitions. apply validates the input, builds a definition plus a
 * target pose for body B, teleports body B into that pose, then calls restore. restore clears and
 * replaces the constraint under a key derived from body B and the weld id, and records the
 * definition in saved data when that data is ready. Blueprint restores wait in per-dimension
 * queues that are drained after every server tick, retrying until both bodies are loaded or an
 * attempt cap is hit. register must run once for those queues to drain at all.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.network.WeldConstraintApplyPayload;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintUpdateResult;
import com.brabefen.synaxis.foundation.physics.constraint.command.ClearDesiredConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BodyConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpecs;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldConstraintService {

    /**
     * OWNER_SLOT and KEY_PREFIX share one id; key builds constraint keys from both and isWeldKey
     * recognises keys by checking both, so changing either one changes which keys count as welds.
     */
    private static final ResourceLocation OWNER_SLOT = Synaxis.id("weld");
    private static final ResourceLocation KEY_PREFIX = Synaxis.id("weld");
    /**
     * Squared length below which a quaternion counts as degenerate in apply; localDirection also
     * uses it as the zero-length cutoff for a rotated direction.
     */
    private static final double MIN_QUATERNION_LENGTH_SQUARED = 1.0e-12;
    /**
     * A scheduled restore is first checked one tick after scheduling, and each not-ready retry is
     * pushed out by the same delay.
     */
    private static final int BLUEPRINT_RESTORE_DELAY_TICKS = 1;
    /**
     * attempts starts at 0 and a retry is dropped once attempts reaches this value, so a restore
     * whose bodies never load is checked 101 times, about 101 ticks with a one-tick delay.
     */
    private static final int BLUEPRINT_RESTORE_MAX_ATTEMPTS = 100;
    /**
     * Axis set passed to GenericConstraintSpec for GIMBAL mode; it holds only the three linear
     * axes and no angular axis.
     */
    private static final Set<ConstraintAxis> GIMBAL_LOCKED_AXES = Set.of(
            ConstraintAxis.LINEAR_X,
            ConstraintAxis.LINEAR_Y,
            ConstraintAxis.LINEAR_Z
    );
    /**
     * Pending blueprint restores per dimension; scheduleBlueprintRestore adds to them, the tick
     * handler and clearBody drain them, and a queue that ends up empty is removed from the map.
     */
    private static final Map<ResourceKey<Level>, Queue<PendingBlueprintRestore>> PENDING_BLUEPRINT_RESTORES =
            new ConcurrentHashMap<>();
    /**
     * Guards register so the tick listener is added at most once per class load.
     */
    private static boolean registered;

    private WeldConstraintService() {
    }

    /**
     * Calling this more than once is harmless; only the first call adds the post-tick listener
     * that drains pending restores.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(WeldConstraintService::onServerTickPost);
    }

    /**
     * Runs its checks in order and returns the first failure's message, so callers see one reason
     * at a time; a passing edit always gets a new weld id and therefore never replaces an earlier
     * weld.
     */
    public static OperationResult apply(
            ServerLevel level,
            WeldSelectionPoint pointA,
            WeldSelectionPoint pointB,
            EditBaseline baseline,
            WeldConstraintApplyPayload payload
    ) {
        if (level == null || pointA == null || pointB == null || baseline == null || payload == null) {
            return OperationResult.failure("Weld constraint data is invalid.");
        }
        if (!validBodies(level, pointA.bodyId(), pointB.bodyId())) {
            return OperationResult.failure("Weld bodies are invalid or outside the current dimension.");
        }
        // NaN or infinite edit values are rejected here, before any quaternion or vector math
        // could spread them into the constraint.
        if (!finite(payload.translationOffset()) || !finite(payload.anchorBModel()) || !finite(payload.rotationDegrees())) {
            return OperationResult.failure("Weld edit state is invalid.");
        }
        // Modes that need an axis have no fallback for a missing selection, so the player is asked
        // to pick one.
        if (payload.mode().requiresAxis() && payload.axisSelection().isEmpty()) {
            return OperationResult.failure("Select an axis before applying this weld mode.");
        }
        // EditBaseline normalizes its quaternions on construction; a zero input comes out
        // non-finite from that normalization and a tiny one fails the length check, so both are
        // caught here.
        if (!finite(baseline.stage0AnchorWorld())
                || !finite(baseline.bodyAOrientation())
                || !finite(baseline.stage0RelativeOrientation())
                || lengthSquared(baseline.bodyAOrientation()) < MIN_QUATERNION_LENGTH_SQUARED
                || lengthSquared(baseline.stage0RelativeOrientation()) < MIN_QUATERNION_LENGTH_SQUARED) {
            return OperationResult.failure("Weld baseline is invalid.");
        }
        // Any IllegalArgumentException thrown while building the plan, teleporting or restoring is
        // returned as a failure carrying its message instead of escaping to the caller.
        try {
            DefinitionPlan definitionPlan = definition(
                    UUID.randomUUID(),
                    payload.mode(),
                    pointA,
                    pointB,
                    baseline,
                    payload.translationFrame(),
                    payload.translationOffset(),
                    payload.anchorBModel(),
                    payload.rotationFrame(),
                    payload.rotationDegrees(),
                    payload.axisSelection().orElse(null),
                    payload.contactsEnabled(),
                    payload.angularLimit(),
                    payload.linearLimit()
            );
            // definition always supplies a teleport pose, so body B is always moved first; if that
            // move fails no constraint is created.
            if (definitionPlan.bodyBTeleport().isPresent()
                    && !teleportBodyB(level, pointB, definitionPlan.bodyBTeleport().get())) {
                return OperationResult.failure("Unable to align body B for weld angular limit.");
            }
            return restore(level, definitionPlan.definition());
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(exception.getMessage());
        }
    }

    /**
     * Also used for stored or blueprint definitions; the key depends only on body B and the weld
     * id, so restoring the same definition again replaces its constraint rather than adding a
     * second one.
     */
    public static OperationResult restore(ServerLevel level, WeldConstraintDefinition definition) {
        if (level == null || definition == null) {
            return OperationResult.failure("Weld constraint data is invalid.");
        }
        if (!validBodies(level, definition.bodyA(), definition.bodyB())) {
            return OperationResult.failure("Weld bodies are invalid or outside the current dimension.");
        }
        ConstraintKey key = key(definition);
        // Clears the desired constraint under this key before replacing it, so nothing left over
        // from an earlier spec carries into the new one.
        SynaxisPhysics.constraints().command(key, new ClearDesiredConstraintCommand());
        ConstraintUpdateResult result = SynaxisPhysics.constraints().replace(key, spec(definition), configuration(definition));
        // Both APPLIED and QUEUED count as success; any other result name is put into the failure
        // message.
        if (!accepted(result)) {
            return OperationResult.failure("Unable to create weld constraint: " + result.name());
        }
        // If saved data is not ready the constraint still exists but is not persisted, and success
        // is reported anyway.
        WeldConstraintSavedData.getIfReady(level).ifPresent(data -> data.put(definition));
        return OperationResult.success("Weld constraint applied.");
    }

    public static void scheduleBlueprintRestore(ServerLevel level, WeldConstraintDefinition definition) {
        if (level == null || definition == null) {
            return;
        }
        // The due tick is one tick after the current game time and attempts start at 0, so the
        // restore is checked on the next post-tick pass at the earliest.
        long dueTick = level.getGameTime() + BLUEPRINT_RESTORE_DELAY_TICKS;
        PENDING_BLUEPRINT_RESTORES.computeIfAbsent(level.dimension(), ignored -> new ConcurrentLinkedQueue<>())
                .add(new PendingBlueprintRestore(definition, dueTick, 0));
    }

    /**
     * Only saved definitions whose key still has a live spec in the physics constraints are
     * listed; entries without one are hidden, not deleted, and the list is empty when saved data
     * is not ready.
     */
    public static List<WeldConstraintDefinition> definitions(ServerLevel level) {
        return WeldConstraintSavedData.getIfReady(level)
                .map(data -> data.definitions().stream()
                        .filter(definition -> SynaxisPhysics.constraints().spec(key(definition)).isPresent())
                        .toList())
                .orElse(List.of());
    }

    /**
     * Returns the number of constraints removeBody reports removed, or 0 with no changes for null,
     * ground or other-dimension bodies.
     */
    public static int clearBody(ServerLevel level, BodyId body) {
        if (level == null || body == null || body.isGround() || !level.dimension().equals(body.dimension())) {
            return 0;
        }
        // Pending restores are dropped first so a queued blueprint restore cannot rebuild a weld
        // on this body after it has been cleared.
        removePendingBlueprintRestores(level.dimension(), body);
        int removed = SynaxisPhysics.constraints().removeBody(body);
        // Matches are collected with toList before removal so the saved definition collection is
        // not changed while it is being streamed.
        WeldConstraintSavedData.getIfReady(level).ifPresent(data -> data.definitions().stream()
                .filter(definition -> touches(level.dimension(), definition, body))
                .toList()
                .forEach(definition -> data.remove(definition.weldId())));
        return removed;
    }

    /**
     * Owner is body B with the weld slot; the name path is KEY_PREFIX's path, a slash and the weld
     * id, which is the form isWeldKey tests.
     */
    public static ConstraintKey key(WeldConstraintDefinition definition) {
        return new ConstraintKey(
                new BodyConstraintOwner(definition.bodyB(), OWNER_SLOT),
                Synaxis.id(KEY_PREFIX.getPath() + "/" + definition.weldId())
        );
    }

    /**
     * Mirrors the shape key builds but checks only slot, the literal namespace and the path
     * prefix, so it matches a weld key on any body.
     */
    public static boolean isWeldKey(ConstraintKey key) {
        return key != null
                && key.owner() instanceof BodyConstraintOwner owner
                && OWNER_SLOT.equals(owner.slot())
                && "synaxis".equals(key.name().getNamespace())
                && key.name().getPath().startsWith(KEY_PREFIX.getPath() + "/");
    }

    /**
     * Maps each mode to a spec; FIXED uses the relative orientation, while the other modes use the
     * joint frames computed in definition.
     */
    public static ConstraintSpec spec(WeldConstraintDefinition definition) {
        return switch (definition.mode()) {
            case FIXED -> new FixedConstraintSpec(
                    definition.bodyA(),
                    definition.bodyB(),
                    definition.anchorA(),
                    definition.anchorB(),
                    definition.orientation()
            );
            // Hinge leaves one angular axis of the joint frames free; configuration can bound that
            // axis with an angular limit.
            case HINGE -> GenericConstraintSpecs.singleAngularX(
                    definition.bodyA(),
                    definition.bodyB(),
                    definition.anchorA(),
                    definition.anchorB(),
                    definition.frameA(),
                    definition.frameB()
            );
            // Slider leaves one linear axis free; configuration can bound that axis with a
            // distance limit.
            case SLIDER -> GenericConstraintSpecs.singleLinearX(
                    definition.bodyA(),
                    definition.bodyB(),
                    definition.anchorA(),
                    definition.anchorB(),
                    definition.frameA(),
                    definition.frameB()
            );
            // Gimbal lists only the linear axes, so the anchors stay pinned together while
            // rotation is not among the listed axes.
            case GIMBAL -> new GenericConstraintSpec(
                    definition.bodyA(),
                    definition.bodyB(),
                    definition.anchorA(),
                    definition.anchorB(),
                    definition.frameA(),
                    definition.frameB(),
                    GIMBAL_LOCKED_AXES
            );
        };
    }

    /**
     * Adds an angular limit on ANGULAR_X and a linear limit on LINEAR_X when present; definitions
     * built by apply carry at most one of them, since angular is kept only for HINGE and linear
     * only for SLIDER.
     */
    public static ConstraintConfiguration configuration(WeldConstraintDefinition definition) {
        ConstraintConfiguration.Builder builder = ConstraintConfiguration.builder()
                .contactsEnabled(definition.contactsEnabled());
        definition.angularLimit().ifPresent(limit -> builder.genericLimit(
                ConstraintAxis.ANGULAR_X,
                limit.nativeMin(),
                limit.nativeMax()
        ));
        definition.linearLimit().ifPresent(limit -> builder.genericLimit(
                ConstraintAxis.LINEAR_X,
                limit.minDistance(),
                limit.maxDistance()
        ));
        return builder.build();
    }

    /**
     * Works in a set order: build body B's target orientation from the baseline and rotation edit,
     * place the anchors using that orientation, choose the joint axis, optionally turn body B
     * about the axis to centre an angular limit, then express the joint frame and axis in each
     * body's local space.
     */
    private static DefinitionPlan definition(
            UUID weldId,
            WeldConstraintMode mode,
            WeldSelectionPoint pointA,
            WeldSelectionPoint pointB,
            EditBaseline baseline,
            WeldAxisFrame translationFrame,
            Vector3dc translationOffset,
            Vector3dc anchorBModel,
            WeldAxisFrame rotationFrame,
            Vector3dc rotationDegrees,
            WeldAxisSelection axisSelection,
            boolean contactsEnabled,
            Optional<WeldAngularLimit> angularLimit,
            Optional<WeldLinearLimit> linearLimit
    ) {
        Quaterniond bodyAOrientation = new Quaterniond(baseline.bodyAOrientation()).normalize();
        Quaterniond targetRelativeOrientation = targetRelativeOrientation(
                baseline.stage0RelativeOrientation(),
                rotationFrame,
                rotationDegrees
        );
        // Body B's world orientation before any limit centring is body A's orientation times the
        // edited relative orientation.
        Quaterniond baseTargetBodyBOrientation = new Quaterniond(bodyAOrientation)
                .mul(targetRelativeOrientation)
                .normalize();
        // Anchor A stays in body A's model space: the stage-0 pick point shifted by the
        // translation offset expressed in A's frame.
        Vector3d anchorA = targetAnchorA(
                pointA.pointModel(),
                bodyAOrientation,
                baseTargetBodyBOrientation,
                translationFrame,
                translationOffset
        );
        // World point where body B's anchor must land after the teleport, shifted by the same
        // offset as anchor A so the two anchors meet.
        Vector3d targetAnchorWorld = targetAnchorWorld(
                baseline.stage0AnchorWorld(),
                bodyAOrientation,
                baseTargetBodyBOrientation,
                translationFrame,
                translationOffset
        );
        // Anchor B is taken as the edited model-space point without change.
        Vector3d anchorB = new Vector3d(anchorBModel);
        // Modes without an axis fall back to world +X, which then feeds the world frame and both
        // local normals.
        Vector3d axisWorld = mode.requiresAxis()
                ? WeldJointFrames.selectedAxisWorld(axisSelection, bodyAOrientation, baseTargetBodyBOrientation)
                : new Vector3d(1.0, 0.0, 0.0);
        // A limit for the wrong mode is dropped, so the definition and configuration never carry,
        // say, a linear limit on a hinge.
        Optional<WeldAngularLimit> appliedAngularLimit = mode == WeldConstraintMode.HINGE ? angularLimit : Optional.empty();
        Optional<WeldLinearLimit> appliedLinearLimit = mode == WeldConstraintMode.SLIDER ? linearLimit : Optional.empty();
        Quaterniond targetBodyBOrientation = new Quaterniond(baseTargetBodyBOrientation);
        if (appliedAngularLimit.isPresent()) {
            // Rotate body B about the joint axis so the limit range is centred on its angle offset
            WeldAngularLimit limit = appliedAngularLimit.get();
            Quaterniond limitCenterRotation = new Quaterniond()
                    .rotationAxis(limit.angleOffset(), axisWorld.x, axisWorld.y, axisWorld.z);
            // Premultiplying rotates body B about the world joint axis by the limit's angle
            // offset, for example a 30 degree offset turns B 30 degrees about that axis.
            targetBodyBOrientation = limitCenterRotation.mul(targetBodyBOrientation, new Quaterniond()).normalize();
            // The relative orientation is rebuilt as conjugate(A) times the rotated B so the
            // stored orientation matches the pose body B is teleported into.
            targetRelativeOrientation = new Quaterniond(bodyAOrientation)
                    .conjugate()
                    .mul(targetBodyBOrientation)
                    .normalize();
        }
        // Always present; the pose uses the limit-centred orientation so the teleport and frameB
        // agree.
        Optional<TargetBodyPose> bodyBTeleport = Optional.of(new TargetBodyPose(
                targetAnchorWorld,
                targetBodyBOrientation,
                anchorB
        ));
        // The world frame is built from the unrotated target orientation, so when a limit is
        // centred the offset appears as the difference between frameA and frameB.
        Quaterniond worldFrame = mode.requiresAxis()
                ? WeldJointFrames.worldFrame(axisSelection, bodyAOrientation, baseTargetBodyBOrientation)
                : WeldJointFrames.worldFrame(axisWorld);
        // conjugate(orientation) times the world frame gives the same world joint frame in each
        // body's local space.
        Quaterniond frameA = new Quaterniond(bodyAOrientation).conjugate().mul(worldFrame).normalize();
        Quaterniond frameB = new Quaterniond(targetBodyBOrientation).conjugate().mul(worldFrame).normalize();
        // The joint axis in each body's local space, stored as the definition's normals.
        Vector3d normalA = localDirection(bodyAOrientation, axisWorld);
        Vector3d normalB = localDirection(targetBodyBOrientation, axisWorld);
        WeldConstraintDefinition definition = new WeldConstraintDefinition(
                weldId,
                mode,
                pointA.bodyId(),
                pointB.bodyId(),
                anchorA,
                anchorB,
                targetRelativeOrientation,
                frameA,
                frameB,
                normalA,
                normalB,
                mode.supportsContactToggle() && contactsEnabled,
                appliedAngularLimit,
                appliedLinearLimit
        );
        return new DefinitionPlan(definition, bodyBTeleport);
    }

    /**
     * With the BODY_B frame the rotation offset is applied after the stage-0 relative orientation,
     * turning body B about its own axes; otherwise it is applied before, about body A's axes.
     */
    private static Quaterniond targetRelativeOrientation(
            Quaterniondc stage0RelativeOrientation,
            WeldAxisFrame frame,
            Vector3dc rotationDegrees
    ) {
        Quaterniond offset = quaternionFromDegrees(rotationDegrees);
        Quaterniond stage0 = new Quaterniond(stage0RelativeOrientation).normalize();
        return frame == WeldAxisFrame.BODY_B
                ? stage0.mul(offset, new Quaterniond()).normalize()
                : offset.mul(stage0, new Quaterniond()).normalize();
    }

    /**
     * In the BODY_B frame the offset is rotated into world space by body B's target orientation
     * and then back into body A's model space. Example: A unrotated, B turned 90 degrees about Z,
     * offset (1,0,0) becomes world (0,1,0) and stays (0,1,0) in A's model space.
     */
    private static Vector3d targetAnchorA(
            Vector3dc anchorAStage0,
            Quaterniondc bodyAOrientation,
            Quaterniondc targetBodyBOrientation,
            WeldAxisFrame frame,
            Vector3dc translationOffset
    ) {
        Vector3d offsetModelA = new Vector3d(translationOffset);
        if (frame == WeldAxisFrame.BODY_B) {
            Vector3d offsetWorld = new Vector3d(translationOffset);
            targetBodyBOrientation.transform(offsetWorld);
            offsetModelA = new Vector3d(offsetWorld);
            new Quaterniond(bodyAOrientation).conjugate().transform(offsetModelA);
        }
        return new Vector3d(anchorAStage0).add(offsetModelA);
    }

    /**
     * Uses the same frame choice as targetAnchorA, rotating the offset by B's target orientation
     * or A's orientation, so the world anchor and anchor A move by the same world offset.
     */
    private static Vector3d targetAnchorWorld(
            Vector3dc stage0AnchorWorld,
            Quaterniondc bodyAOrientation,
            Quaterniondc targetBodyBOrientation,
            WeldAxisFrame frame,
            Vector3dc translationOffset
    ) {
        Vector3d offsetWorld = new Vector3d(translationOffset);
        if (frame == WeldAxisFrame.BODY_B) {
            targetBodyBOrientation.transform(offsetWorld);
        } else {
            bodyAOrientation.transform(offsetWorld);
        }
        return new Vector3d(stage0AnchorWorld).add(offsetWorld);
    }

    /**
     * Fails when no snapshot exists or it is empty; otherwise measures anchor B from the body's
     * model-space centre of mass and asks the editor to teleport so that point lands on the target
     * anchor.
     */
    private static boolean teleportBodyB(ServerLevel level, WeldSelectionPoint pointB, TargetBodyPose target) {
        PhysicsSnapshot snapshot = SynaxisPhysics.editor().snapshot(level, pointB.bodyId()).orElse(null);
        if (snapshot == null || snapshot.isEmpty()) {
            return false;
        }
        Vector3d pointOffsetModel = new Vector3d(target.anchorBModel()).sub(snapshot.centerOfMassModel());
        return SynaxisPhysics.editor().teleport(
                level,
                pointB.bodyId(),
                positionForAnchor(target.anchorWorld(), pointOffsetModel, target.orientation()),
                target.orientation(),
                true
        );
    }

    /**
     * Returns anchorWorld minus the rotated offset, the world point where the centre of mass must
     * sit. Example: anchor (10,5,0), offset (1,0,0) and a 90 degree turn about Z give rotated
     * offset (0,1,0) and position (10,4,0).
     */
    private static Vector3d positionForAnchor(Vector3dc anchorWorld, Vector3dc pointOffsetModel, Quaterniondc orientation) {
        Vector3d offsetWorld = new Vector3d(pointOffsetModel);
        orientation.transform(offsetWorld);
        return new Vector3d(anchorWorld).sub(offsetWorld);
    }

    /**
     * A null vector counts as zero degrees; the three angles are composed with JOML's rotateXYZ, X
     * then Y then Z.
     */
    private static Quaterniond quaternionFromDegrees(Vector3dc rotationDegrees) {
        Vector3d degrees = rotationDegrees == null ? new Vector3d() : new Vector3d(rotationDegrees);
        return new Quaterniond().rotateXYZ(
                Math.toRadians(degrees.x),
                Math.toRadians(degrees.y),
                Math.toRadians(degrees.z)
        ).normalize();
    }

    /**
     * The conjugate rotates a world direction into body space; a near-zero result falls back to +X
     * so a normal is never zero or NaN.
     */
    private static Vector3d localDirection(Quaterniondc bodyOrientation, Vector3dc worldDirection) {
        Vector3d result = new Vector3d(worldDirection);
        new Quaterniond(bodyOrientation).conjugate().transform(result);
        if (result.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED) {
            return new Vector3d(1.0, 0.0, 0.0);
        }
        return result.normalize();
    }

    /**
     * Both bodies must be present, non-ground, distinct and in the level's dimension.
     */
    private static boolean validBodies(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        return bodyA != null
                && bodyB != null
                && !bodyA.isGround()
                && !bodyB.isGround()
                && !bodyA.equals(bodyB)
                && level.dimension().equals(bodyA.dimension())
                && level.dimension().equals(bodyB.dimension());
    }

    /**
     * A definition touches a body only if both of its bodies are in the given dimension and one of
     * them equals the body.
     */
    private static boolean touches(ResourceKey<Level> dimension, WeldConstraintDefinition definition, BodyId body) {
        return dimension != null
                && definition != null
                && body != null
                && dimension.equals(definition.bodyA().dimension())
                && dimension.equals(definition.bodyB().dimension())
                && (definition.bodyA().equals(body) || definition.bodyB().equals(body));
    }

    private static boolean accepted(ConstraintUpdateResult result) {
        return result == ConstraintUpdateResult.APPLIED || result == ConstraintUpdateResult.QUEUED;
    }

    private static boolean finite(Vector3dc vector) {
        return vector != null && Double.isFinite(vector.x()) && Double.isFinite(vector.y()) && Double.isFinite(vector.z());
    }

    private static boolean finite(Quaterniondc quaternion) {
        return quaternion != null
                && Double.isFinite(quaternion.x())
                && Double.isFinite(quaternion.y())
                && Double.isFinite(quaternion.z())
                && Double.isFinite(quaternion.w());
    }

    /**
     * Plain sum of squares with no square root; it is compared against
     * MIN_QUATERNION_LENGTH_SQUARED.
     */
    private static double lengthSquared(Quaterniondc quaternion) {
        return quaternion.x() * quaternion.x()
                + quaternion.y() * quaternion.y()
                + quaternion.z() * quaternion.z()
                + quaternion.w() * quaternion.w();
    }

    /**
     * Runs after every server tick for every loaded level, so each dimension's queue is drained at
     * most once per tick.
     */
    private static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            drainPendingBlueprintRestores(level);
        }
    }

    /**
     * Handles only the entries queued when the pass starts, so items put back during the pass wait
     * for the next tick. Not-due items go back unchanged, invalid ones are dropped with a warning,
     * not-ready ones are retried until the cap, and ready ones are restored once.
     */
    private static void drainPendingBlueprintRestores(ServerLevel level) {
        Queue<PendingBlueprintRestore> queue = PENDING_BLUEPRINT_RESTORES.get(level.dimension());
        if (queue == null) {
            return;
        }
        long now = level.getGameTime();
        int scheduled = queue.size();
        for (int i = 0; i < scheduled; i++) {
            PendingBlueprintRestore pending = queue.poll();
            if (pending == null) {
                break;
            }
            if (now < pending.dueTick()) {
                queue.add(pending);
                continue;
            }
            WeldConstraintDefinition definition = pending.definition();
            if (!validBodies(level, definition.bodyA(), definition.bodyB())) {
                Synaxis.LOGGER.warn("Skipping invalid Sable blueprint weld restore {}", definition.weldId());
                continue;
            }
            if (!blueprintBodiesReady(level, definition)) {
                if (pending.attempts() >= BLUEPRINT_RESTORE_MAX_ATTEMPTS) {
                    Synaxis.LOGGER.warn(
                            "Skipping Sable blueprint weld restore {} because placed bodies were not ready after {} attempts",
                            definition.weldId(),
                            pending.attempts()
                    );
                    continue;
                }
                // The retry keeps its definition, counts one more attempt and is due one delay
                // after now.
                queue.add(pending.retry(now + BLUEPRINT_RESTORE_DELAY_TICKS));
                continue;
            }
            OperationResult result = restore(level, definition);
            // A failed restore is only logged; it is not queued again.
            if (!result.success()) {
                Synaxis.LOGGER.warn("Failed to restore Sable blueprint weld {}: {}", definition.weldId(), result.message());
            }
        }
        // Removes the mapping only if it still points to this same queue.
        if (queue.isEmpty()) {
            PENDING_BLUEPRINT_RESTORES.remove(level.dimension(), queue);
        }
    }

    /**
     * Walks the queue once at its starting size, putting back every entry that does not touch the
     * body, so only the matching entries are dropped.
     */
    private static void removePendingBlueprintRestores(ResourceKey<Level> dimension, BodyId body) {
        Queue<PendingBlueprintRestore> queue = PENDING_BLUEPRINT_RESTORES.get(dimension);
        if (queue == null) {
            return;
        }
        int scheduled = queue.size();
        for (int i = 0; i < scheduled; i++) {
            PendingBlueprintRestore pending = queue.poll();
            if (pending == null) {
                break;
            }
            if (!touches(dimension, pending.definition(), body)) {
                queue.add(pending);
            }
        }
        if (queue.isEmpty()) {
            PENDING_BLUEPRINT_RESTORES.remove(dimension, queue);
        }
    }

    /**
     * Ready means the body lookup reports both bodies loaded in this level.
     */
    private static boolean blueprintBodiesReady(ServerLevel level, WeldConstraintDefinition definition) {
        return SynaxisPhysics.bodyLookup().isBodyLoaded(level, definition.bodyA())
                && SynaxisPhysics.bodyLookup().isBodyLoaded(level, definition.bodyB());
    }

    /**
     * A null message becomes an empty string, so callers can show message without a null check.
     */
    public record OperationResult(boolean success, String message) {
        public static OperationResult success(String message) {
            return new OperationResult(true, message == null ? "" : message);
        }

        public static OperationResult failure(String message) {
            return new OperationResult(false, message == null ? "" : message);
        }
    }

    /**
     * Copies every input on construction; a null vector becomes zero and a null quaternion becomes
     * identity, and quaternions are normalized.
     */
    public record EditBaseline(
            Vector3dc stage0AnchorWorld,
            Quaterniondc bodyAOrientation,
            Quaterniondc stage0RelativeOrientation
    ) {
        public EditBaseline {
            stage0AnchorWorld = stage0AnchorWorld == null ? new Vector3d() : new Vector3d(stage0AnchorWorld);
            bodyAOrientation = bodyAOrientation == null
                    ? new Quaterniond()
                    : new Quaterniond(bodyAOrientation).normalize();
            stage0RelativeOrientation = stage0RelativeOrientation == null
                    ? new Quaterniond()
                    : new Quaterniond(stage0RelativeOrientation).normalize();
        }
    }

    /**
     * dueTick is a game time in the level; retry returns a copy with a new due tick and one more
     * attempt.
     */
    private record PendingBlueprintRestore(WeldConstraintDefinition definition, long dueTick, int attempts) {
        private PendingBlueprintRestore retry(long dueTick) {
            return new PendingBlueprintRestore(definition, dueTick, attempts + 1);
        }
    }

    /**
     * A null teleport becomes empty so callers can test isPresent without a null check.
     */
    private record DefinitionPlan(WeldConstraintDefinition definition, Optional<TargetBodyPose> bodyBTeleport) {
        private DefinitionPlan {
            bodyBTeleport = bodyBTeleport == null ? Optional.empty() : bodyBTeleport;
        }
    }

    /**
     * Stores copies with orientation normalized; null parts become zero vectors or identity.
     */
    private record TargetBodyPose(Vector3dc anchorWorld, Quaterniondc orientation, Vector3dc anchorBModel) {
        private TargetBodyPose {
            anchorWorld = anchorWorld == null ? new Vector3d() : new Vector3d(anchorWorld);
            orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation).normalize();
            anchorBModel = anchorBModel == null ? new Vector3d() : new Vector3d(anchorBModel);
        }
    }
}
