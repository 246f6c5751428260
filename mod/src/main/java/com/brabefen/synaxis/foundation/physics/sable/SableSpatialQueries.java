/*
 * Answers world-space questions about physics bodies: which bodies overlap a box, which body a ray
 * hits first, what the velocity is at a point, and how to convert between world, body-local and
 * model (plot) coordinates. Every non-ground answer goes through resolve, which checks the
 * dimension and that Sable still has the body before it takes the runtime view. The transform
 * helper handles the ground identity case for all four coordinate conversions. The overloads
 * without a body id pick a body first and fall back to the input unchanged, or to zero velocity,
 * when no view is available.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyHit;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsSpatialQueries;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Spatial queries over Sable sub-levels. Bodies are found through Sable; transforms and velocities
 * come from the runtime's latest snapshot of each body. The ground body is an identity frame with
 * zero velocity. Methods without a body id use the body whose world bounds hold the point (its plot
 * for model positions), else ground.
 */
public final class SableSpatialQueries extends SableBodyLookup implements PhysicsSpatialQueries {

    public SableSpatialQueries(PhysicsRuntime runtime) {
        super(runtime);
    }

    @Override
    public Set<BodyId> bodiesIntersecting(ServerLevel level, AABB bounds) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bounds, "bounds");
        // A level without a sub-level container has no bodies, so the result is empty.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Set.of();
        }
        List<BodyId> bodies = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            // Removed sub-levels and sub-levels without bounds are skipped. Only world bounding
            // boxes are tested, so a match means the boxes overlap, not that any block does.
            if (!subLevel.isRemoved() && subLevel.boundingBox() != null && subLevel.boundingBox().toMojang().intersects(bounds)) {
                bodies.add(SableBodyIds.of(level, subLevel));
            }
        }
        return PhysicsSpatialQueries.orderedCopy(bodies);
    }

    /**
     * The ray is carried into each candidate body's model space and cast against the blocks of its
     * plot; the nearest hit in world space wins.
     */
    @Override
    public Optional<PhysicsBodyHit> clipBody(ServerLevel level, Vector3dc from, Vector3dc to, BodyId excludedBody) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // The segment box is grown slightly so that a box that is flat along an axis, or that
        // exactly touches a body's bounds, still passes the overlap test.
        AABB segment = new AABB(from.x(), from.y(), from.z(), to.x(), to.y(), to.z()).inflate(1.0E-3);
        PhysicsBodyHit nearest = null;
        for (BodyId bodyId : bodiesIntersecting(level, segment)) {
            // A null excludedBody never equals a body id, so no body is skipped.
            if (bodyId.equals(excludedBody)) {
                continue;
            }
            Optional<PhysicsBodyView> view = resolve(level, bodyId);
            if (view.isEmpty()) {
                continue;
            }
            // Both ends move into model space because the body's blocks sit in its plot inside
            // this same level, so an ordinary level clip against model coordinates reaches them.
            Vector3d modelFrom = view.get().worldToModelPosition(from);
            Vector3d modelTo = view.get().worldToModelPosition(to);
            BlockHitResult hit = level.clip(new ClipContext(
                    new Vec3(modelFrom.x, modelFrom.y, modelFrom.z),
                    new Vec3(modelTo.x, modelTo.y, modelTo.z),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            // The clip runs against the whole level, so it can stop on the world's blocks or on
            // another body's plot; only a block whose containing body is this one counts.
            if (hit.getType() != HitResult.Type.BLOCK || !bodyAt(level, hit.getBlockPos()).filter(bodyId::equals).isPresent()) {
                continue;
            }
            Vec3 location = hit.getLocation();
            // The hit is mapped back to world space and measured from the world start, so hits on
            // different bodies are compared in one frame.
            Vector3d world = view.get().modelToWorldPosition(new Vector3d(location.x, location.y, location.z));
            double distance = world.distance(from);
            // The strict comparison keeps the earlier candidate when two distances are equal.
            if (nearest == null || distance < nearest.distance()) {
                nearest = new PhysicsBodyHit(bodyId, world, distance);
            }
        }
        return Optional.ofNullable(nearest);
    }

    @Override
    public Vector3d velocityAt(Level level, Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        // Falls back to zero velocity when the chosen body has no usable view.
        return velocityAt(level, bodyAtWorld(level, worldPos), worldPos, dest).orElseGet(dest::zero);
    }

    /**
     * Linear velocity plus omega cross the offset from the body's center of mass.
     */
    @Override
    public Optional<Vector3d> velocityAt(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        if (Objects.requireNonNull(bodyId, "bodyId").isGround()) {
            return Optional.of(dest.zero());
        }
        return resolve(level, bodyId).map(view -> {
            // For example, omega (0,1,0), offset (1,0,0) and velocity (2,0,0) give the cross
            // product (0,0,-1), plus (2,0,0), which is (2,0,-1).
            Vector3d offset = new Vector3d(worldPos).sub(view.positionWorld());
            // The omega is copied before the cross product so the view's own vector is not
            // changed; the sum is written into dest.
            return new Vector3d(view.omega()).cross(offset).add(view.velocity(), dest);
        });
    }

    @Override
    public Optional<Vector3d> worldToLocal(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
        return transform(level, bodyId, worldPos, dest, PhysicsBodyView::worldToBodyPosition);
    }

    @Override
    public Vector3d worldToLocal(Level level, Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        // If the body cannot be resolved, the position comes back unchanged, as if it were in the
        // ground frame.
        return worldToLocal(level, bodyAtWorld(level, worldPos), worldPos, dest).orElseGet(() -> dest.set(worldPos));
    }

    @Override
    public Optional<Vector3d> worldToModel(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
        return transform(level, bodyId, worldPos, dest, PhysicsBodyView::worldToModelPosition);
    }

    @Override
    public Vector3d worldToModel(Level level, Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        return worldToModel(level, bodyAtWorld(level, worldPos), worldPos, dest).orElseGet(() -> dest.set(worldPos));
    }

    @Override
    public Optional<Vector3d> localToWorld(Level level, BodyId bodyId, Vector3dc localPos, Vector3d dest) {
        return transform(level, bodyId, localPos, dest, PhysicsBodyView::bodyToWorldPosition);
    }

    @Override
    public Optional<Vector3d> modelToWorld(Level level, BodyId bodyId, Vector3dc modelPos, Vector3d dest) {
        return transform(level, bodyId, modelPos, dest, PhysicsBodyView::modelToWorldPosition);
    }

    @Override
    public Vector3d modelToWorld(Level level, Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        // Model positions lie inside a plot, so the body is chosen by the block that contains the
        // point rather than by world bounds.
        BodyId bodyId = bodyAt(level, BlockPos.containing(modelPos.x(), modelPos.y(), modelPos.z())).orElseGet(() -> ground(level));
        return modelToWorld(level, bodyId, modelPos, dest).orElseGet(() -> dest.set(modelPos));
    }

    /**
     * Ground is the identity frame; any other body transforms through its latest snapshot.
     */
    private Optional<Vector3d> transform(Level level, BodyId bodyId, Vector3dc pos, Vector3d dest, PositionTransform transform) {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(dest, "dest");
        if (Objects.requireNonNull(bodyId, "bodyId").isGround()) {
            return Optional.of(dest.set(pos));
        }
        return resolve(level, bodyId).map(view -> transform.apply(view, pos, dest));
    }

    @FunctionalInterface
    private interface PositionTransform {
        Vector3d apply(PhysicsBodyView view, Vector3dc pos, Vector3d dest);
    }

    /**
     * Empty for a body of another dimension, one Sable no longer has, or one with no snapshot yet.
     */
    private Optional<PhysicsBodyView> resolve(Level level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        // The dimension is compared first, so a body id from another dimension never reaches the
        // sub-level lookup.
        if (!level.dimension().equals(bodyId.dimension()) || subLevel(level, bodyId).isEmpty()) {
            return Optional.empty();
        }
        // A view can exist but still be empty before the body's first snapshot; such a view is
        // treated as unresolved.
        return view(bodyId).filter(view -> !view.isEmpty());
    }

    private BodyId bodyAtWorld(Level level, Vector3dc worldPos) {
        Objects.requireNonNull(level, "level");
        // Only server levels are searched; on any other level every point resolves to ground.
        if (level instanceof ServerLevel serverLevel) {
            // This is a zero-size box at the point. If the bounds of several bodies hold the
            // point, firstBodyIntersecting decides which one is returned.
            AABB point = new AABB(worldPos.x(), worldPos.y(), worldPos.z(), worldPos.x(), worldPos.y(), worldPos.z());
            Optional<BodyId> body = firstBodyIntersecting(serverLevel, point);
            if (body.isPresent()) {
                return body.get();
            }
        }
        return ground(level);
    }
}
