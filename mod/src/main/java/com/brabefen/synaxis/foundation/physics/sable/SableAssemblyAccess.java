package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyAccess;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyConnectionRule;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyGatherOptions;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyGatherResult;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyGatherStatus;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyRequest;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyResult;
import com.brabefen.synaxis.foundation.physics.assembly.BlockVolume;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Gathers face-connected non-air blocks and turns block sets into new Sable bodies.
 */
public final class SableAssemblyAccess implements AssemblyAccess {

    /**
     * Breadth-first over the six faces from the origin. Every non-air neighbour looked at counts
     * as checked; the gather stops with TOO_MANY_BLOCKS as soon as one more block than maxBlocks
     * would join.
     */
    @Override
    public AssemblyGatherResult gatherConnected(ServerLevel level, BlockPos origin, AssemblyGatherOptions options) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(options, "options");
        if (level.getBlockState(origin).isAir()) {
            return AssemblyGatherResult.noBlocks();
        }
        AssemblyConnectionRule rule = options.connectionRule();
        Set<BlockPos> blocks = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        blocks.add(origin.immutable());
        queue.add(origin.immutable());
        int checked = 1;
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            BlockState currentState = level.getBlockState(current);
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                if (blocks.contains(neighbor)) {
                    continue;
                }
                BlockState neighborState = level.getBlockState(neighbor);
                if (neighborState.isAir()) {
                    continue;
                }
                checked++;
                if (rule != null && !rule.canConnect(current, currentState, neighbor, neighborState, direction)) {
                    continue;
                }
                if (blocks.size() >= options.maxBlocks()) {
                    return new AssemblyGatherResult(AssemblyGatherStatus.TOO_MANY_BLOCKS, blocks, checked, BlockVolume.fromBlocks(blocks));
                }
                blocks.add(neighbor);
                queue.add(neighbor);
            }
        }
        return new AssemblyGatherResult(AssemblyGatherStatus.SUCCESS, blocks, checked, BlockVolume.fromBlocks(blocks));
    }

    /**
     * When the anchor sits in a body's plot, the new body is split from it and, if the options say
     * so, starts with that body's motion at its own center of mass.
     */
    @Override
    public Optional<AssemblyResult> assemble(ServerLevel level, AssemblyRequest request) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(request, "request");
        SubLevel containing = Sable.HELPER.getContaining(level, request.anchor());
        int movedBlocks = (int) request.blocks().stream().filter(pos -> !level.getBlockState(pos).isAir()).count();
        ServerSubLevel assembled = SubLevelAssemblyHelper.assembleBlocks(level, request.anchor(), request.blocks());
        if (assembled == null) {
            return Optional.empty();
        }
        // The body's snapshot was published when it was allocated, before its blocks and pose were
        // set; publish it again so queries in this same call see the new body where it is.
        SableSnapshots.publishInitialTo(SynaxisPhysics.runtime().body(SableBodyIds.of(level, assembled)), assembled);
        if (request.options().inheritContainingBodyMotion() && containing instanceof ServerSubLevel parent
                && SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle parentHandle = container.physicsSystem().getPhysicsHandle(parent);
            RigidBodyHandle handle = container.physicsSystem().getPhysicsHandle(assembled);
            Vector3d omega = parentHandle.getAngularVelocity(new Vector3d());
            Vector3d offset = new Vector3d(assembled.logicalPose().position()).sub(parent.logicalPose().position());
            handle.setLinearVelocity(new Vector3d(omega).cross(offset).add(parentHandle.getLinearVelocity(new Vector3d())));
            handle.setAngularVelocity(omega);
        }
        Optional<BodyId> splitFrom = Optional.ofNullable(containing).map(body -> SableBodyIds.of(level, body));
        return Optional.of(new AssemblyResult(SableBodyIds.of(level, assembled), splitFrom, movedBlocks, request.retainedVolume()));
    }
}
