/*
 * Gives client-side render code the poses of Sable sub-levels, looked up by block position or by
 * body id. It also gives the body an entity rides or is tracked by. Each lookup ends in
 * renderSubLevel, which picks an interpolated or logical pose and tags it as available, stale or
 * removed. renderPose then turns that pose into a render snapshot. Outside any sub-level the
 * result is an identity ground view, and sequence numbers come from the client level's game time.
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

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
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

@OnlyIn(Dist.CLIENT)
public final class SableClientPhysicsBackend implements PhysicsRenderLookup, PhysicsMountLookup {
    @Override
    public Optional<PhysicsRenderView> readRender(final Level level, final BlockPos pos, final float partialTicks) {
        // Null input gives no view, but a position outside every sub-level still gets the identity
        // ground view.
        if (level == null || pos == null) return Optional.empty();
        final SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        if (subLevel == null) return Optional.of(this.identityGround(level));
        return Optional.of(renderSubLevel(level, subLevel, partialTicks));
    }

    @Override
    public Optional<PhysicsRenderView> readRender(final BodyId bodyId, final float partialTicks) {
        if (bodyId == null) return Optional.empty();
        // Ground ids need no lookup and always resolve to the identity view.
        if (bodyId.isGround()) return Optional.of(PhysicsRenderSnapshot.identityGround(bodyId, currentSequence()));

        final ClientLevel level = Minecraft.getInstance().level;
        // A body in another dimension, or with no client level loaded, is reported unavailable
        // rather than empty so callers can tell it from a bad id.
        if (level == null || !level.dimension().equals(bodyId.dimension())) {
            return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, currentSequence()));
        }

        final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, level.getGameTime()));

        // The id's numeric part is looked up in the client container; an unknown id means the body
        // is not loaded here.
        final SubLevel subLevel = ((SubLevelContainer) container).getSubLevel(bodyId.id());
        if (subLevel == null) return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, level.getGameTime()));
        return Optional.of(renderSubLevel(level, subLevel, partialTicks));
    }

    @Override
    public PhysicsRenderView identityGround(final Level level) {
        return PhysicsRenderSnapshot.identityGround(level);
    }

    @Override
    public Optional<MountedBodyView> mountedBody(final Entity entity, final float partialTicks) {
        if (entity == null) return Optional.empty();
        final SubLevel subLevel = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        if (subLevel == null) {
            // An entity outside any sub-level counts as mounted only when it has a vehicle; it
            // then rides the ground, whose identity frame makes the local coordinates plain copies
            // of the world ones.
            if (entity.getVehicle() == null) return Optional.empty();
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
        final PhysicsRenderView body = renderSubLevel(entity.level(), subLevel, partialTicks);
        final Vector3d positionWorld = entityPositionWorld(entity, partialTicks, subLevel);
        // Sable's interpolated eye position is used here instead of the entity's own, so the eye
        // matches the body's render pose.
        final Vector3d eyeWorld = toVector3d(Sable.HELPER.getEyePositionInterpolated(entity, partialTicks));
        // Local coordinates come from the same view, so world and local values describe one
        // consistent frame for this partial tick.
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

    private static PhysicsRenderView renderSubLevel(final Level level, final SubLevel subLevel, final float partialTicks) {
        final BodyId bodyId = SableBodyIds.of(level, subLevel);
        // A removed sub-level still yields a snapshot built from its logical pose, flagged
        // REMOVED.
        if (subLevel.isRemoved()) return renderPose(bodyId, subLevel.logicalPose(), level, PhysicsPoseAvailability.REMOVED);

        PhysicsPoseAvailability availability = PhysicsPoseAvailability.AVAILABLE;
        Pose3dc pose = subLevel.logicalPose();
        // Only client sub-levels have an interpolated render pose; any other sub-level type uses
        // its logical pose and stays AVAILABLE.
        if (subLevel instanceof final ClientSubLevel clientSubLevel) {
            pose = clientSubLevel.renderPose(partialTicks);
            // A client sub-level that is not finalized still renders, but callers are told its
            // pose is STALE.
            if (!clientSubLevel.isFinalized()) availability = PhysicsPoseAvailability.STALE;
        }
        return renderPose(bodyId, pose, level, availability);
    }

    private static PhysicsRenderSnapshot renderPose(final BodyId bodyId, final Pose3dc pose, final Level level, final PhysicsPoseAvailability availability) {
        final Matrix4d modelToWorld = pose.bakeIntoMatrix(new Matrix4d());
        // Same body-frame construction as the server snapshot: the body origin is the pose's
        // rotation point in model space.
        final Matrix4d bodyToWorld = new Matrix4d(modelToWorld).translate(pose.rotationPoint());
        final Matrix4d worldToBody = new Matrix4d(bodyToWorld).invert();
        // With no level the sequence is 0; otherwise it is the level's game time, so every
        // snapshot in one tick shares a number.
        final long sequence = level == null ? 0L : level.getGameTime();
        return new PhysicsRenderSnapshot(
                bodyId,
                pose.position(),
                pose.rotationPoint(),
                pose.orientation(),
                pose.scale(),
                bodyToWorld,
                worldToBody,
                sequence,
                availability
        );
    }

    private static Vector3d entityPositionWorld(final Entity entity, final float partialTicks) {
        return toVector3d(entity.getPosition(partialTicks));
    }

    private static Vector3d entityPositionWorld(final Entity entity, final float partialTicks, final SubLevel subLevel) {
        // For a body with an interpolated pose, the entity's previous and current positions are
        // each taken into the body frame of their own tick (lastPose and logicalPose). They are
        // blended there, then placed with the render pose. With partialTicks 0.25 the local point
        // lies a quarter of the way from start to end. The body's own movement comes only from
        // renderPose.
        if (subLevel instanceof final ClientSubLevel clientSubLevel) {
            // Interpolate in the sub-level's local frame, then map back with the render pose.
            final Vector3d start = new Vector3d(entity.xo, entity.yo, entity.zo);
            final Vector3d end = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
            clientSubLevel.lastPose().transformPositionInverse(start);
            clientSubLevel.logicalPose().transformPositionInverse(end);
            start.lerp(end, partialTicks);
            return clientSubLevel.renderPose(partialTicks).transformPosition(start, new Vector3d());
        }
        // Any other sub-level type uses plain world-space interpolation.
        return entityPositionWorld(entity, partialTicks);
    }

    private static Vector3d toVector3d(final Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    private static long currentSequence() {
        // Body-id lookups have no level argument, so the sequence comes from the current client
        // level, or is 0 when none is loaded.
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }
}
