/*
 * Keeps the anchors of one body in two maps that must stay in step: recordsByOwner maps each owner
 * block position to its record, and anchorsByLocalId maps each local id back to the owner holding
 * it. upsert refuses to give a local id to a second owner, and unregister clears both maps
 * together. Every method that reads or changes the maps is synchronized on the instance, and
 * records() hands out a copy, so callers never see the maps change under them.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class BesiegeBodyAnchorRegistry {
    private final BodyId body;
    /**
     * Reverse index from local id to owner, holding one entry per record in recordsByOwner.
     */
    private final Map<String, WorldBlockPos> anchorsByLocalId = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps registration order for records(); upserting an owner again keeps its
     * original place.
     */
    private final Map<WorldBlockPos, BesiegeAnchorRecord> recordsByOwner = new LinkedHashMap<>();

    /**
     * Package-private, so instances are created only by code in this package.
     */
    BesiegeBodyAnchorRegistry(BodyId body) {
        this.body = Objects.requireNonNull(body, "body");
    }

    public BodyId body() {
        return body;
    }

    /**
     * All checks run before either map changes, so a conflict leaves the registry as it was.
     * Example: owner P holds "arm"; upserting P with "base" removes "arm" and maps "base" to P,
     * but if Q already holds "base" a conflict is returned and P keeps "arm".
     */
    public synchronized BesiegeAnchorRegistrationResult upsert(BesiegeAnchorRecord record) {
        Objects.requireNonNull(record, "record");
        if (!body.equals(record.body())) {
            return BesiegeAnchorRegistrationResult.conflict("Anchor belongs to a different body", record);
        }
        WorldBlockPos existingOwner = anchorsByLocalId.get(record.localId());
        if (existingOwner != null && !existingOwner.equals(record.owner())) {
            return BesiegeAnchorRegistrationResult.conflict(
                "Local ID '" + record.localId() + "' is already registered on this body",
                record
            );
        }

        BesiegeAnchorRecord previous = recordsByOwner.put(record.owner(), record);
        if (previous != null && !previous.localId().equals(record.localId())) {
            // The two-argument remove drops the old id only while it still maps to this owner.
            anchorsByLocalId.remove(previous.localId(), record.owner());
        }
        anchorsByLocalId.put(record.localId(), record.owner());
        return BesiegeAnchorRegistrationResult.success(record);
    }

    /**
     * Read-only check before an upsert: the id goes through BesiegeAnchorNames.require first, and
     * an id already held by the same owner counts as available.
     */
    public synchronized BesiegeAnchorRegistrationResult canUseLocalId(WorldBlockPos owner, String localId) {
        String sanitized = BesiegeAnchorNames.require(localId, "local id");
        WorldBlockPos existingOwner = anchorsByLocalId.get(sanitized);
        if (existingOwner != null && !existingOwner.equals(owner)) {
            return BesiegeAnchorRegistrationResult.conflict(
                "Local ID '" + sanitized + "' is already registered on this body",
                recordsByOwner.get(existingOwner)
            );
        }
        return BesiegeAnchorRegistrationResult.available("Local ID is available");
    }

    public synchronized Optional<BesiegeAnchorRecord> resolve(String localId) {
        WorldBlockPos owner = anchorsByLocalId.get(BesiegeAnchorNames.require(localId, "local id"));
        // Resolution goes from local id to owner to record, and is empty when the id is unknown.
        return owner == null ? Optional.empty() : Optional.ofNullable(recordsByOwner.get(owner));
    }

    public synchronized Optional<BesiegeAnchorRecord> record(WorldBlockPos owner) {
        return Optional.ofNullable(recordsByOwner.get(owner));
    }

    public synchronized void unregister(WorldBlockPos owner) {
        // Removing by owner also clears that owner's id from the reverse index, keeping the maps
        // in step.
        BesiegeAnchorRecord previous = recordsByOwner.remove(owner);
        if (previous != null) {
            anchorsByLocalId.remove(previous.localId(), owner);
        }
    }

    /**
     * A copy in registration order, so callers can iterate it without holding the lock.
     */
    public synchronized List<BesiegeAnchorRecord> records() {
        return new ArrayList<>(recordsByOwner.values());
    }
}
