/*
 * Maps a client block hit to the block position whose block entity should stand for it. It packs
 * that position, the raw hit point, the block entity and any physics body found there into a
 * ResolvedHit. candidates builds an ordered list of positions to try, resolve scans that list with
 * looser tests each pass, and resolved builds the record. The record answers endpoint questions by
 * checking whether its block entity is a CimulinkEndpointProvider.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.LinkedHashSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CimulinkClientHitResolver {

    /**
     * Small inward step that pushes a hit point lying exactly on a face back into the block that
     * was struck.
     */
    private static final double FACE_EPSILON = 1.0e-5d;

    private CimulinkClientHitResolver() {
    }

    /**
     * Returns empty only for null arguments and otherwise always returns a hit. The first pass
     * wants an endpoint provider, the second accepts any block entity, and the last falls back to
     * the first candidate with no block entity. So an endpoint one candidate later still beats a
     * plain block entity earlier in the order.
     */
    public static Optional<ResolvedHit> resolve(Level level, BlockHitResult hitResult) {
        if (level == null || hitResult == null) {
            return Optional.empty();
        }
        LinkedHashSet<BlockPos> candidates = candidates(hitResult);
        for (BlockPos candidate : candidates) {
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (blockEntity instanceof CimulinkEndpointProvider) {
                return Optional.of(resolved(level, hitResult, candidate, blockEntity));
            }
        }
        for (BlockPos candidate : candidates) {
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (blockEntity != null) {
                return Optional.of(resolved(level, hitResult, candidate, blockEntity));
            }
        }
        BlockPos fallback = candidates.stream()
                .findFirst()
                .orElse(hitResult.getBlockPos());
        return Optional.of(resolved(level, hitResult, fallback, null));
    }

    /**
     * The LinkedHashSet keeps insertion order and drops repeats. Example: a hit on the UP face at
     * y = 65.0 subtracts 1e-5 in y, giving y = 64.99999 and block 64. The raw point then gives
     * block 65, and getBlockPos, usually 64, is dropped as a duplicate.
     */
    private static LinkedHashSet<BlockPos> candidates(BlockHitResult hitResult) {
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        Vec3 location = hitResult.getLocation();
        Direction direction = hitResult.getDirection();
        if (location != null && direction != null) {
            Vec3 inward = Vec3.atLowerCornerOf(direction.getNormal()).scale(FACE_EPSILON);
            candidates.add(BlockPos.containing(location.subtract(inward)));
            candidates.add(BlockPos.containing(location));
        }
        // Added last so the set is never empty, even when location or direction is null.
        candidates.add(hitResult.getBlockPos());
        return candidates;
    }

    private static ResolvedHit resolved(Level level, BlockHitResult hitResult, BlockPos modelPos, BlockEntity blockEntity) {
        return new ResolvedHit(modelPos, hitResult.getLocation(), Optional.ofNullable(blockEntity), SynaxisPhysics.bodyAt(level, modelPos));
    }

    public record ResolvedHit(
            BlockPos modelPos,
            Vec3 modelHitPos,
            Optional<BlockEntity> blockEntity,
            Optional<BodyId> bodyId
    ) {
        /**
         * Empty when no block entity was found or when it does not implement the provider
         * interface.
         */
        public Optional<CimulinkEndpointProvider> endpointProvider() {
            return blockEntity.filter(CimulinkEndpointProvider.class::isInstance)
                    .map(CimulinkEndpointProvider.class::cast);
        }

        public Optional<EndpointId> endpointId() {
            return endpointProvider().map(provider -> provider.endpoint().id());
        }
    }
}
