/*
 * Server-side entry points for no-contact pairs, all delegating to SynaxisPhysics.noContacts().
 * They create one pair from two selections, create every pair among bodies inside a box, restore a
 * pair during blueprint placement, clear all pairs of one body, and list current relations.
 * Results come back as records with a success flag and a message key, which the tool actions turn
 * into player messages.
 */
package com.brabefen.synaxis.compat.sableblueprint.nocontact;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactUpdateResult;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class NoContactConstraintService {
    private NoContactConstraintService() {
    }

    /**
     * Null selections fail with "invalid_selection". Otherwise the success flag and message key
     * are taken directly from the physics put result.
     */
    public static OperationResult createOrReplace(ServerLevel level, SelectionHit first, SelectionHit second) {
        if (first == null || second == null) {
            return OperationResult.failure("invalid_selection");
        }
        return result(SynaxisPhysics.noContacts().put(level, first.body(), second.body()));
    }

    /**
     * Builds the box from two corners, collects the non-ground bodies in this dimension that
     * intersect it, and applies put to each unordered pair. It refuses to run with fewer than two
     * bodies or more pairs than maxPairs, and a non-positive maxPairs is an invalid selection.
     */
    public static AreaOperationResult createInArea(
            ServerLevel level,
            Vector3dc firstCorner,
            Vector3dc secondCorner,
            int maxPairs
    ) {
        if (level == null || firstCorner == null || secondCorner == null || maxPairs <= 0) {
            return AreaOperationResult.failure("invalid_selection", 0, 0L, 0, 0, 0, 0);
        }
        // The box grows by 1/32 block on every side, so a body touching a face of the box still
        // counts.
        AABB bounds = boundsBetween(firstCorner, secondCorner).inflate(0.03125D);
        // Sorting by UUID makes the pair iteration order stable for the same set of bodies.
        List<BodyId> bodies = SynaxisPhysics.spatialQueries().bodiesIntersecting(level, bounds).stream()
                .filter(body -> body != null && !body.isGround() && body.dimension().equals(level.dimension()))
                .sorted(Comparator.comparing(BodyId::id))
                .toList();
        if (bodies.size() < 2) {
            return AreaOperationResult.failure("area_not_enough_bodies", bodies.size(), 0L, 0, 0, 0, 0);
        }
        // Computed as a long so large body counts cannot overflow. For example, 141 bodies give
        // 9870 pairs, which is allowed under a cap of 10,000, while 142 bodies give 10,011 pairs
        // and are rejected.
        long pairCount = pairCount(bodies.size());
        if (pairCount > maxPairs) {
            return AreaOperationResult.failure("area_too_many_pairs", bodies.size(), pairCount, 0, 0, 0, 0);
        }

        int created = 0;
        int queued = 0;
        int alreadyExists = 0;
        int failed = 0;
        // Starting j at i + 1 visits each unordered pair once and never pairs a body with itself.
        for (int i = 0; i < bodies.size(); i++) {
            BodyId bodyA = bodies.get(i);
            for (int j = i + 1; j < bodies.size(); j++) {
                NoContactUpdateResult result = SynaxisPhysics.noContacts().put(level, bodyA, bodies.get(j));
                switch (result) {
                    case CREATED -> created++;
                    case QUEUED -> queued++;
                    case ALREADY_EXISTS -> alreadyExists++;
                    // Any result other than the three counted kinds is tallied as failed. The area
                    // call still reports success, and partialFailure then flags the failures.
                    default -> failed++;
                }
            }
        }
        return AreaOperationResult.success("area_applied", bodies.size(), pairCount, created, queued, alreadyExists, failed);
    }

    /**
     * Unlike createOrReplace, this does no null check and passes the bodies straight to put.
     */
    public static OperationResult restore(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        return result(SynaxisPhysics.noContacts().put(level, bodyA, bodyB));
    }

    /**
     * Returns the number of pairs removed for the body, as reported by removeBody.
     */
    public static int clearBody(ServerLevel level, BodyId body) {
        return SynaxisPhysics.noContacts().removeBody(level, body);
    }

    /**
     * Copies each physics relation into this package's NoContactRelation, including its active
     * flag.
     */
    public static List<NoContactRelation> relations(ServerLevel level) {
        return SynaxisPhysics.noContacts().relations(level).stream()
                .map(relation -> new NoContactRelation(relation.bodyA(), relation.bodyB(), relation.active()))
                .toList();
    }

    private static OperationResult result(NoContactUpdateResult result) {
        return new OperationResult(result.success(), result.messageKey());
    }

    /**
     * Taking min and max on each axis lets the two corners be given in any order.
     */
    private static AABB boundsBetween(Vector3dc first, Vector3dc second) {
        return new AABB(
                Math.min(first.x(), second.x()),
                Math.min(first.y(), second.y()),
                Math.min(first.z(), second.z()),
                Math.max(first.x(), second.x()),
                Math.max(first.y(), second.y()),
                Math.max(first.z(), second.z())
        );
    }

    /**
     * Computes n(n-1)/2, the number of unordered pairs. For example, 5 bodies give 10 pairs.
     */
    private static long pairCount(int bodyCount) {
        return (long) bodyCount * (long) (bodyCount - 1) / 2L;
    }

    /**
     * The hit point is stored as a fresh copy. A null hit point becomes the origin.
     */
    public record SelectionHit(BodyId body, Vector3dc worldHit) {
        public SelectionHit {
            if (body == null) {
                throw new IllegalArgumentException("No-contact selection requires a body");
            }
            worldHit = worldHit == null ? new Vector3d() : new Vector3d(worldHit);
        }
    }

    public record OperationResult(boolean success, String messageKey) {
        public static OperationResult success(String messageKey) {
            return new OperationResult(true, messageKey);
        }

        public static OperationResult failure(String messageKey) {
            return new OperationResult(false, messageKey);
        }
    }

    public record AreaOperationResult(
            boolean success,
            String messageKey,
            int bodyCount,
            long pairCount,
            int created,
            int queued,
            int alreadyExists,
            int failed
    ) {
        public static AreaOperationResult success(
                String messageKey,
                int bodyCount,
                long pairCount,
                int created,
                int queued,
                int alreadyExists,
                int failed
        ) {
            return new AreaOperationResult(true, messageKey, bodyCount, pairCount, created, queued, alreadyExists, failed);
        }

        public static AreaOperationResult failure(
                String messageKey,
                int bodyCount,
                long pairCount,
                int created,
                int queued,
                int alreadyExists,
                int failed
        ) {
            return new AreaOperationResult(false, messageKey, bodyCount, pairCount, created, queued, alreadyExists, failed);
        }

        /**
         * True only for a successful area run in which at least one put failed. A failed run never
         * counts as partial.
         */
        public boolean partialFailure() {
            return success && failed > 0;
        }
    }

    public record NoContactRelation(BodyId bodyA, BodyId bodyB, boolean active) {
    }
}
