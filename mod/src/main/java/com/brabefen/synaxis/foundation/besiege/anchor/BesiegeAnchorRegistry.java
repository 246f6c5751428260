/*
 * Keeps one level's anchors and anchor-linked constraints in memory, with every public method
 * synchronized on the instance. Anchors live in one BesiegeBodyAnchorRegistry per body, and
 * anchorBodies maps each owner position to its body. Body aliases are held in a pair of inverse
 * maps. Constraints are stored by id and indexed under each anchor they touch, so lookups by
 * anchor need no scan. Alias and constraint changes run the dirty listener, while the
 * package-private load methods replace state without running it.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class BesiegeAnchorRegistry {
    /**
     * This runs after alias and constraint changes; the constructor swaps a null listener for a
     * no-op so it can always be called.
     */
    private final Runnable dirtyListener;
    /**
     * bodiesByAlias and aliasesByBody are inverses: every write goes to both, so a body has one
     * stored alias and an alias names one body.
     */
    private final Map<String, BodyId> bodiesByAlias = new LinkedHashMap<>();
    private final Map<BodyId, String> aliasesByBody = new LinkedHashMap<>();
    private final Map<BodyId, BesiegeBodyAnchorRegistry> bodyRegistries = new LinkedHashMap<>();
    /**
     * Maps each anchor owner position to the body whose per-body registry holds it, so a lookup by
     * position goes straight to one registry.
     */
    private final Map<WorldBlockPos, BodyId> anchorBodies = new LinkedHashMap<>();
    private final Map<String, BesiegeAnchorConstraintRecord> constraintsById = new LinkedHashMap<>();
    /**
     * Maps an anchor position to the ids of constraints whose owner or either end is that
     * position; insertion-ordered sets keep row order stable.
     */
    private final Map<WorldBlockPos, Set<String>> constraintIdsByAnchor = new LinkedHashMap<>();

    public BesiegeAnchorRegistry(Runnable dirtyListener) {
        this.dirtyListener = dirtyListener == null ? () -> {
        } : dirtyListener;
    }

    public synchronized String bodyAlias(BodyId body) {
        if (body == null) {
            return "";
        }
        // For a body with no stored alias, the default is computed without being stored, so it can
        // differ from the alias ensureBodyAlias later stores after a clash.
        return aliasesByBody.getOrDefault(body, BesiegeAnchorNames.defaultBodyAlias(body));
    }

    public synchronized Optional<BesiegeAnchorAddress> address(WorldBlockPos owner) {
        BodyId body = anchorBodies.get(owner);
        if (body == null) {
            return Optional.empty();
        }
        BesiegeAnchorRecord record = bodyRegistry(body).record(owner).orElse(null);
        if (record == null) {
            return Optional.empty();
        }
        // The address uses the body's current alias plus the record's local id, and its
        // constructor validates both again.
        return Optional.of(new BesiegeAnchorAddress(bodyAlias(body), record.localId()));
    }

    public synchronized Optional<BesiegeAnchorRecord> anchor(WorldBlockPos owner) {
        BodyId body = anchorBodies.get(owner);
        return body == null ? Optional.empty() : bodyRegistry(body).record(owner);
    }

    public synchronized BesiegeAnchorRegistrationResult upsertAnchor(BesiegeAnchorRecord record) {
        Objects.requireNonNull(record, "record");
        // The alias is stored even when the upsert is later refused, so resolve can find the body
        // by alias.
        ensureBodyAlias(record.body());
        BodyId previousBody = anchorBodies.get(record.owner());
        // When an owner position moves to another body, it is first removed from the old body's
        // registry so it is not left in both.
        if (previousBody != null && !previousBody.equals(record.body())) {
            bodyRegistry(previousBody).unregister(record.owner());
            anchorBodies.remove(record.owner());
        }
        // Only an accepted record is mapped to its body. A refused move therefore leaves the
        // position mapped to no body.
        BesiegeAnchorRegistrationResult result = bodyRegistry(record.body()).upsert(record);
        if (result.registered()) {
            anchorBodies.put(record.owner(), record.body());
        }
        return result;
    }

    public synchronized BesiegeAnchorRegistrationResult canUseLocalId(WorldBlockPos owner, BodyId body, String localId) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(body, "body");
        return bodyRegistry(body).canUseLocalId(owner, localId);
    }

    public synchronized void setBodyAlias(BodyId body, String alias) {
        Objects.requireNonNull(body, "body");
        String sanitized = BesiegeAnchorNames.require(alias, "body alias");
        BodyId existing = bodiesByAlias.get(sanitized);
        // An alias held by another body is refused. Giving a body the alias it already has returns
        // early without marking dirty.
        if (existing != null && !existing.equals(body)) {
            throw new IllegalArgumentException("Body ID '" + sanitized + "' is already registered");
        }
        String previous = aliasesByBody.put(body, sanitized);
        if (Objects.equals(previous, sanitized)) {
            return;
        }
        if (previous != null) {
            // remove(key, value) drops the old alias only while it still points at this body.
            bodiesByAlias.remove(previous, body);
        }
        bodiesByAlias.put(sanitized, body);
        dirtyListener.run();
    }

    public synchronized Optional<BesiegeAnchorRecord> resolve(BesiegeAnchorAddress address) {
        if (address == null) {
            return Optional.empty();
        }
        BodyId body = bodiesByAlias.get(address.bodyAlias());
        if (body == null) {
            return Optional.empty();
        }
        // Only stored aliases are searched, so a body whose default alias was never stored cannot
        // be resolved, even though bodyAlias reports that alias.
        return bodyRegistry(body).resolve(address.localId());
    }

    public synchronized List<BesiegeAnchorRecord> anchors(BodyId body) {
        if (body == null) {
            return List.of();
        }
        return bodyRegistry(body).records();
    }

    public synchronized List<BesiegeAnchorRecord> anchors() {
        ArrayList<BesiegeAnchorRecord> records = new ArrayList<>();
        // Concatenates each body's records in body insertion order and returns an unmodifiable
        // snapshot.
        bodyRegistries.values().forEach(registry -> records.addAll(registry.records()));
        return List.copyOf(records);
    }

    public synchronized void upsertConstraint(BesiegeAnchorConstraintRecord record) {
        Objects.requireNonNull(record, "record");
        // When a record replaces one with the same id, the old record's index entries are removed
        // first, because its anchors may differ from the new record's.
        BesiegeAnchorConstraintRecord previous = constraintsById.put(record.id(), record);
        if (previous != null) {
            unindexConstraint(previous);
        }
        indexConstraint(record);
        dirtyListener.run();
    }

    public synchronized List<BesiegeAnchorConstraintRecord> relatedConstraints(WorldBlockPos anchor) {
        Set<String> ids = constraintIdsByAnchor.get(anchor);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        // Ids whose record is gone are skipped instead of yielding nulls.
        return ids.stream()
                .map(constraintsById::get)
                .filter(java.util.Objects::nonNull)
                .toList();
    }

    public synchronized List<BesiegeAnchorConstraintRow> constraintRows(WorldBlockPos anchor) {
        return relatedConstraints(anchor).stream()
                .map(record -> row(anchor, record))
                .toList();
    }

    public synchronized int removeOwnedConstraints(WorldBlockPos ownerAnchor, ConstraintAccess constraints) {
        // Owned records are listed first and removed afterwards, so the index sets are not changed
        // while they are being read.
        List<BesiegeAnchorConstraintRecord> owned = relatedConstraints(ownerAnchor).stream()
                .filter(record -> record.ownedBy(ownerAnchor))
                .toList();
        owned.forEach(record -> removeConstraint(record, constraints));
        return owned.size();
    }

    public synchronized boolean removeRelatedConstraint(WorldBlockPos anchor, String relationId, ConstraintAccess constraints) {
        BesiegeAnchorConstraintRecord record = constraintsById.get(relationId);
        // The relation must touch the given anchor as owner or as either end; otherwise nothing is
        // removed and false is returned.
        if (record == null || !record.contains(anchor)) {
            return false;
        }
        removeConstraint(record, constraints);
        return true;
    }

    public synchronized void unregisterAnchor(WorldBlockPos owner) {
        BodyId body = anchorBodies.remove(owner);
        if (body != null) {
            bodyRegistry(body).unregister(owner);
            return;
        }
        bodyRegistries.values().forEach(registry -> registry.unregister(owner));
    }

    /**
     * Both snapshot methods return copied lists, so callers such as saving code do not iterate the
     * live maps.
     */
    synchronized List<Map.Entry<BodyId, String>> bodyAliases() {
        return new ArrayList<>(aliasesByBody.entrySet());
    }

    synchronized List<BesiegeAnchorConstraintRecord> constraintRecords() {
        return new ArrayList<>(constraintsById.values());
    }

    /**
     * When two bodies share an alias after trimming, the first in the map's iteration order keeps
     * it and the other is left with no stored alias. An invalid alias throws with the maps only
     * partly filled.
     */
    synchronized void loadBodyAliases(Map<BodyId, String> aliases) {
        bodiesByAlias.clear();
        aliasesByBody.clear();
        aliases.forEach((body, alias) -> {
            String sanitized = BesiegeAnchorNames.require(alias, "body alias");
            if (!bodiesByAlias.containsKey(sanitized)) {
                bodiesByAlias.put(sanitized, body);
                aliasesByBody.put(body, sanitized);
            }
        });
    }

    synchronized void loadConstraintRecords(List<BesiegeAnchorConstraintRecord> records) {
        constraintsById.clear();
        constraintIdsByAnchor.clear();
        records.forEach(record -> {
            constraintsById.put(record.id(), record);
            indexConstraint(record);
        });
    }

    private BesiegeBodyAnchorRegistry bodyRegistry(BodyId body) {
        // Creates an empty per-body registry on first use, so even read-only calls such as
        // anchors(body) can add an entry.
        return bodyRegistries.computeIfAbsent(body, BesiegeBodyAnchorRegistry::new);
    }

    private void ensureBodyAlias(BodyId body) {
        if (aliasesByBody.containsKey(body)) {
            return;
        }
        String alias = BesiegeAnchorNames.defaultBodyAlias(body);
        BodyId existing = bodiesByAlias.get(alias);
        if (existing != null && !existing.equals(body)) {
            // When another body already holds the default alias, the body's hash code in hex is
            // appended; for example, a hash of 31 turns body_123e4567e89b into
            // body_123e4567e89b_1f.
            alias = alias + "_" + Integer.toHexString(body.hashCode());
        }
        bodiesByAlias.put(alias, body);
        aliasesByBody.put(body, alias);
        dirtyListener.run();
    }

    private void removeConstraint(BesiegeAnchorConstraintRecord record, ConstraintAccess constraints) {
        // With a null ConstraintAccess, only the registry's record and its index entries are
        // removed, and the physics constraint is left in place.
        if (constraints != null) {
            constraints.remove(record.key());
        }
        constraintsById.remove(record.id());
        unindexConstraint(record);
        dirtyListener.run();
    }

    private void indexConstraint(BesiegeAnchorConstraintRecord record) {
        // The owner is indexed even when it is not an end, so an owner lists the constraints it
        // created between two other anchors; the set ignores the repeat when the owner is also an
        // end.
        constraintIdsByAnchor.computeIfAbsent(record.ownerAnchor(), ignored -> new LinkedHashSet<>()).add(record.id());
        constraintIdsByAnchor.computeIfAbsent(record.anchorA(), ignored -> new LinkedHashSet<>()).add(record.id());
        constraintIdsByAnchor.computeIfAbsent(record.anchorB(), ignored -> new LinkedHashSet<>()).add(record.id());
    }

    private void unindexConstraint(BesiegeAnchorConstraintRecord record) {
        removeIndex(record.ownerAnchor(), record.id());
        removeIndex(record.anchorA(), record.id());
        removeIndex(record.anchorB(), record.id());
    }

    private void removeIndex(WorldBlockPos anchor, String id) {
        Set<String> ids = constraintIdsByAnchor.get(anchor);
        if (ids == null) {
            return;
        }
        ids.remove(id);
        // Empty sets are dropped, so relatedConstraints returns List.of() and the index keeps no
        // dead anchors.
        if (ids.isEmpty()) {
            constraintIdsByAnchor.remove(anchor);
        }
    }

    /**
     * Builds the row as seen from the given anchor. The other end is shown by its address when
     * registered, otherwise as x,y,z. The role is Owned only when this anchor owns the relation,
     * and the status is Active only while both ends are registered anchors. The calls to address
     * and anchor re-enter the instance lock, which Java monitors allow.
     */
    private com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRow row(WorldBlockPos anchor, BesiegeAnchorConstraintRecord record) {
        WorldBlockPos other = record.otherAnchor(anchor);
        String otherAddress = address(other)
                .map(BesiegeAnchorAddress::toString)
                .orElseGet(() -> compactPos(other));
        String role = record.ownedBy(anchor) ? "Owned" : "Linked";
        String status = anchor(record.anchorA()).isPresent() && anchor(record.anchorB()).isPresent()
                ? "Active"
                : "Stale";
        return new com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRow(
                record.id(),
                record.displayName(),
                record.kind().name(),
                otherAddress,
                role,
                status
        );
    }

    private static String compactPos(WorldBlockPos pos) {
        if (pos == null) {
            return "missing";
        }
        // For example, a position at (10, 64, -3) prints as 10,64,-3, without its dimension.
        return pos.pos().getX() + "," + pos.pos().getY() + "," + pos.pos().getZ();
    }
}
