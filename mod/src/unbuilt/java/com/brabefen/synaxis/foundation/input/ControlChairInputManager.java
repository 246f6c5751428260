/*
 * Process-wide registry that pairs players with control chairs in two concurrent maps: player to
 * session, and chair position to player. A player has at most one session and a chair maps to at
 * most one player, and binding evicts the previous occupant on either side. Incoming deltas are
 * routed to the player's session, and lookups by chair resolve through the player map.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ControlChairInputManager {
    private static final ConcurrentMap<UUID, ControlChairSession> PLAYER_TO_SESSION = new ConcurrentHashMap<>();
    private static final ConcurrentMap<WorldBlockPos, UUID> CHAIR_TO_PLAYER = new ConcurrentHashMap<>();

    private ControlChairInputManager() {
    }

    public static ControlChairSession bind(UUID playerId, WorldBlockPos chairPos) {
        // Drops the player's earlier session and its chair entry first, so switching chairs leaves
        // no stale mapping.
        releasePlayer(playerId);
        UUID previousPlayer = CHAIR_TO_PLAYER.put(chairPos, playerId);
        if (previousPlayer != null && !previousPlayer.equals(playerId)) {
            // The displaced player's session is discarded, so accept returns false for their later
            // deltas.
            PLAYER_TO_SESSION.remove(previousPlayer);
        }
        ControlChairSession session = new ControlChairSession(playerId, chairPos);
        PLAYER_TO_SESSION.put(playerId, session);
        return session;
    }

    public static ControlChairSession ensureBound(UUID playerId, WorldBlockPos chairPos) {
        ControlChairSession current = PLAYER_TO_SESSION.get(playerId);
        if (current != null && current.chairPos().equals(chairPos)) {
            // Rewrites the chair entry so sessionAt resolves to this player, and keeps the
            // existing session and timeline instead of rebuilding them.
            CHAIR_TO_PLAYER.put(chairPos, playerId);
            return current;
        }
        return bind(playerId, chairPos);
    }

    public static boolean accept(UUID playerId, ControlChairInputDelta delta) {
        ControlChairSession session = PLAYER_TO_SESSION.get(playerId);
        if (session == null) {
            return false;
        }
        session.accept(delta);
        return true;
    }

    public static Optional<ControlChairSession> sessionOf(UUID playerId) {
        return Optional.ofNullable(PLAYER_TO_SESSION.get(playerId));
    }

    public static Optional<ControlChairSession> sessionAt(WorldBlockPos chairPos) {
        UUID playerId = CHAIR_TO_PLAYER.get(chairPos);
        if (playerId == null) {
            return Optional.empty();
        }
        return sessionOf(playerId);
    }

    public static void releasePlayer(UUID playerId) {
        ControlChairSession removed = PLAYER_TO_SESSION.remove(playerId);
        if (removed != null) {
            // Conditional remove: the chair entry is cleared only if it still points at this
            // player, so a chair already taken by someone else is left alone.
            CHAIR_TO_PLAYER.remove(removed.chairPos(), playerId);
        }
    }

    public static void releaseChair(WorldBlockPos chairPos) {
        UUID playerId = CHAIR_TO_PLAYER.remove(chairPos);
        if (playerId != null) {
            PLAYER_TO_SESSION.remove(playerId);
        }
    }

    public static void clear() {
        PLAYER_TO_SESSION.clear();
        CHAIR_TO_PLAYER.clear();
    }
}
