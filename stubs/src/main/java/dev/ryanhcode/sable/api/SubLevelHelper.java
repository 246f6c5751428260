// Stand-in for Sable's dev.ryanhcode.sable.api.SubLevelHelper: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Finds bodies by position and moves points between a body's plot (model space) and the world.
 * A point inside a plot belongs to that plot's body; any other point is already in the world.
 */
public class SubLevelHelper {
    private final Map<Entity, SubLevel> tracking = Collections.synchronizedMap(new WeakHashMap<>());

    /** The body whose plot holds the block position, or null. */
    @Nullable
    public SubLevel getContaining(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        SubLevel subLevel = container.getContaining(pos);
        return subLevel == null || subLevel.isRemoved() ? null : subLevel;
    }

    @Nullable
    public SubLevel getContaining(Level level, Vec3 pos) {
        return pos == null ? null : getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
    }

    /** Records the body an entity moves with (null clears it). */
    public void setTrackingSubLevel(Entity entity, @Nullable SubLevel subLevel) {
        if (subLevel == null) {
            tracking.remove(entity);
        } else {
            tracking.put(entity, subLevel);
        }
    }

    /**
     * The body the entity moves with: the one recorded for it, else the body whose plot holds its
     * vehicle, else the body whose plot holds the entity itself.
     */
    @Nullable
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        if (entity == null) {
            return null;
        }
        SubLevel tracked = tracking.get(entity);
        if (tracked != null && !tracked.isRemoved()) {
            return tracked;
        }
        Entity vehicle = entity.getVehicle();
        if (vehicle != null) {
            SubLevel ofVehicle = getContaining(vehicle.level(), vehicle.blockPosition());
            if (ofVehicle != null) {
                return ofVehicle;
            }
        }
        return getContaining(entity.level(), entity.blockPosition());
    }

    /** The entity's eye in world space at the partial tick. */
    public Vec3 getEyePositionInterpolated(Entity entity, float partialTicks) {
        Vec3 eye = entity.getEyePosition(partialTicks);
        SubLevel subLevel = getContaining(entity.level(), eye);
        if (subLevel == null) {
            return eye;
        }
        Pose3dc pose = subLevel instanceof ClientSubLevel client ? client.renderPose(partialTicks) : subLevel.logicalPose();
        Vector3d world = pose.transformPosition(new Vector3d(eye.x, eye.y, eye.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /** The point in world space: a point in a plot is carried out by its body's pose. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel subLevel = getContaining(level, pos);
        if (subLevel == null) {
            return pos;
        }
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(pos.x, pos.y, pos.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /** Squared distance between two points after both are carried into world space. */
    public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
        Vec3 wa = projectOutOfSubLevel(level, a);
        Vec3 wb = projectOutOfSubLevel(level, b);
        double dx = wa.x - wb.x;
        double dy = wa.y - wb.y;
        double dz = wa.z - wb.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The body and every body joined to it through live constraints, the body first. */
    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        LinkedHashSet<SubLevel> chain = new LinkedHashSet<>();
        if (subLevel == null) {
            return chain;
        }
        chain.add(subLevel);
        if (!(subLevel instanceof ServerSubLevel serverSubLevel)
                || !(serverSubLevel.getContainer() instanceof ServerSubLevelContainer container)) {
            return chain;
        }
        Deque<ServerSubLevel> queue = new ArrayDeque<>();
        queue.add(serverSubLevel);
        Collection<PhysicsConstraintHandle> constraints = container.physicsSystem().getPipeline().getConstraints();
        while (!queue.isEmpty()) {
            ServerSubLevel current = queue.poll();
            for (PhysicsConstraintHandle handle : constraints) {
                if (!(handle instanceof RapierConstraintHandle rapier) || !rapier.isValid() || !rapier.involves(current)) {
                    continue;
                }
                PhysicsPipelineBody other = rapier.bodyA() == current ? rapier.bodyB() : rapier.bodyA();
                if (other instanceof ServerSubLevel next && !next.isRemoved() && chain.add(next)) {
                    queue.add(next);
                }
            }
        }
        return chain;
    }

    /** The bodies that must load with this one: its connected chain. */
    public static Collection<ServerSubLevel> getLoadingDependencyChain(ServerSubLevel subLevel) {
        Set<ServerSubLevel> out = new LinkedHashSet<>();
        for (SubLevel member : getConnectedChain(subLevel)) {
            if (member instanceof ServerSubLevel serverMember) {
                out.add(serverMember);
            }
        }
        return out;
    }
}
