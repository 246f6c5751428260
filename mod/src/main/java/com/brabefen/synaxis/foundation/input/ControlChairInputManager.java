/*
 * Tracks which player sits at which control chair, using a player-to-session map and a
 * chair-to-player map that are updated together. Binding, input acceptance and release each take
 * API snapshots through the adapter. They pass start, change and end notices to the dispatcher's
 * server queue, which posts them only when drained. Input for a player with no session is refused
 * by returning false.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ControlChairInputManager {
    private static final ConcurrentMap<UUID, ControlChairSession> PLAYER_TO_SESSION = new ConcurrentHashMap<>();
    /**
     * Reverse index of PLAYER_TO_SESSION, used by sessionAt and the release methods; both maps are
     * written together so that they agree.
     */
    private static final ConcurrentMap<WorldBlockPos, UUID> CHAIR_TO_PLAYER = new ConcurrentHashMap<>();

    private ControlChairInputManager() {
    }

    public static ControlChairSession bind(UUID playerId, WorldBlockPos chairPos) {
        return bind(playerId, chairPos, 0L);
    }

    public static ControlChairSession bind(UUID playerId, WorldBlockPos chairPos, long tick) {
        // Ending the player's own earlier session first means that moving to another chair queues
        // an end event with CHAIR_CHANGED before the new start.
        releasePlayer(playerId, ControlChairSessionEndReason.CHAIR_CHANGED);
        // put returns the chair's previous occupant, and that player's session is ended. Because
        // releasePlayer removes the chair entry only when it still names that player, the new
        // mapping to playerId survives.
        UUID previousPlayer = CHAIR_TO_PLAYER.put(chairPos, playerId);
        if (previousPlayer != null && !previousPlayer.equals(playerId)) {
            releasePlayer(previousPlayer, ControlChairSessionEndReason.CHAIR_CHANGED);
        }

        ControlChairSession session = new ControlChairSession(playerId, chairPos, tick);
        PLAYER_TO_SESSION.put(playerId, session);
        // The start event is built from the fresh session, so it reflects the session's initial
        // state at the given tick.
        ControlChairEventDispatcher.enqueueServerStarted(ControlChairApiAdapter.snapshot(session));
        return session;
    }

    public static ControlChairSession ensureBound(UUID playerId, WorldBlockPos chairPos) {
        return ensureBound(playerId, chairPos, 0L);
    }

    public static ControlChairSession ensureBound(UUID playerId, WorldBlockPos chairPos, long tick) {
        ControlChairSession current = PLAYER_TO_SESSION.get(playerId);
        // Staying on the same chair keeps the existing session and queues no events; the chair
        // entry is put again so it points back to this player.
        if (current != null && current.chairPos().equals(chairPos)) {
            CHAIR_TO_PLAYER.put(chairPos, playerId);
            return current;
        }
        return bind(playerId, chairPos, tick);
    }

    public static boolean accept(UUID playerId, ControlChairInputDelta delta) {
        // Without an explicit tick, the delta's sequence number is used as the tick.
        return accept(playerId, delta, delta.sequence());
    }

    public static boolean accept(UUID playerId, ControlChairInputDelta delta, long tick) {
        ControlChairSession session = PLAYER_TO_SESSION.get(playerId);
        if (session == null) {
            return false;
        }
        // Snapshots are taken before and after the update so the dispatcher can diff them; if
        // nothing compared has changed, no change event is queued.
        ControlChairInputSnapshot previous = ControlChairApiAdapter.snapshot(session);
        session.acceptControls(delta, tick);
        ControlChairEventDispatcher.enqueueServerChanged(previous, ControlChairApiAdapter.snapshot(session));
        return true;
    }

    public static boolean acceptView(UUID playerId, WorldBlockPos chairPos, ControlChairViewInput input) {
        return acceptView(playerId, chairPos, input, input.sequence());
    }

    public static boolean acceptView(UUID playerId, WorldBlockPos chairPos, ControlChairViewInput input, long tick) {
        ControlChairSession session = PLAYER_TO_SESSION.get(playerId);
        // View input is refused when the chair position differs from the session's chair, as well
        // as when there is no session.
        if (session == null || !session.chairPos().equals(chairPos)) {
            return false;
        }
        ControlChairInputSnapshot previous = ControlChairApiAdapter.snapshot(session);
        session.acceptView(input, tick);
        ControlChairEventDispatcher.enqueueServerChanged(previous, ControlChairApiAdapter.snapshot(session));
        return true;
    }

    public static Optional<ControlChairSession> sessionOf(UUID playerId) {
        return Optional.ofNullable(PLAYER_TO_SESSION.get(playerId));
    }

    public static Optional<ControlChairSession> sessionAt(WorldBlockPos chairPos) {
        // Looks up the player for the chair and then that player's session; the result is empty if
        // either lookup finds nothing.
        UUID playerId = CHAIR_TO_PLAYER.get(chairPos);
        if (playerId == null) {
            return Optional.empty();
        }
        return sessionOf(playerId);
    }

    public static Optional<ControlChairInputSnapshot> snapshot(UUID playerId) {
        return sessionOf(playerId).map(ControlChairApiAdapter::snapshot);
    }

    public static Optional<ControlChairInputSnapshot> snapshotAt(WorldBlockPos chairPos) {
        return sessionAt(chairPos).map(ControlChairApiAdapter::snapshot);
    }

    public static void releasePlayer(UUID playerId) {
        releasePlayer(playerId, ControlChairSessionEndReason.UNKNOWN);
    }

    public static void releasePlayer(UUID playerId, ControlChairSessionEndReason reason) {
        ControlChairSession removed = PLAYER_TO_SESSION.remove(playerId);
        if (removed != null) {
            // The two-argument remove deletes the chair entry only if it still maps to this
            // player, so a chair already taken by someone else keeps its mapping.
            CHAIR_TO_PLAYER.remove(removed.chairPos(), playerId);
            ControlChairEventDispatcher.enqueueServerEnded(ControlChairApiAdapter.snapshot(removed), reason);
        }
    }

    public static void releaseChair(WorldBlockPos chairPos) {
        releaseChair(chairPos, ControlChairSessionEndReason.UNKNOWN);
    }

    public static void releaseChair(WorldBlockPos chairPos, ControlChairSessionEndReason reason) {
        // Removing the chair entry first gives the player to end; an empty chair queues nothing.
        UUID playerId = CHAIR_TO_PLAYER.remove(chairPos);
        if (playerId != null) {
            ControlChairSession removed = PLAYER_TO_SESSION.remove(playerId);
            if (removed != null) {
                ControlChairEventDispatcher.enqueueServerEnded(ControlChairApiAdapter.snapshot(removed), reason);
            }
        }
    }

    public static void clear() {
        clear(ControlChairSessionEndReason.UNKNOWN);
    }

    public static void clear(ControlChairSessionEndReason reason) {
        // An end event is queued for each current session before both maps are emptied.
        PLAYER_TO_SESSION.values()
                .forEach(session -> ControlChairEventDispatcher.enqueueServerEnded(ControlChairApiAdapter.snapshot(session), reason));
        PLAYER_TO_SESSION.clear();
        CHAIR_TO_PLAYER.clear();
    }
}
