/*
 * Runs the client side of weld selection: the player either picks two points on two different
 * physics bodies or picks a body whose constraints should be cleared. All state is static (phase,
 * pending point A, selection mode, last status), so the client holds one selection at a time.
 * start and startClear enter a phase, handleInput moves between phases on clicks, and
 * renderPreview draws outlines from the same state. A finished pair is handed to the gizmo weld
 * editor and the phase returns to IDLE. Every chat message goes through notify, which also records
 * the text that statusText shows while a phase is active.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld.client;

import com.brabefen.synaxis.compat.sableblueprint.weld.WeldFaceSnapper;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldToolActions;
import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import dev.rew1nd.sableschematicapi.network.SableSchematicApiPackets;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputIntent;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;
import dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Optional;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ClientWeldSelectionController {
    /**
     * Reach in blocks for the ray pick, shared by point hovering and body lookup.
     */
    private static final double MAX_DISTANCE = 96.0;
    /**
     * Half-extent of a marker cube, so a normal grid marker is 0.09 blocks wide and the hover
     * marker (0.075) is 0.15 wide.
     */
    private static final double MARKER_RADIUS = 0.045;
    private static final double HOVER_MARKER_RADIUS = 0.075;
    private static final int GRID_COLOR = 0x66D9EF;
    private static final int HOVER_COLOR = 0xFFD166;
    private static final int POINT_A_COLOR = 0x44D17A;
    private static final int POINT_B_COLOR = 0xFF8A4D;
    private static final int CLEAR_OUTLINE_COLOR = 0xFFA726;
    /**
     * Outline lifetime passed to the outliner; markers disappear soon after renderPreview stops
     * re-showing them.
     */
    private static final int OUTLINE_TICKS = 2;

    /**
     * IDLE means no selection; any other phase makes active() true and lets handleInput consume
     * clicks.
     */
    private static Phase phase = Phase.IDLE;
    private static SelectionMode selectionMode = SelectionMode.FACE_GRID;
    /**
     * Set only when SELECT_A completes; every path that leaves SELECT_B resets it to null.
     */
    private static @Nullable WeldSelectionPoint pointA;
    /**
     * Recorded by notify; returned by statusText in place of the phase default while not IDLE.
     */
    private static @Nullable Component lastStatus;

    private ClientWeldSelectionController() {
    }

    /**
     * Refuses to start while a gizmo is active so a new selection cannot overlap an open weld
     * edit; otherwise drops any old point A before entering SELECT_A.
     */
    public static void start(Player player) {
        if (ClientEngageGizmoManager.active()) {
            notify(player, tr("status.gizmo_active").withStyle(ChatFormatting.YELLOW));
            return;
        }
        pointA = null;
        phase = Phase.SELECT_A;
        setHudStatus("synaxis_weld_select_a");
        notify(player, tr("status.select_a").withStyle(ChatFormatting.AQUA));
    }

    public static void startFromHoneyWelder(Player player) {
        start(player);
    }

    /**
     * Unlike start, enters the clear phase without checking for an active gizmo.
     */
    public static void startClear(Player player) {
        pointA = null;
        phase = Phase.CLEAR_CONSTRAINTS;
        setHudStatus("synaxis_weld_clear");
        notify(player, tr("status.clear_ready").withStyle(ChatFormatting.YELLOW));
    }

    public static void startClearFromHoneyWelder(Player player) {
        startClear(player);
    }

    /**
     * Silent reset: sets no HUD key and sends no message, and also drops lastStatus so an old
     * message cannot outlive the session.
     */
    public static void endHoneyWelderSession(Player player) {
        pointA = null;
        phase = Phase.IDLE;
        lastStatus = null;
    }

    /**
     * Resets the same way as a finished selection but reports the cancellation to the HUD and the
     * player.
     */
    public static void cancel(Player player) {
        pointA = null;
        phase = Phase.IDLE;
        setHudStatus("synaxis_weld_cancelled");
        notify(player, tr("status.cancelled").withStyle(ChatFormatting.YELLOW));
    }

    public static boolean active() {
        return phase != Phase.IDLE;
    }

    /**
     * Falls back to a translated text per phase; in SELECT_B it includes point A's short text when
     * point A is present.
     */
    public static Component statusText() {
        // While a selection is active, the most recent status message takes precedence
        if (lastStatus != null && (phase != Phase.IDLE)) return lastStatus;
        return switch (phase) {
            case IDLE -> tr("status.idle");
            case SELECT_A -> tr("status.select_a");
            case SELECT_B -> pointA == null
                    ? tr("status.select_b")
                    : tr("status.select_b_with_a", pointA.shortText());
            case CLEAR_CONSTRAINTS -> tr("status.clear_ready");
        };
    }

    public static List<SelectionMode> selectionModes() {
        return List.of(SelectionMode.values());
    }

    public static SelectionMode selectionMode() {
        return selectionMode;
    }

    /**
     * A null mode falls back to FACE_GRID, the same default the field starts with.
     */
    public static void setSelectionMode(SelectionMode mode) {
        selectionMode = mode == null ? SelectionMode.FACE_GRID : mode;
    }

    /**
     * Builds the translation key from the mode key, e.g. BLOCK_CENTER gives
     * "message.synaxis.blueprint_tool.weld.selection_mode.block_center".
     */
    public static Component selectionModeText(SelectionMode mode) {
        SelectionMode resolved = mode == null ? SelectionMode.FACE_GRID : mode;
        return tr("selection_mode." + resolved.key());
    }

    /**
     * Shift clicks only cancel, and pass when idle so other handlers still see them. Plain clicks
     * also pass when idle. In the clear phase only ATTACK clears, and USE just repeats the hint.
     * In the select phases either click picks the looked-at point. Consumed results request a hand
     * swing.
     */
    public static BlueprintToolInputResult handleInput(BlueprintToolInputContext context) {
        return switch (context.intent()) {
            case SHIFT_ATTACK, SHIFT_USE -> {
                if (active()) {
                    cancel(context.player());
                    yield BlueprintToolInputResult.consume(true);
                }
                yield BlueprintToolInputResult.PASS;
            }
            case ATTACK, USE -> {
                if (!active()) {
                    yield BlueprintToolInputResult.PASS;
                }
                if (phase == Phase.CLEAR_CONSTRAINTS) {
                    if (context.intent() == BlueprintToolInputIntent.ATTACK) {
                        clearLookedBody(context.player());
                    } else {
                        notify(context.player(), tr("status.clear_ready").withStyle(ChatFormatting.YELLOW));
                    }
                    yield BlueprintToolInputResult.consume(true);
                }
                selectLookedPoint(context.player());
                yield BlueprintToolInputResult.consume(true);
            }
        };
    }

    public static void renderPreview(Player player) {
        if (!active()) {
            return;
        }
        if (phase == Phase.CLEAR_CONSTRAINTS) {
            showLookedBody(player, CLEAR_OUTLINE_COLOR);
            return;
        }

        // Point A stays visible while point B is being chosen; this call does nothing before A
        // exists.
        showSelectedPoint("A", pointA, POINT_A_COLOR);
        hoveredPoint(player).ifPresent(hover -> {
            // Block-center mode has no face grid, so a single hover marker is drawn at the block
            // center.
            if (selectionMode == SelectionMode.BLOCK_CENTER || hover.snap() == null) {
                showHoverPoint(hover.selectionPoint());
                return;
            }
            // Draws every grid slot of the hit face and enlarges and recolours the one whose index
            // equals the current snap, so the player sees which slot a click would pick.
            for (WeldFaceSnapper.FaceSnap candidate : WeldFaceSnapper.grid(hover.blockHit().getBlockPos(), hover.blockHit().getDirection())) {
                boolean selected = candidate.index() == hover.snap().index();
                Vector3d pointWorld = hover.view().modelToWorldPosition(toVector3d(candidate.point()), new Vector3d());
                Vector3d normalWorld = hover.view().localToWorldDirection(toVector3d(candidate.normal()).normalize(), new Vector3d()).normalize();
                // Pushes the marker 0.018 blocks along the world-space normal so it sits just in
                // front of the face rather than in the surface.
                Vec3 marker = toVec3(pointWorld.fma(0.018, normalWorld));
                // Keying each outline by slot index means each slot's box is refreshed in place
                // rather than stacked every frame.
                Outliner.getInstance()
                        .showAABB(Pair.of("synaxisWeldSnapPoint", candidate.index()), markerBox(marker, selected ? HOVER_MARKER_RADIUS : MARKER_RADIUS), OUTLINE_TICKS)
                        .colored(selected ? HOVER_COLOR : GRID_COLOR)
                        .lineWidth(selected ? 0.065F : 0.038F);
            }
        });
    }

    /**
     * The first valid pick stores A and moves to SELECT_B. A second pick on a different body
     * finishes the pair. A second pick on the same body is rejected and the phase stays SELECT_B.
     */
    private static void selectLookedPoint(Player player) {
        Optional<HoverPoint> maybePoint = hoveredPoint(player);
        if (maybePoint.isEmpty()) {
            notify(player, tr("status.need_sublevel_face").withStyle(ChatFormatting.YELLOW));
            return;
        }

        WeldSelectionPoint point = maybePoint.get().selectionPoint();
        if (phase == Phase.SELECT_A) {
            pointA = point;
            phase = Phase.SELECT_B;
            setHudStatus("synaxis_weld_select_b");
            notify(player, tr("status.selected_a", point.shortText()).withStyle(ChatFormatting.GREEN));
            return;
        }

        // Guards a SELECT_B state without point A by returning to SELECT_A instead of welding half
        // a pair.
        WeldSelectionPoint first = pointA;
        if (first == null) {
            phase = Phase.SELECT_A;
            setHudStatus("synaxis_weld_select_a");
            notify(player, tr("status.select_a").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (first.bodyId().equals(point.bodyId())) {
            notify(player, tr("status.body_b_must_differ").withStyle(ChatFormatting.RED));
            return;
        }

        // Controller state is reset before the request, so the editor takes over with no selection
        // left pending here.
        phase = Phase.IDLE;
        pointA = null;
        lastStatus = tr("status.stage0_requested").withStyle(ChatFormatting.AQUA);
        setHudStatus("synaxis_weld_stage0_requested");

        // Hand both selected points over to the gizmo weld editor
        ClientEngageGizmoManager.requestStartWeldEdit(first, point);
        notify(player, lastStatus);
    }

    /**
     * Ground counts as no body, so clicking terrain only shows a hint. For a real body the outline
     * is flashed as feedback, then the CLEAR_BODY tool action is sent with an empty payload.
     */
    private static void clearLookedBody(Player player) {
        Optional<BodyId> body = lookedBody(player);
        if (body.isEmpty() || body.get().isGround()) {
            notify(player, tr("status.no_body").withStyle(ChatFormatting.YELLOW));
            return;
        }

        if (player != null && player.level() instanceof ClientLevel level) {
            showBodyOutline(level, body.get(), CLEAR_OUTLINE_COLOR);
        }
        SableSchematicApiPackets.sendAction(WeldToolActions.CLEAR_BODY, new CompoundTag());
        setHudStatus("synaxis_weld_clear");
        notify(player, tr("client.clear_body_requested").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Ray-picks up to MAX_DISTANCE including fluids, maps the hit to a non-ground body, and reads
     * that body's render view at the current partial tick so markers line up with the interpolated
     * pose drawn on screen. A miss, ground, or an unavailable view yields empty.
     */
    private static Optional<HoverPoint> hoveredPoint(Player player) {
        if (player == null || !(player.level() instanceof ClientLevel level)) {
            return Optional.empty();
        }

        HitResult hit = player.pick(MAX_DISTANCE, 1.0F, true);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }

        Vector3d hitWorld = new Vector3d(blockHit.getLocation().x(), blockHit.getLocation().y(), blockHit.getLocation().z());
        // Tries the hit block position first and then the exact hit point.
        BodyId bodyId = lookedBody(level, blockHit, hitWorld).orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            return Optional.empty();
        }

        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var view = SynaxisClientPhysics.readRender(bodyId, partialTicks)
                .filter(PhysicsRenderView::available)
                .orElse(null);
        if (view == null) {
            return Optional.empty();
        }

        if (selectionMode == SelectionMode.BLOCK_CENTER) {
            return Optional.of(centerHoverPoint(blockHit, bodyId, view));
        }

        // The snapped point and normal are treated as model-space values and mapped to world space
        // through the render view; the world normal is normalised again after the transform.
        WeldFaceSnapper.FaceSnap snap = WeldFaceSnapper.snap(blockHit.getBlockPos(), blockHit.getDirection(), blockHit.getLocation());
        Vector3d pointModel = toVector3d(snap.point());
        Vector3d normalModel = toVector3d(snap.normal()).normalize();
        Vector3d pointWorld = view.modelToWorldPosition(pointModel, new Vector3d());
        Vector3d normalWorld = view.localToWorldDirection(normalModel, new Vector3d()).normalize();
        return Optional.of(new HoverPoint(
                blockHit,
                snap,
                view,
                new WeldSelectionPoint(
                        bodyId,
                        blockHit.getBlockPos(),
                        blockHit.getDirection(),
                        snap.index(),
                        pointWorld,
                        pointModel,
                        normalWorld,
                        normalModel
                )
        ));
    }

    /**
     * Uses the block center in model space, e.g. block (3, 10, -2) gives (3.5, 10.5, -1.5), and
     * the hit face's unit step as normal, e.g. UP gives (0, 1, 0). A null snap and index -1 mark
     * that no grid slot applies.
     */
    private static HoverPoint centerHoverPoint(BlockHitResult blockHit, BodyId bodyId, PhysicsRenderView view) {
        Vector3d pointModel = new Vector3d(
                blockHit.getBlockPos().getX() + 0.5,
                blockHit.getBlockPos().getY() + 0.5,
                blockHit.getBlockPos().getZ() + 0.5
        );
        Vector3d normalModel = new Vector3d(
                blockHit.getDirection().getStepX(),
                blockHit.getDirection().getStepY(),
                blockHit.getDirection().getStepZ()
        ).normalize();
        Vector3d pointWorld = view.modelToWorldPosition(pointModel, new Vector3d());
        Vector3d normalWorld = view.localToWorldDirection(normalModel, new Vector3d()).normalize();
        return new HoverPoint(
                blockHit,
                null,
                view,
                new WeldSelectionPoint(
                        bodyId,
                        blockHit.getBlockPos(),
                        blockHit.getDirection(),
                        -1,
                        pointWorld,
                        pointModel,
                        normalWorld,
                        normalModel
                )
        );
    }

    /**
     * Keyed by label and body id, so the A marker does not share an outline slot with hover or
     * grid markers.
     */
    private static void showSelectedPoint(String key, @Nullable WeldSelectionPoint point, int color) {
        if (point == null) {
            return;
        }
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisWeldSelectedPoint" + key, point.bodyId().id()), markerBox(toVec3(point.pointWorld()), HOVER_MARKER_RADIUS), OUTLINE_TICKS)
                .colored(color)
                .lineWidth(0.065F);
    }

    private static void showHoverPoint(WeldSelectionPoint point) {
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisWeldHoverPoint", point.bodyId().id()), markerBox(toVec3(point.pointWorld()), HOVER_MARKER_RADIUS), OUTLINE_TICKS)
                .colored(HOVER_COLOR)
                .lineWidth(0.065F);
    }

    private static void showLookedBody(Player player, int color) {
        if (player == null || !(player.level() instanceof ClientLevel level)) {
            return;
        }
        lookedBody(player).ifPresent(body -> showBodyOutline(level, body, color));
    }

    /**
     * Skips ground, a level without a sub-level container, and missing or removed sub-levels. The
     * body's bounds are inflated by 1/32 block so the outline sits just outside its blocks.
     */
    private static void showBodyOutline(ClientLevel level, BodyId bodyId, int color) {
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // The container is cast through Object to reach getSubLevel on the SubLevelContainer type.
        SubLevel subLevel = ((SubLevelContainer) (Object) container).getSubLevel(bodyId.id());
        if (subLevel == null || subLevel.isRemoved()) {
            return;
        }
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisWeldClearBody", bodyId.id()), subLevel.boundingBox().toMojang().inflate(0.03125), OUTLINE_TICKS)
                .colored(color)
                .lineWidth(0.0625F);
    }

    /**
     * Same pick as hoveredPoint but only resolves the body, so it needs no render view or
     * selection mode.
     */
    private static Optional<BodyId> lookedBody(Player player) {
        if (player == null || !(player.level() instanceof ClientLevel level)) {
            return Optional.empty();
        }
        HitResult hit = player.pick(MAX_DISTANCE, 1.0F, true);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }
        Vector3d hitWorld = new Vector3d(blockHit.getLocation().x(), blockHit.getLocation().y(), blockHit.getLocation().z());
        return lookedBody(level, blockHit, hitWorld);
    }

    private static Optional<BodyId> lookedBody(ClientLevel level, BlockHitResult blockHit, Vector3d hitWorld) {
        return SynaxisPhysics.bodyAt(level, blockHit.getBlockPos()).or(() -> SynaxisPhysics.bodyAt(level, hitWorld));
    }

    /**
     * Axis-aligned cube of side 2 × radius centred on the marker point.
     */
    private static AABB markerBox(Vec3 center, double radius) {
        return new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );
    }

    /**
     * lastStatus is updated even when there is no player; the message goes to the action bar, not
     * chat.
     */
    private static void notify(Player player, Component message) {
        lastStatus = message;
        if (player != null) {
            player.displayClientMessage(message, true);
        }
    }

    private static void setHudStatus(String key) {
        BlueprintToolClientSession.setStatusKey(key);
    }

    /**
     * Every weld message key shares this prefix, e.g. "status.idle" becomes
     * "message.synaxis.blueprint_tool.weld.status.idle".
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("message.synaxis.blueprint_tool.weld." + key, args);
    }

    private static Vector3d toVector3d(Vec3 vector) {
        return new Vector3d(vector.x(), vector.y(), vector.z());
    }

    private static Vec3 toVec3(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * CLEAR_CONSTRAINTS is entered only through startClear and is left only through cancel or
     * session end.
     */
    private enum Phase {
        IDLE,
        SELECT_A,
        SELECT_B,
        CLEAR_CONSTRAINTS
    }

    /**
     * The key is used only for translation keys; FACE_GRID is the default wherever a null mode is
     * resolved.
     */
    public enum SelectionMode {
        FACE_GRID("face_grid"),
        BLOCK_CENTER("block_center");

        private final String key;

        SelectionMode(String key) {
            this.key = key;
        }

        private String key() {
            return key;
        }
    }

    /**
     * The hit, snap and view are kept along with the selection point so renderPreview can redraw
     * the grid without a second pick; snap is null in block-center mode.
     */
    private record HoverPoint(
            BlockHitResult blockHit,
            @Nullable WeldFaceSnapper.FaceSnap snap,
            PhysicsRenderView view,
            WeldSelectionPoint selectionPoint
    ) {
    }
}
