/*
 * Keeps, per dimension, an index from unordered body pairs to the keys of their no-contact
 * constraints, and creates or removes those constraints through SableConstraintAccess. The index
 * is rebuilt from the ConstraintRuntime mirror's records whenever the mirror's version for a
 * dimension differs from the one last stored, so each public call runs syncIndexIfChanged before
 * reading or writing it. After a write the current mirror version is stored again, so the entry
 * just written is kept until the mirror moves on. BodyPair orders its bodies by UUID, so either
 * argument order finds the same entry and key.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkAccess;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkSpan;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintMirrorRecord;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.owner.SystemConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactAccess;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactRelation;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactUpdateResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;

public final class SableNoContactAccess implements NoContactAccess {
    /**
     * keyName joins this prefix with the two ordered body UUIDs, giving each pair one fixed key
     * path.
     */
    private static final String KEY_PREFIX = "no_contact/";
    private static final ResourceLocation OWNER_SYSTEM = Synaxis.id("no_contact");
    private static final ResourceLocation OWNER_ID = Synaxis.id("global");

    private final SableConstraintAccess constraints;
    private final ConstraintRuntime mirror;
    private final BodyChunkAccess bodyChunks;
    /**
     * Per-dimension pair index; a rebuild replaces a dimension's whole map rather than editing it.
     */
    private final ConcurrentMap<ResourceKey<Level>, ConcurrentMap<BodyPair, ConstraintKey>> keysByDimension = new ConcurrentHashMap<>();
    /**
     * Mirror version that the matching index map was last built or written against; a missing
     * entry forces a rebuild.
     */
    private final ConcurrentMap<ResourceKey<Level>, Long> indexVersionsByDimension = new ConcurrentHashMap<>();

    public SableNoContactAccess(SableConstraintAccess constraints, ConstraintRuntime mirror, BodyChunkAccess bodyChunks) {
        this.constraints = constraints;
        this.mirror = mirror;
        this.bodyChunks = bodyChunks;
    }

    @Override
    public NoContactUpdateResult put(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        Optional<NoContactUpdateResult> invalid = validate(level, bodyA, bodyB);
        if (invalid.isPresent()) {
            return invalid.get();
        }
        syncIndexIfChanged(level);
        // validate has already checked that both bodies share the level's dimension, so
        // BodyPair.of cannot throw here.
        BodyPair pair = BodyPair.of(bodyA, bodyB);
        ConcurrentMap<BodyPair, ConstraintKey> keys = keys(level.dimension());
        if (keys.containsKey(pair)) {
            return NoContactUpdateResult.ALREADY_EXISTS;
        }
        ConstraintKey key = keyFor(level.dimension(), pair);
        Optional<BodyChunkSpan> spanA = bodyChunks.chunkSpan(level, pair.first());
        Optional<BodyChunkSpan> spanB = bodyChunks.chunkSpan(level, pair.second());
        // The spec anchors each side at its chunk span's center, so both spans are needed; without
        // one nothing is stored and the call reports INVALID_SELECTION.
        if (spanA.isEmpty() || spanB.isEmpty()) {
            return NoContactUpdateResult.INVALID_SELECTION;
        }
        NoContactConstraintSpec spec = new NoContactConstraintSpec(
                pair.first(),
                pair.second(),
                spanA.get().centerAnchor(),
                spanB.get().centerAnchor(),
                new Quaterniond()
        );
        constraints.replace(key, spec);
        keys.put(pair, key);
        // Reading the version only after replace means that if replace moved the mirror's version,
        // the change is already counted, and the next sync keeps this entry instead of rebuilding.
        indexVersionsByDimension.put(level.dimension(), mirror.recordVersion(level.dimension()));
        // CREATED when the constraint access already reports the key active, QUEUED otherwise; in
        // both cases the pair now counts as existing.
        return constraints.isActive(key) ? NoContactUpdateResult.CREATED : NoContactUpdateResult.QUEUED;
    }

    @Override
    public NoContactUpdateResult remove(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        Optional<NoContactUpdateResult> invalid = validate(level, bodyA, bodyB);
        if (invalid.isPresent()) {
            return invalid.get();
        }
        syncIndexIfChanged(level);
        BodyPair pair = BodyPair.of(bodyA, bodyB);
        // Removing from the index also yields the key in one step; a pair that was never indexed
        // gives null and NOT_FOUND without touching constraints.
        ConstraintKey key = keys(level.dimension()).remove(pair);
        if (key == null) {
            return NoContactUpdateResult.NOT_FOUND;
        }
        constraints.remove(key);
        indexVersionsByDimension.put(level.dimension(), mirror.recordVersion(level.dimension()));
        return NoContactUpdateResult.REMOVED;
    }

    @Override
    public int removeBody(ServerLevel level, BodyId body) {
        // Unlike validate, null or mismatched arguments give a count of 0 rather than a result
        // code, and ground bodies are not rejected.
        if (level == null || body == null || !level.dimension().equals(body.dimension())) {
            return 0;
        }
        syncIndexIfChanged(level);
        ConcurrentMap<BodyPair, ConstraintKey> keys = keys(level.dimension());
        // Matching pairs are collected first and removed in a second pass; a pair whose remove
        // returns null, because another caller took it meanwhile, is neither counted nor removed
        // from constraints a second time.
        ArrayList<BodyPair> removing = new ArrayList<>();
        for (BodyPair pair : keys.keySet()) {
            if (pair.touches(body)) {
                removing.add(pair);
            }
        }
        int removed = 0;
        for (BodyPair pair : removing) {
            ConstraintKey key = keys.remove(pair);
            if (key != null) {
                constraints.remove(key);
                removed++;
            }
        }
        // The version is stored only when something was removed, so a call that matched nothing
        // leaves the stored version alone.
        if (removed > 0) {
            indexVersionsByDimension.put(level.dimension(), mirror.recordVersion(level.dimension()));
        }
        return removed;
    }

    @Override
    public boolean exists(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        if (validate(level, bodyA, bodyB).isPresent()) {
            return false;
        }
        syncIndexIfChanged(level);
        return keys(level.dimension()).containsKey(BodyPair.of(bodyA, bodyB));
    }

    @Override
    public List<NoContactRelation> relations(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        syncIndexIfChanged(level);
        ArrayList<NoContactRelation> relations = new ArrayList<>();
        for (Map.Entry<BodyPair, ConstraintKey> entry : keys(level.dimension()).entrySet()) {
            BodyPair pair = entry.getKey();
            // Each relation's active flag is read live from the constraint access for that pair's
            // key.
            relations.add(new NoContactRelation(pair.first(), pair.second(), constraints.isActive(entry.getValue())));
        }
        // Sorted by first body UUID, then second; because BodyPair already orders each pair,
        // bodyA's id is never greater than bodyB's. The returned list is an unmodifiable copy.
        relations.sort(Comparator.comparing((NoContactRelation relation) -> relation.bodyA().id())
                .thenComparing(relation -> relation.bodyB().id()));
        return List.copyOf(relations);
    }

    public void onLevelReady(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Builds or refreshes the index for the level ahead of the first put, remove or query.
        syncIndexIfChanged(level);
    }

    private void syncIndexIfChanged(ServerLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        long revision = mirror.recordVersion(dimension);
        Long indexedRevision = indexVersionsByDimension.get(dimension);
        // The cached map is reused only when a version is stored, equals the mirror's, and a map
        // exists; for example stored 5 and mirror 5 reuses it, while mirror 6 or a cleared state
        // rebuilds.
        if (indexedRevision != null && indexedRevision == revision && keysByDimension.containsKey(dimension)) {
            return;
        }
        ConcurrentMap<BodyPair, ConstraintKey> rebuilt = new ConcurrentHashMap<>();
        for (ConstraintMirrorRecord record : mirror.records(dimension)) {
            // Only no-contact specs whose two bodies are both in this level's dimension enter the
            // index, which also keeps BodyPair.of from throwing; if two records share a pair, the
            // one seen last wins.
            if (!(record.spec() instanceof NoContactConstraintSpec noContact)) {
                continue;
            }
            if (!validBodiesInLevel(level, noContact.bodyA(), noContact.bodyB())) {
                continue;
            }
            rebuilt.put(BodyPair.of(noContact.bodyA(), noContact.bodyB()), record.key());
        }
        keysByDimension.put(dimension, rebuilt);
        indexVersionsByDimension.put(dimension, revision);
    }

    /**
     * Drops every indexed pair touching the body from the index only, without calling
     * constraints.remove as removeBody does, then stores the current mirror version so the trimmed
     * index is kept.
     */
    public void onBodyRemoved(ServerLevel level, BodyId body) {
        if (level == null || body == null) {
            return;
        }
        syncIndexIfChanged(level);
        // Uses get rather than keys(), so a dimension with no index map is left without one.
        ConcurrentMap<BodyPair, ConstraintKey> keys = keysByDimension.get(level.dimension());
        if (keys == null) {
            return;
        }
        keys.keySet().removeIf(pair -> pair.touches(body));
        indexVersionsByDimension.put(level.dimension(), mirror.recordVersion(level.dimension()));
    }

    public void clearSessionState() {
        // Emptying both maps makes the next call for any dimension rebuild its index from the
        // mirror.
        keysByDimension.clear();
        indexVersionsByDimension.clear();
    }

    private ConcurrentMap<BodyPair, ConstraintKey> keys(ResourceKey<Level> dimension) {
        // Creates an empty map on first use; after syncIndexIfChanged the dimension normally
        // already has one.
        return keysByDimension.computeIfAbsent(dimension, ignored -> new ConcurrentHashMap<>());
    }

    /**
     * Checks run in order and the first failure wins: null, then dimension mismatch, then ground,
     * then same body; a ground body paired with itself therefore reports GROUND_UNSUPPORTED, not
     * SAME_BODY.
     */
    private static Optional<NoContactUpdateResult> validate(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        if (level == null || bodyA == null || bodyB == null) {
            return Optional.of(NoContactUpdateResult.INVALID_SELECTION);
        }
        if (!validBodiesInLevel(level, bodyA, bodyB)) {
            return Optional.of(NoContactUpdateResult.INVALID_DIMENSION);
        }
        if (bodyA.isGround() || bodyB.isGround()) {
            return Optional.of(NoContactUpdateResult.GROUND_UNSUPPORTED);
        }
        if (bodyA.equals(bodyB)) {
            return Optional.of(NoContactUpdateResult.SAME_BODY);
        }
        return Optional.empty();
    }

    private static boolean validBodiesInLevel(ServerLevel level, BodyId bodyA, BodyId bodyB) {
        return bodyA.dimension().equals(level.dimension()) && bodyB.dimension().equals(level.dimension());
    }

    private static ConstraintKey keyFor(ResourceKey<Level> dimension, BodyPair pair) {
        // All no-contact constraints in a dimension share one SystemConstraintOwner built from the
        // fixed system and owner ids, and differ only by the pair-based name.
        return new ConstraintKey(new SystemConstraintOwner(dimension, OWNER_SYSTEM, OWNER_ID), keyName(pair));
    }

    private static ResourceLocation keyName(BodyPair pair) {
        return Synaxis.id(KEY_PREFIX + pair.first().id() + "/" + pair.second().id());
    }

    /**
     * Unordered pair of bodies from one dimension, stored in UUID order so equality and hashing
     * ignore the order the caller gave.
     */
    private record BodyPair(BodyId first, BodyId second) {
        private static BodyPair of(BodyId a, BodyId b) {
            if (!a.dimension().equals(b.dimension())) {
                throw new IllegalArgumentException("No-contact body pair requires matching dimensions");
            }
            // The smaller UUID goes first and equal ids keep the given order; if a's id compares
            // greater than b's, the pair is stored as (b, a).
            return compare(a.id(), b.id()) <= 0 ? new BodyPair(a, b) : new BodyPair(b, a);
        }

        private boolean touches(BodyId body) {
            return first.equals(body) || second.equals(body);
        }

        private static int compare(UUID a, UUID b) {
            return a.compareTo(b);
        }
    }
}
