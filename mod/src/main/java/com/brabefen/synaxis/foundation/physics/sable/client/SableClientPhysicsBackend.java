/*
 * Answers client-side render and mount queries by reading Sable sub-levels. Lookups by block
 * position, by body id and by mounted entity all build their view through `renderSubLevel`, which
 * picks the pose, the networked velocities and the availability flag. `renderSubLevel` then hands
 * off to `renderPose`, which bakes that pose into body-to-world and world-to-body matrices inside
 * a `PhysicsRenderSnapshot`. A position outside every sub-level gets an identity ground view
 * instead. Sequence numbers are the level's game time, or 0 when there is no level.
 */
package com.brabefen.synaxis.foundation.physics.sable.client;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.MountedBodyView;
import com.brabefen.synaxis.foundation.physics.render.PhysicsMountLookup;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseAvailability;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderLookup;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderSnapshot;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;
import com.brabefen.synaxis.mixin.physics.sable.client.accessor.ClientSubLevelKinematicsAccessor;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

@OnlyIn(Dist.CLIENT)
public final class SableClientPhysicsBackend implements PhysicsRenderLookup, PhysicsMountLookup {
    @Override
    public Optional<PhysicsRenderView> readRender(final Level level, final BlockPos pos, final float partialTicks) {
        // Null inputs yield empty, but a valid position outside any sub-level still yields a view,
        // the identity ground one.
        if (level == null || pos == null) {
            return Optional.empty();
        }

        final SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        if (subLevel == null) {
            return Optional.of(identityGround(level));
        }
        return Optional.of(renderSubLevel(level, subLevel, partialTicks));
    }

    @Override
    public Optional<PhysicsRenderView> readRender(final BodyId bodyId, final float partialTicks) {
        if (bodyId == null) {
            return Optional.empty();
        }
        // Ground ids never touch the sub-level container; they only need a sequence number.
        if (bodyId.isGround()) {
            return Optional.of(PhysicsRenderSnapshot.identityGround(bodyId, currentSequence()));
        }

        final ClientLevel level = Minecraft.getInstance().level;
        // A body id is resolved only against the currently loaded client level. With no level or a
        // different dimension, the snapshot is marked unavailable rather than returned empty.
        if (level == null || !level.dimension().equals(bodyId.dimension())) {
            return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, currentSequence()));
        }
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, level.getGameTime()));
        }
        // The sub-level is looked up by the id's `id()` value. An id that is no longer in the
        // container gives an unavailable snapshot stamped with the level's game time.
        final SubLevel subLevel = ((SubLevelContainer) (Object) container).getSubLevel(bodyId.id());
        if (subLevel == null) {
            return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, level.getGameTime()));
        }
        return Optional.of(renderSubLevel(level, subLevel, partialTicks));
    }

    @Override
    public PhysicsRenderView identityGround(final Level level) {
        return PhysicsRenderSnapshot.identityGround(level);
    }

    @Override
    public Optional<MountedBodyView> mountedBody(final Entity entity, final float partialTicks) {
        if (entity == null) {
            return Optional.empty();
        }

        // An entity that is not on a sub-level gets a view only while it rides a vehicle, and that
        // view is bound to ground. Its local position and eye are plain copies of the world
        // values.
        final SubLevel subLevel = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        if (subLevel == null) {
            if (entity.getVehicle() == null) {
                return Optional.empty();
            }

            final PhysicsRenderView ground = identityGround(entity.level());
            final Vector3d positionWorld = entityPositionWorld(entity, partialTicks);
            final Vector3d eyeWorld = toVector3d(entity.getEyePosition(partialTicks));
            return Optional.of(new MountedBodyView(
                ground.bodyId(),
                ground,
                positionWorld,
                new Vector3d(positionWorld),
                eyeWorld,
                new Vector3d(eyeWorld)
            ));
        }

        // On a sub-level, world position and eye are interpolated with the body's motion. They are
        // then mapped into the body's model space through the same view used for rendering, so
        // local and world values agree with each other.
        final PhysicsRenderView body = renderSubLevel(entity.level(), subLevel, partialTicks);
        final Vector3d positionWorld = entityPositionWorld(entity, partialTicks, subLevel);
        final Vector3d eyeWorld = toVector3d(Sable.HELPER.getEyePositionInterpolated(entity, partialTicks));
        final Vector3d positionLocal = body.worldToModelPosition(positionWorld, new Vector3d());
        final Vector3d eyeLocal = body.worldToModelPosition(eyeWorld, new Vector3d());
        return Optional.of(new MountedBodyView(
            body.bodyId(),
            body,
            positionWorld,
            positionLocal,
            eyeWorld,
            eyeLocal
        ));
    }

    private static PhysicsRenderView renderSubLevel(
        final Level level,
        final SubLevel subLevel,
        final float partialTicks
    ) {
        final BodyId bodyId = SableBodyIds.of(level, subLevel);
        // A removed sub-level still reports its last logical pose, with zero velocities, null
        // bounds and availability `REMOVED`.
        if (subLevel.isRemoved()) {
            return renderPose(
                bodyId,
                subLevel.logicalPose(),
                new Vector3d(),
                new Vector3d(),
                null,
                null,
                level,
                PhysicsPoseAvailability.REMOVED
            );
        }

        PhysicsPoseAvailability availability = PhysicsPoseAvailability.AVAILABLE;
        Pose3dc pose = subLevel.logicalPose();
        Vector3d velocity = new Vector3d();
        Vector3d omega = new Vector3d();
        // Client sub-levels use the interpolated render pose at `partialTicks`. Velocities stay
        // zero unless the instance exposes the kinematics accessor. A sub-level that is not yet
        // finalized is still rendered but flagged `STALE`.
        if (subLevel instanceof ClientSubLevel clientSubLevel) {
            pose = clientSubLevel.renderPose(partialTicks);
            if (clientSubLevel instanceof ClientSubLevelKinematicsAccessor accessor) {
                velocity.set(accessor.synaxis$getLatestNetworkedVelocity());
                omega.set(accessor.synaxis$getLatestNetworkedAngularVelocity());
            }
            if (!clientSubLevel.isFinalized()) {
                availability = PhysicsPoseAvailability.STALE;
            }
        }

        return renderPose(
            bodyId,
            pose,
            velocity,
            omega,
            toAABBd(subLevel.boundingBox()),
            toAABBi(subLevel.getPlot().getBoundingBox()),
            level,
            availability
        );
    }

    private static PhysicsRenderSnapshot renderPose(
        final BodyId bodyId,
        final Pose3dc pose,
        final Vector3dc velocity,
        final Vector3dc omega,
        final AABBdc worldAABBdc,
        final AABBic modelAABBic,
        final Level level,
        final PhysicsPoseAvailability availability
    ) {
        // Translating by the rotation point after baking makes `bodyToWorld` map v to
        // modelToWorld(v + rotationPoint). With a rotation point of (8,0,8), body origin (0,0,0)
        // therefore lands where model point (8,0,8) does. `worldToBody` is the inverse of that
        // same matrix.
        final Matrix4d modelToWorld = pose.bakeIntoMatrix(new Matrix4d());
        final Matrix4d bodyToWorld = new Matrix4d(modelToWorld)
            .translate(pose.rotationPoint());
        final Matrix4d worldToBody = new Matrix4d(bodyToWorld).invert();
        // A null level, which no caller here passes, would stamp sequence 0.
        final long sequence = level == null ? 0L : level.getGameTime();
        return new PhysicsRenderSnapshot(
            bodyId,
            pose.position(),
            pose.rotationPoint(),
            pose.orientation(),
            pose.scale(),
            velocity,
            omega,
            bodyToWorld,
            worldToBody,
            worldAABBdc,
            modelAABBic,
            sequence,
            availability
        );
    }

    private static Vector3d entityPositionWorld(final Entity entity, final float partialTicks) {
        return toVector3d(entity.getPosition(partialTicks));
    }

    private static Vector3d entityPositionWorld(
        final Entity entity,
        final float partialTicks,
        final SubLevel subLevel
    ) {
        // The previous and current positions are each taken into model space with the pose of
        // their own tick: `lastPose` for `xo`/`yo`/`zo` and `logicalPose` for the current
        // position. They are lerped there and then placed back in world space with the render
        // pose. At `partialTicks` 0.5, for example, the result is the model-space midpoint carried
        // by the body's interpolated pose, so the entity moves with the body instead of sliding
        // between world points.
        if (subLevel instanceof ClientSubLevel clientSubLevel) {
            final Vector3d start = new Vector3d(entity.xo, entity.yo, entity.zo);
            final Vector3d end = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
            clientSubLevel.lastPose().transformPositionInverse(start);
            clientSubLevel.logicalPose().transformPositionInverse(end);
            start.lerp(end, partialTicks);
            return clientSubLevel.renderPose(partialTicks).transformPosition(start, new Vector3d());
        }
        // Sub-levels that are not client sub-levels fall back to plain world-space interpolation.
        return entityPositionWorld(entity, partialTicks);
    }

    private static Vector3d toVector3d(final Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    /**
     * Used when no level has been resolved yet, so it reads the client level itself.
     */
    private static long currentSequence() {
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Both converters copy the min and max corners field by field into JOML boxes.
     */
    private static AABBd toAABBd(final BoundingBox3dc bb3d) {
        return new AABBd(bb3d.minX(), bb3d.minY(), bb3d.minZ(), bb3d.maxX(), bb3d.maxY(), bb3d.maxZ());
    }

    private static AABBi toAABBi(final BoundingBox3ic bb3i) {
        return new AABBi(bb3i.minX(), bb3i.minY(), bb3i.minZ(), bb3i.maxX(), bb3i.maxY(), bb3i.maxZ());
    }
}
