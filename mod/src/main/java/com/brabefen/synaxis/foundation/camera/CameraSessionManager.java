/*
 * Static registry that pairs players with camera positions in both directions, keeping at most one
 * session per player and one player per camera. bind replaces any pairing on either side. accept
 * passes input only to the matching session and releases it when the input reports inactive.
 * releasePlayer and releaseCamera remove the entries from both maps.
 */
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CameraSessionManager {
    private static final ConcurrentMap<UUID, CameraSession> PLAYER_TO_SESSION = new ConcurrentHashMap<>();
    private static final ConcurrentMap<WorldBlockPos, UUID> CAMERA_TO_PLAYER = new ConcurrentHashMap<>();

    private CameraSessionManager() {}

    /**
     * Synchronized so two binds cannot interleave; releasing the player first removes its old
     * camera mapping before the new one is written.
     */
    public static synchronized CameraSession bind(UUID playerId, WorldBlockPos cameraPos) {
        releasePlayer(playerId);
        // A camera serves one player at a time; a previous holder loses its session.
        UUID previousPlayer = CAMERA_TO_PLAYER.put(cameraPos, playerId);
        if (previousPlayer != null && !previousPlayer.equals(playerId)) {
            PLAYER_TO_SESSION.remove(previousPlayer);
        }
        CameraSession session = new CameraSession(playerId, cameraPos);
        PLAYER_TO_SESSION.put(playerId, session);
        return session;
    }

    public static boolean accept(
            UUID playerId,
            WorldBlockPos cameraPos,
            ViewRotationMode mode,
            double yaw,
            double pitch,
            boolean active
    ) {
        CameraSession session = PLAYER_TO_SESSION.get(playerId);
        // Input naming a camera other than the one the player is bound to returns false, for
        // example after the player was rebound elsewhere.
        if (session == null || !session.cameraPos().equals(cameraPos)) {
            return false;
        }
        session.accept(mode, yaw, pitch, active);
        // The inactive update is still stored on the session object before the player's entries
        // are removed.
        if (!active) {
            releasePlayer(playerId);
        }
        return true;
    }

    public static Optional<CameraSession> sessionAt(WorldBlockPos cameraPos) {
        UUID playerId = CAMERA_TO_PLAYER.get(cameraPos);
        if (playerId == null) {
            return Optional.empty();
        }
        return sessionOf(playerId);
    }

    public static Optional<CameraSession> sessionOf(UUID playerId) {
        return Optional.ofNullable(PLAYER_TO_SESSION.get(playerId));
    }

    public static void releasePlayer(UUID playerId) {
        CameraSession removed = PLAYER_TO_SESSION.remove(playerId);
        if (removed != null) {
            // The two-argument remove clears the camera entry only if it still maps to this
            // player, so a camera since taken over keeps its new holder.
            CAMERA_TO_PLAYER.remove(removed.cameraPos(), playerId);
        }
    }

    public static void releaseCamera(WorldBlockPos cameraPos) {
        // Removing by camera also drops that player's session.
        UUID playerId = CAMERA_TO_PLAYER.remove(cameraPos);
        if (playerId != null) {
            PLAYER_TO_SESSION.remove(playerId);
        }
    }

    public static void clear() {
        PLAYER_TO_SESSION.clear();
        CAMERA_TO_PLAYER.clear();
    }
}
