/*
 * Process-wide registry that pairs each player with at most one camera session and each camera
 * block with at most one player. The two maps are kept in step: the player map holds the sessions
 * and the camera map points back to the owning player. Only bind is synchronized. The other
 * methods rely on the concurrent maps' per-call atomicity.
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

    private CameraSessionManager() {
    }

    /**
     * Drops the player's old session first, then claims the camera. If another player held this
     * camera, that player's session is evicted, so the camera keeps a single owner.
     */
    public static synchronized CameraSession bind(UUID playerId, WorldBlockPos cameraPos) {
        releasePlayer(playerId);
        UUID previousPlayer = CAMERA_TO_PLAYER.put(cameraPos, playerId);
        if (previousPlayer != null && !previousPlayer.equals(playerId)) {
            PLAYER_TO_SESSION.remove(previousPlayer);
        }

        CameraSession session = new CameraSession(playerId, cameraPos);
        PLAYER_TO_SESSION.put(playerId, session);
        return session;
    }

    public static boolean accept(UUID playerId, WorldBlockPos cameraPos, double yaw, double pitch, boolean active) {
        CameraSession session = PLAYER_TO_SESSION.get(playerId);
        // Input is ignored unless the player's current session drives this exact camera. Stale
        // packets for an earlier camera therefore return false.
        if (session == null || !session.cameraPos().equals(cameraPos)) {
            return false;
        }
        session.accept(yaw, pitch, active);
        // An inactive update still records the final view, then ends the session.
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
            // The two-argument remove clears the camera entry only if it still points to this
            // player, so it cannot unbind a player who has since taken over the camera.
            CAMERA_TO_PLAYER.remove(removed.cameraPos(), playerId);
        }
    }

    public static void releaseCamera(WorldBlockPos cameraPos) {
        // Reverse release by camera: frees the position, then removes its owner's session.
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
