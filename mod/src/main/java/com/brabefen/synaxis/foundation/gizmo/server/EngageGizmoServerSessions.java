/*
 * Keeps at most one gizmo editing session per dimension, each owned by one player's UUID, and
 * reports every start or stop outcome back to that player through an engage-gizmo acknowledgement
 * packet. A plain start only claims the dimension. A weld start then checks the two selected
 * points, tests that a stage-0 alignment can be computed from live physics snapshots, and attaches
 * the weld selection to the session. Applying a weld rebuilds body A's baseline from a fresh
 * snapshot, hands it to the constraint service, and on success ends the session and finishes the
 * honey welder operation. Logout, dimension change and server stop remove sessions through event
 * listeners, which only run after register has been called.
 */
package com.brabefen.synaxis.foundation.gizmo.server;

import com.brabefen.synaxis.compat.sableblueprint.weld.HoneyWelderWeldConsumer;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldStage0Alignment;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.network.WeldConstraintApplyPayload;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason;
import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderOperations;
import dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class EngageGizmoServerSessions {
    /**
     * Keyed by the dimension of the owner's level at start time, so a second player in the same
     * dimension is refused until the first session ends. A concurrent map is used because it is
     * read and written from packet handlers and event listeners.
     */
    private static final Map<ResourceKey<Level>, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Upper bound on the absolute value of a weld point or normal coordinate. For example, x =
     * 30,000,000 passes the check and x = 30,000,001 fails it.
     */
    private static final double MAX_COORDINATE = 30_000_000.0;
    private static final double MIN_QUATERNION_LENGTH_SQUARED = 1.0e-12;

    private EngageGizmoServerSessions() {}

    /**
     * The shared map is only cleaned up on logout, dimension change or server stop if these three
     * listeners are registered.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(EngageGizmoServerSessions::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(EngageGizmoServerSessions::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(EngageGizmoServerSessions::onServerStopping);
    }

    /**
     * Returns true when any player, not only this one, holds a session in the player's current
     * dimension.
     */
    public static boolean isBusy(final ServerPlayer player) {
        return player != null && SESSIONS.containsKey(player.serverLevel().dimension());
    }

    /**
     * A repeated start by the current owner is accepted as active without creating a new session,
     * and the ack says so either way.
     */
    public static void start(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        final StartResult result = startSession(player);
        SynaxisPackets.sendEngageGizmoSessionAck(player, result.accepted(), result.active(), result.message());
    }

    /**
     * The steps run in a fixed order: claim the session, validate the points, test the alignment,
     * attach the weld. If a session existed before this call, created is false and a later failure
     * leaves that session in place; only a session created here is removed again.
     */
    public static void startWeld(
            final ServerPlayer player,
            final WeldSelectionPoint pointA,
            final WeldSelectionPoint pointB
    ) {
        if (player == null) {
            return;
        }
        final StartResult start = startSession(player);
        // Both rejection messages from startSession land here, and the client receives
        // accepted=false, active=false with that message.
        if (!start.accepted() || !start.active()) {
            cancelHoneyWelder(player);
            SynaxisPackets.sendEngageGizmoSessionAck(player, start.accepted(), start.active(), start.message());
            return;
        }

        final String validationError = validateWeldStart(player.serverLevel(), pointA, pointB);
        if (validationError != null) {
            if (start.created()) {
                stopSession(player.serverLevel(), player.getUUID());
            }
            cancelHoneyWelder(player);
            SynaxisPackets.sendEngageGizmoSessionAck(player, false, false, validationError);
            return;
        }

        // The alignment only proves that a target pose can be computed. Of its result, only the
        // baseline is stored.
        final AlignWeldResult alignment = prepareWeldStage0(player.serverLevel(), pointA, pointB);
        if (!alignment.success()) {
            if (start.created()) {
                stopSession(player.serverLevel(), player.getUUID());
            }
            cancelHoneyWelder(player);
            SynaxisPackets.sendEngageGizmoSessionAck(player, false, false, alignment.message());
            return;
        }

        // Records are immutable, so the session is replaced by a copy that carries the weld. The
        // copy is only made if an entry for the dimension still exists at this point.
        SESSIONS.computeIfPresent(
                player.serverLevel().dimension(),
                (ignored, session) -> session.withWeld(pointA, pointB, alignment.baseline())
        );
        SynaxisPackets.sendEngageGizmoSessionAck(player, true, true, "");
    }

    /**
     * A player who has no session, or whose dimension is held by someone else, still gets an
     * accepted/inactive ack and has the honey welder cancelled. Another player's session is never
     * removed here.
     */
    public static void stop(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        final ServerLevel level = player.serverLevel();
        final Session session = SESSIONS.get(level.dimension());
        if (session == null || !session.owner().equals(player.getUUID())) {
            cancelHoneyWelder(player);
            SynaxisPackets.sendEngageGizmoSessionAck(player, true, false, "");
            return;
        }
        stopSession(level, player.getUUID());
        cancelHoneyWelder(player);
        SynaxisPackets.sendEngageGizmoSessionAck(player, true, false, "");
    }

    /**
     * Removes the session only if this player owns it. It sends no ack and leaves the honey welder
     * state untouched.
     */
    public static void stopFromHoneyWelder(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        stopSession(player.serverLevel(), player.getUUID());
    }

    public static void align(final ServerPlayer player, final BodyId bodyId) {
    }

    public static void transform(
            final ServerPlayer player,
            final BodyId bodyId,
            final Vector3dc position,
            final Quaterniondc orientation,
            final boolean resetVelocity
    ) {
    }

    /**
     * The request is ignored without any reply unless the caller owns the dimension's session and
     * that session has a weld attached.
     */
    public static void applyWeld(final ServerPlayer player, final WeldConstraintApplyPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        final ServerLevel level = player.serverLevel();
        final Session session = SESSIONS.get(level.dimension());
        if (session == null || !session.owner().equals(player.getUUID()) || session.weld() == null) {
            return;
        }

        // The baseline is rebuilt from body A's current snapshot instead of reusing the one stored
        // at start, so any movement of body A since the weld started is taken into account.
        final WeldConstraintService.EditBaseline baseline = currentWeldBaseline(level, session.weld().pointA());
        if (baseline == null) {
            player.displayClientMessage(Component.literal("Selected weld body A is no longer loaded."), true);
            return;
        }

        final WeldConstraintService.OperationResult result = WeldConstraintService.apply(
                level,
                session.weld().pointA(),
                session.weld().pointB(),
                baseline,
                payload
        );
        // On failure the session stays open and only an action-bar message is shown.
        if (!result.success()) {
            player.displayClientMessage(Component.literal(result.message()), true);
            return;
        }

        // The session is removed before the honey welder is finished and the ack is sent.
        stopSession(level, player.getUUID());
        if (honeyWelderActive(player)) {
            HoneyWelderOperations.finish(player, HoneyWelderWeldConsumer.ID, 5);
        }
        SynaxisPackets.sendEngageGizmoSessionAck(player, true, false, result.message());
    }

    /**
     * The permission check comes first, so a player who cannot use the gizmo gets the unavailable
     * message even when another player holds the dimension. The created flag tells startWeld
     * whether this call made the session.
     */
    private static StartResult startSession(final ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        if (!canUse(player)) {
            return StartResult.rejected("Engage Gizmo is unavailable.");
        }
        final Session existing = SESSIONS.get(level.dimension());
        if (existing != null && !existing.owner().equals(player.getUUID())) {
            return StartResult.rejected("Another gizmo session is already active.");
        }
        if (existing != null) {
            return StartResult.active(false);
        }
        SESSIONS.put(level.dimension(), new Session(player.getUUID(), null));
        return StartResult.active(true);
    }

    /**
     * Only the owner's session is removed, and the result is true when a removal happened. The
     * callers in this class ignore that result.
     */
    private static boolean stopSession(final ServerLevel level, final UUID owner) {
        final Session session = SESSIONS.get(level.dimension());
        if (session != null && session.owner().equals(owner)) {
            SESSIONS.remove(level.dimension());
            return true;
        }
        return false;
    }

    @Nullable
    private static String validateWeldStart(
            final ServerLevel level,
            final WeldSelectionPoint pointA,
            final WeldSelectionPoint pointB
    ) {
        // The checks run in order and the first failure's message is returned. A null return means
        // both points are usable.
        if (pointA == null || pointB == null) {
            return "Weld requires two selected points.";
        }
        if (pointA.bodyId().isGround() || pointB.bodyId().isGround()) {
            return "Weld points must belong to non-ground bodies.";
        }
        // Both bodies must be in the dimension the player is currently in, not just in the same
        // dimension as each other.
        if (!level.dimension().equals(pointA.bodyId().dimension()) || !level.dimension().equals(pointB.bodyId().dimension())) {
            return "Weld points must be in the current dimension.";
        }
        if (pointA.bodyId().equals(pointB.bodyId())) {
            return "Weld body A and body B must be different.";
        }
        // Normals are held to the same finite and ±30,000,000 bound as positions. For example, a
        // normal of (0, 0, NaN) is rejected.
        if (!finite(pointA.pointModel())
                || !finite(pointB.pointModel())
                || !finite(pointA.normalModel())
                || !finite(pointB.normalModel())) {
            return "Weld point coordinates are invalid.";
        }
        return null;
    }

    private static AlignWeldResult prepareWeldStage0(
            final ServerLevel level,
            final WeldSelectionPoint pointA,
            final WeldSelectionPoint pointB
    ) {
        // An absent snapshot and an empty snapshot are treated alike, as a body that is no longer
        // loaded.
        final PhysicsSnapshot snapshotA = SynaxisPhysics.editor().snapshot(level, pointA.bodyId()).orElse(null);
        final PhysicsSnapshot snapshotB = SynaxisPhysics.editor().snapshot(level, pointB.bodyId()).orElse(null);
        if (snapshotA == null || snapshotA.isEmpty() || snapshotB == null || snapshotB.isEmpty()) {
            return AlignWeldResult.failure("Selected weld bodies are no longer loaded.");
        }

        // Anchor A is converted to world space with body A's current pose. The same vector is
        // reused as the baseline anchor below.
        final Vector3d anchorAWorld = snapshotA.modelToWorldPosition(pointA.pointModel(), new Vector3d());
        try {
            WeldStage0Alignment.computeTargetPose(
                    anchorAWorld,
                    pointA.normalModel(),
                    snapshotA.orientation(),
                    pointB.pointModel(),
                    pointB.normalModel(),
                    snapshotB.positionWorld(),
                    snapshotB.orientation(),
                    snapshotB.centerOfMassModel()
            );
        } catch (final IllegalArgumentException exception) {
            // computeTargetPose signals geometry it cannot align by throwing
            // IllegalArgumentException. A null exception message becomes "" in failure().
            return AlignWeldResult.failure(exception.getMessage());
        }

        // The baseline is body A's world anchor and orientation, plus an identity quaternion as
        // its third component.
        return AlignWeldResult.success(new WeldConstraintService.EditBaseline(
                anchorAWorld,
                snapshotA.orientation(),
                new Quaterniond()
        ));
    }

    /**
     * Builds the same baseline shape as prepareWeldStage0, but only needs body A. It returns null
     * when that body has no loaded snapshot.
     */
    private static WeldConstraintService.EditBaseline currentWeldBaseline(final ServerLevel level, final WeldSelectionPoint pointA) {
        final PhysicsSnapshot snapshotA = SynaxisPhysics.editor().snapshot(level, pointA.bodyId()).orElse(null);
        if (snapshotA == null || snapshotA.isEmpty()) {
            return null;
        }
        return new WeldConstraintService.EditBaseline(
                snapshotA.modelToWorldPosition(pointA.pointModel(), new Vector3d()),
                snapshotA.orientation(),
                new Quaterniond()
        );
    }

    private static boolean hasSession(final ServerPlayer player, final BodyId bodyId) {
        if (player == null || bodyId == null || bodyId.isGround()) {
            return false;
        }
        final ServerLevel level = player.serverLevel();
        if (!level.dimension().equals(bodyId.dimension())) {
            return false;
        }
        final Session session = SESSIONS.get(level.dimension());
        return session != null && session.owner().equals(player.getUUID());
    }

    /**
     * Since && binds tighter than ||, access is granted when the honey welder weld is active, or
     * when the player has permission level 2 and also holds the blueprint tool. For example, a
     * level-2 operator with empty hands and no active welder is refused.
     */
    private static boolean canUse(final ServerPlayer player) {
        final MinecraftServer server = player.getServer();
        return server != null && (honeyWelderActive(player) || player.hasPermissions(2) && holdingBlueprintTool(player));
    }

    private static boolean honeyWelderActive(final ServerPlayer player) {
        return HoneyWelderOperations.isActive(player, HoneyWelderWeldConsumer.ID, HoneyWelderWeldConsumer.WELD);
    }

    /**
     * The blueprint tool counts in either the main hand or the offhand.
     */
    private static boolean holdingBlueprintTool(final ServerPlayer player) {
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        return main.is(SableSchematicApiItems.BLUEPRINT_TOOL.get()) || off.is(SableSchematicApiItems.BLUEPRINT_TOOL.get());
    }

    /**
     * The cancel call is only made while the weld operation is active, and always uses the USER
     * reason.
     */
    private static void cancelHoneyWelder(final ServerPlayer player) {
        if (honeyWelderActive(player)) {
            HoneyWelderOperations.cancel(player, HoneyWelderCancelReason.USER);
        }
    }

    private static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopOwned(player.getServer(), player.getUUID());
        }
    }

    /**
     * The session is keyed by the dimension the player left. stopOwned matches by UUID, not
     * dimension, so it still finds and removes it.
     */
    private static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopOwned(player.getServer(), player.getUUID());
        }
    }

    private static void onServerStopping(final ServerStoppingEvent event) {
        restoreAll(event.getServer());
    }

    /**
     * Every session owned by this UUID is removed, in any dimension. Each matching entry is passed
     * to restore before removeIf drops it.
     */
    private static void stopOwned(final MinecraftServer server, final UUID owner) {
        if (server == null || owner == null) {
            return;
        }
        SESSIONS.entrySet().removeIf(entry -> {
            final Session session = entry.getValue();
            if (!session.owner().equals(owner)) {
                return false;
            }
            restore(server, entry.getKey(), session);
            return true;
        });
    }

    /**
     * Without a server, sessions are dropped without being passed to restore. Otherwise each one
     * is passed to restore first, and then the map is emptied.
     */
    private static void restoreAll(final MinecraftServer server) {
        if (server == null) {
            SESSIONS.clear();
            return;
        }
        SESSIONS.forEach((dimension, session) -> restore(server, dimension, session));
        SESSIONS.clear();
    }

    private static void restore(final MinecraftServer server, final ResourceKey<Level> dimension, final Session session) {
    }

    /**
     * A null vector counts as invalid, as does any component that is NaN, infinite or beyond
     * MAX_COORDINATE.
     */
    private static boolean finite(final Vector3dc vector) {
        return vector != null
                && finiteCoordinate(vector.x())
                && finiteCoordinate(vector.y())
                && finiteCoordinate(vector.z());
    }

    private static boolean finite(final Quaterniondc quaternion) {
        return quaternion != null
                && Double.isFinite(quaternion.x())
                && Double.isFinite(quaternion.y())
                && Double.isFinite(quaternion.z())
                && Double.isFinite(quaternion.w());
    }

    private static double lengthSquared(final Quaterniondc quaternion) {
        return quaternion.x() * quaternion.x()
                + quaternion.y() * quaternion.y()
                + quaternion.z() * quaternion.z()
                + quaternion.w() * quaternion.w();
    }

    /**
     * NaN and both infinities fail Double.isFinite. A magnitude of exactly 30,000,000 still
     * passes.
     */
    private static boolean finiteCoordinate(final double value) {
        return Double.isFinite(value) && Math.abs(value) <= MAX_COORDINATE;
    }

    /**
     * The weld field is null from startSession until startWeld attaches a selection, and applyWeld
     * refuses to run while it is null.
     */
    private record Session(
            UUID owner,
            WeldSession weld
    ) {
        private Session withWeld(
                final WeldSelectionPoint pointA,
                final WeldSelectionPoint pointB,
                final WeldConstraintService.EditBaseline baseline
        ) {
            return new Session(owner, new WeldSession(pointA, pointB, baseline));
        }
    }

    private record WeldSession(
            WeldSelectionPoint pointA,
            WeldSelectionPoint pointB,
            WeldConstraintService.EditBaseline baseline
    ) {
    }

    /**
     * The two factories give either accepted, active and "" or rejected, inactive and a message.
     * The created field separates a new session from one that was reused.
     */
    private record StartResult(boolean accepted, boolean active, boolean created, String message) {
        private static StartResult active(final boolean created) {
            return new StartResult(true, true, created, "");
        }

        private static StartResult rejected(final String message) {
            return new StartResult(false, false, false, message);
        }
    }

    /**
     * On success the message is "" and the baseline is set. On failure the baseline is null and
     * the message is never null.
     */
    private record AlignWeldResult(boolean success, String message, WeldConstraintService.EditBaseline baseline) {
        private static AlignWeldResult success(final WeldConstraintService.EditBaseline baseline) {
            return new AlignWeldResult(true, "", baseline);
        }

        private static AlignWeldResult failure(final String message) {
            return new AlignWeldResult(false, message == null ? "" : message, null);
        }
    }
}
