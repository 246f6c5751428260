/*
 * Runs a client-side weld editing gizmo. A start request is sent first, and once the server
 * accepts the session the gizmo takes over the camera with a free-flying view and previews body B
 * posed against body A. From there the user moves the joint anchor, rotates body B, and picks a
 * constraint mode, axis and limits, which applyConstraint sends as one payload. All state is
 * static, and the current WeldEditSession holds the two picked points, the stage 0 baseline, the
 * edited anchors in each body's model space, and the preview anchor and orientation that
 * previewRenderPose reads. Mouse events cast a ray from the camera, test it against the same
 * handle lists the renderer draws, and drive whichever drag state the press created.
 * requestStartWeldEdit must run before handleSessionAck, because enterLocal takes over the pending
 * session.
 */
package com.brabefen.synaxis.foundation.gizmo.client;

import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAngularLimit;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisFrame;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisSelection;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintMode;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldJointFrames;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldLinearLimit;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldStage0Alignment;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.network.EngageGizmoSessionAckPayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.network.WeldConstraintApplyPayload;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.lwjgl.glfw.GLFW;

/**
 * Every member is static, so the client holds exactly one gizmo state, and the private constructor
 * prevents instances.
 */
public final class ClientEngageGizmoManager {
    /**
     * Pick radii are world-space tolerances. Axis picks compare a squared ray-to-segment distance
     * against 0.32 squared, which is 0.1024.
     */
    private static final double AXIS_PICK_RADIUS = 0.32;
    private static final double AXIS_LENGTH = 2.2;
    /**
     * Length of the single constraint axis arrow, shorter than the 2.2 translate arrows.
     */
    private static final double CONSTRAINT_AXIS_LENGTH = 1.65;
    /**
     * Radius of the hinge limit dial. The endpoint spokes run from the joint origin out to this
     * distance.
     */
    private static final double ANGULAR_LIMIT_RADIUS = 2.05;
    private static final double ANGULAR_LIMIT_PICK_RADIUS = 0.28;
    /**
     * Gates both angularLimitPreview and pickAngularLimitEndpoint; with it false, no angular limit
     * handle is built or picked.
     */
    private static final boolean ANGULAR_LIMIT_UI_ENABLED = true;
    private static final double LINEAR_LIMIT_PICK_RADIUS = 0.28;
    /**
     * Each slider limit endpoint is drawn as a bar 0.72 long, centred on the endpoint and lying
     * across the slide axis.
     */
    private static final double LINEAR_LIMIT_HANDLE_HALF_LENGTH = 0.36;
    private static final boolean LINEAR_LIMIT_UI_ENABLED = true;
    /**
     * Rotation rings are hit when the plane hit lies within 0.32 of the ring radius, so between
     * 1.13 and 1.77 from the centre.
     */
    private static final double ROTATION_PICK_RADIUS = 0.32;
    private static final double ROTATION_RADIUS = 1.45;
    /**
     * Translation and linear limit snap steps in world units. Holding Ctrl switches from 0.25 to
     * 0.05.
     */
    private static final double SNAP_NORMAL = 0.25;
    private static final double SNAP_FINE = 0.05;
    /**
     * Rotation and angular limit snap steps: 5 degrees normally, 1 degree with Ctrl held.
     */
    private static final double ROTATION_SNAP_NORMAL_RADIANS = Math.toRadians(5.0);
    private static final double ROTATION_SNAP_FINE_RADIANS = Math.toRadians(1.0);
    /**
     * Keyboard flight target speed in units per second. The response rate sets how fast velocity
     * approaches it, as exp(-14 * dt).
     */
    private static final double CAMERA_KEY_SPEED = 8.0;
    private static final double CAMERA_KEY_RESPONSE = 14.0;
    /**
     * Mouse pan and orbit factors per unit of mouse delta, multiplied again by
     * mouseSensitivityScale.
     */
    private static final double CAMERA_MOUSE_PAN_SPEED = 0.025;
    private static final double CAMERA_MOUSE_ORBIT_DEGREES = 0.25;
    /**
     * Order used when cycling the constraint axis. Index 0, body A X, is the default that
     * ensureSelectedConstraintAxis falls back to.
     */
    private static final List<WeldAxisSelection> CONSTRAINT_AXIS_ORDER = List.of(
            new WeldAxisSelection(WeldAxisFrame.BODY_A, WeldAxis.X),
            new WeldAxisSelection(WeldAxisFrame.BODY_A, WeldAxis.Y),
            new WeldAxisSelection(WeldAxisFrame.BODY_A, WeldAxis.Z),
            new WeldAxisSelection(WeldAxisFrame.BODY_B, WeldAxis.X),
            new WeldAxisSelection(WeldAxisFrame.BODY_B, WeldAxis.Y),
            new WeldAxisSelection(WeldAxisFrame.BODY_B, WeldAxis.Z)
    );

    /**
     * True only between enterLocal and exitLocal. Most queries return empty results while it is
     * false.
     */
    private static boolean active;
    /**
     * Current and previous camera positions. renderPose interpolates between them, so every code
     * path that moves the camera first copies the current position into the previous one.
     */
    private static Vector3d cameraPosition = new Vector3d();
    private static Vector3d previousCameraPosition = new Vector3d();
    private static Vector3d cameraVelocity = new Vector3d();
    /**
     * Camera angles in degrees. Yaw wraps into the -180 to 180 range and pitch is held within plus
     * or minus 89.
     */
    private static float cameraYaw;
    private static float cameraPitch;
    /**
     * Drag states; at most one is created per press, and handleMouseRelease clears all of them.
     */
    private static @Nullable TranslateDragState translateDragState;
    private static @Nullable RotateDragState rotateDragState;
    private static @Nullable AngularLimitDragState angularLimitDragState;
    private static @Nullable LinearLimitDragState linearLimitDragState;
    /**
     * Zero means no previous camera tick, so cameraDeltaSeconds returns a fixed 0.05 on the next
     * call.
     */
    private static long lastCameraTickNanos;

    /**
     * Session built by requestStartWeldEdit while waiting for the server. enterLocal moves it into
     * weldSession.
     */
    private static @Nullable WeldEditSession pendingWeldSession;
    private static @Nullable WeldEditSession weldSession;
    /**
     * Frame in which translation and rotation components are measured and handles are oriented.
     */
    private static ReferenceFrame referenceFrame = ReferenceFrame.BODY_A;
    private static OperationMode operationMode = OperationMode.TRANSLATE;
    private static TranslationAnchor translationAnchor = TranslationAnchor.BODY_A;
    private static boolean constraintPanelOpen;
    private static WeldConstraintMode constraintMode = WeldConstraintMode.FIXED;
    private static boolean constraintContactsEnabled;
    private static boolean constraintLimitEnabled;
    /**
     * Hinge limit angles in radians, kept so that lower stays at or below upper. Slider limit
     * distances follow the same min-at-or-below-max rule.
     */
    private static double constraintLimitLowerAngle = Math.toRadians(-45.0);
    private static double constraintLimitUpperAngle = Math.toRadians(45.0);
    private static double constraintLimitMinDistance = -1.0;
    private static double constraintLimitMaxDistance = 1.0;
    /**
     * Decides whether the hinge limit is the arc from lower to upper or the rest of the circle.
     * Clicking inside the drawn sector flips it.
     */
    private static WeldAngularLimit.ArcSelection constraintLimitArc = WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS;
    private static @Nullable AngularLimitEndpoint hoveredAngularLimitEndpoint;
    private static @Nullable LinearLimitEndpoint hoveredLinearLimitEndpoint;
    /**
     * The constraint axis chosen in the panel. It is forced to null whenever the current mode does
     * not need an axis.
     */
    private static @Nullable WeldAxisSelection selectedConstraintAxis;
    private static @Nullable WeldAxisSelection hoveredConstraintAxis;
    private static @Nullable AxisKey hoveredTransformAxis;
    private static @Nullable AxisKey hoveredRotationAxis;

    private ClientEngageGizmoManager() {
    }

    /**
     * Called once per client tick. It only moves the camera while a session is active.
     */
    public static void tick() {
        if (!active) {
            return;
        }
        tickCameraMovement();
    }

    /**
     * On a rejected request, the server message is shown in the action bar, the pending session is
     * dropped and the gizmo closes. On an accepted request, the active flag chooses between
     * entering and leaving edit mode.
     */
    public static void handleSessionAck(EngageGizmoSessionAckPayload payload) {
        var minecraft = Minecraft.getInstance();
        if (!payload.accepted()) {
            if (minecraft.player != null && !payload.message().isBlank()) {
                minecraft.player.displayClientMessage(Component.literal(payload.message()), true);
            }
            pendingWeldSession = null;
            exitLocal(true);
            return;
        }
        if (payload.active()) {
            enterLocal();
        } else {
            exitLocal(true);
        }
    }

    /**
     * Stores the pending session before sending the request, so the acknowledgement can find it in
     * enterLocal.
     */
    public static void requestStartWeldEdit(WeldSelectionPoint pointA, WeldSelectionPoint pointB) {
        pendingWeldSession = new WeldEditSession(pointA, pointB);
        SynaxisPackets.requestWeldGizmoStart(pointA, pointB);
    }

    public static Optional<CameraRenderPose> renderPose() {
        return renderPose(1.0F);
    }

    /**
     * Linearly interpolates the camera between its last two positions. For example, previous
     * (0,0,0), current (1,0,0) and partialTicks 0.25 give a render position of (0.25,0,0). Roll is
     * always zero.
     */
    public static Optional<CameraRenderPose> renderPose(float partialTicks) {
        if (!active) {
            return Optional.empty();
        }
        var renderPosition = new Vector3d(previousCameraPosition).lerp(cameraPosition, Mth.clamp(partialTicks, 0.0F, 1.0F));
        return Optional.of(new CameraRenderPose(
                new Vec3(renderPosition.x, renderPosition.y, renderPosition.z),
                cameraYaw,
                cameraPitch,
                0.0F
        ));
    }

    public static boolean active() {
        return active;
    }

    /**
     * The edited body is always the second picked point's body.
     */
    public static Optional<BodyId> selectedBody() {
        var session = weldSession;
        return session == null ? Optional.empty() : Optional.of(session.pointB().bodyId());
    }

    /**
     * Returns a pose only for the session's body B once the stage 0 orientation exists. The body
     * is placed so that its target anchor lands on body A's joint origin: position = anchor - R *
     * (anchorB - centerOfMass). For example, anchor (10,0,0), offset (1,0,0) and identity R give
     * (9,0,0). It also records that anchor and orientation as the session preview.
     */
    public static Optional<Pose3dc> previewRenderPose(BodyId bodyId, Vector3dc centerOfMassModel, Vector3dc scale, float partialTicks) {
        var session = weldSession;
        if (!active || session == null || bodyId == null || !session.pointB().bodyId().equals(bodyId)) {
            return Optional.empty();
        }
        if (session.stage0RelativeOrientation() == null) {
            return Optional.empty();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        if (bodyA == null) {
            return Optional.empty();
        }
        // Uses the stored relative orientation when present, so the preview follows body A as body
        // A moves.
        var targetOrientation = targetOrientation(session, bodyA);
        var targetAnchor = bodyA.modelToWorldPosition(session.targetAnchorModelA(), new Vector3d());
        var pointOffsetModel = session.targetAnchorModelB().sub(centerOfMassModel, new Vector3d());
        var position = positionForAnchor(targetAnchor, pointOffsetModel, targetOrientation);
        session.previewAnchorWorld(targetAnchor);
        session.previewOrientation(targetOrientation);
        return Optional.of(new Pose3d(
                position,
                targetOrientation,
                centerOfMassModel == null ? new Vector3d() : new Vector3d(centerOfMassModel),
                scale == null ? new Vector3d(1, 1, 1) : new Vector3d(scale)
        ));
    }

    public static Component overlayStatus() {
        return active ? ui("status.weld_edit") : ui("status.inactive");
    }

    public static Component referenceFrameText() {
        return referenceFrame == ReferenceFrame.BODY_A ? ui("frame.body_a") : ui("frame.body_b");
    }

    /**
     * Drags are cleared because their captured axis directions and hover keys belong to the old
     * frame.
     */
    public static Component toggleReferenceFrame() {
        referenceFrame = referenceFrame == ReferenceFrame.BODY_A ? ReferenceFrame.BODY_B : ReferenceFrame.BODY_A;
        clearDrags();
        return referenceFrameText();
    }

    public static Component operationModeText() {
        return operationMode == OperationMode.TRANSLATE ? ui("mode.translate") : ui("mode.rotate");
    }

    /**
     * Switching mode clears drags, so a translate drag cannot continue as a rotate drag.
     */
    public static Component toggleOperationMode() {
        operationMode = operationMode == OperationMode.TRANSLATE ? OperationMode.ROTATE : OperationMode.TRANSLATE;
        clearDrags();
        return operationModeText();
    }

    public static boolean rotationMode() {
        return operationMode == OperationMode.ROTATE;
    }

    public static boolean translationAnchorToggleVisible() {
        return operationMode == OperationMode.TRANSLATE;
    }

    public static Component translationAnchorText() {
        return translationAnchor == TranslationAnchor.BODY_A ? ui("anchor.body_a") : ui("anchor.body_b");
    }

    /**
     * Only switches in translate mode. In rotate mode it just returns the current anchor's label.
     */
    public static Component toggleTranslationAnchor() {
        if (operationMode == OperationMode.TRANSLATE) {
            translationAnchor = translationAnchor == TranslationAnchor.BODY_A
                    ? TranslationAnchor.BODY_B
                    : TranslationAnchor.BODY_A;
            clearDrags();
        }
        return translationAnchorText();
    }

    public static boolean constraintPanelOpen() {
        return constraintPanelOpen;
    }

    /**
     * Opening the panel also ensures an axis is selected when the mode needs one, and it drops
     * stale hover highlights.
     */
    public static Component toggleConstraintPanel() {
        constraintPanelOpen = !constraintPanelOpen;
        ensureSelectedConstraintAxis();
        clearConstraintHover();
        return constraintPanelOpen ? ui("action.weld_open") : ui("action.weld");
    }

    public static Component closeConstraintPanel() {
        constraintPanelOpen = false;
        clearConstraintHover();
        return ui("action.weld");
    }

    public static Component constraintModeText() {
        return switch (constraintMode) {
            case FIXED -> ui("constraint.mode.fixed");
            case HINGE -> ui("constraint.mode.hinge");
            case SLIDER -> ui("constraint.mode.slider");
            case GIMBAL -> ui("constraint.mode.gimbal");
        };
    }

    /**
     * The axis is reset to null before ensureSelectedConstraintAxis, so each mode that needs an
     * axis starts on body A X. Contacts are forced off for modes that cannot toggle them.
     */
    public static Component cycleConstraintMode() {
        constraintMode = constraintMode.next();
        selectedConstraintAxis = null;
        if (!constraintMode.supportsContactToggle()) {
            constraintContactsEnabled = false;
        }
        ensureSelectedConstraintAxis();
        clearConstraintHover();
        return constraintModeText();
    }

    public static boolean constraintModeRequiresAxis() {
        return constraintMode.requiresAxis();
    }

    public static boolean constraintModeSupportsContactToggle() {
        return constraintMode.supportsContactToggle();
    }

    public static Component constraintContactText() {
        return constraintContactsEnabled ? ui("constraint.contact.on") : ui("constraint.contact.off");
    }

    public static Component toggleConstraintContacts() {
        if (constraintMode.supportsContactToggle()) {
            constraintContactsEnabled = !constraintContactsEnabled;
        } else {
            constraintContactsEnabled = false;
        }
        return constraintContactText();
    }

    public static boolean constraintModeSupportsAngularLimit() {
        return constraintMode == WeldConstraintMode.HINGE;
    }

    public static boolean constraintModeSupportsLinearLimit() {
        return constraintMode == WeldConstraintMode.SLIDER;
    }

    public static boolean constraintModeSupportsLimit() {
        return constraintModeSupportsAngularLimit() || constraintModeSupportsLinearLimit();
    }

    /**
     * The raw flag survives mode changes, but it only counts as enabled while the mode is HINGE or
     * SLIDER.
     */
    public static boolean constraintLimitEnabled() {
        return constraintModeSupportsLimit() && constraintLimitEnabled;
    }

    public static boolean constraintLimitArcVisible() {
        return constraintModeSupportsAngularLimit() && constraintLimitEnabled();
    }

    public static Component constraintAxisLabelText() {
        return constraintMode == WeldConstraintMode.SLIDER
                ? ui("constraint.label.slide_axis")
                : ui("constraint.label.axis");
    }

    public static Component constraintLimitMinLabelText() {
        return constraintModeSupportsLinearLimit()
                ? ui("constraint.label.limit_min_distance")
                : ui("constraint.label.limit_min");
    }

    public static Component constraintLimitMaxLabelText() {
        return constraintModeSupportsLinearLimit()
                ? ui("constraint.label.limit_max_distance")
                : ui("constraint.label.limit_max");
    }

    public static Component constraintLimitEnabledText() {
        return constraintLimitEnabled() ? ui("constraint.limit.on") : ui("constraint.limit.off");
    }

    public static Component toggleConstraintLimit() {
        if (constraintModeSupportsLimit()) {
            constraintLimitEnabled = !constraintLimitEnabled;
        } else {
            constraintLimitEnabled = false;
        }
        clearDrags();
        return constraintLimitEnabledText();
    }

    /**
     * SLIDER shows the distance with 3 decimals. Any other mode shows degrees with 1 decimal, so
     * the default lower angle reads "-45.0".
     */
    public static String constraintLimitLowerText() {
        if (constraintModeSupportsLinearLimit()) {
            return String.format(Locale.ROOT, "%.3f", constraintLimitMinDistance);
        }
        return String.format(Locale.ROOT, "%.1f", Math.toDegrees(constraintLimitLowerAngle));
    }

    public static String constraintLimitUpperText() {
        if (constraintModeSupportsLinearLimit()) {
            return String.format(Locale.ROOT, "%.3f", constraintLimitMaxDistance);
        }
        return String.format(Locale.ROOT, "%.1f", Math.toDegrees(constraintLimitUpperAngle));
    }

    /**
     * Panel text fields route here. SLIDER values are distances; all other modes take degrees.
     */
    public static void setConstraintLimitLowerValue(double value) {
        if (constraintModeSupportsLinearLimit()) {
            setConstraintLimitMinDistance(value);
        } else {
            setConstraintLimitLowerDegrees(value);
        }
    }

    public static void setConstraintLimitUpperValue(double value) {
        if (constraintModeSupportsLinearLimit()) {
            setConstraintLimitMaxDistance(value);
        } else {
            setConstraintLimitUpperDegrees(value);
        }
    }

    /**
     * The input is clamped to plus or minus 180 degrees and then capped at the upper angle. With
     * upper at 45 degrees, an input of 200 becomes 180 and then 45.
     */
    private static void setConstraintLimitLowerDegrees(double degrees) {
        double radians = Math.toRadians(Mth.clamp(degrees, -180.0, 180.0));
        constraintLimitLowerAngle = Math.min(radians, constraintLimitUpperAngle);
    }

    /**
     * Mirrors the lower setter: an upper value below the lower angle is raised to the lower angle.
     */
    private static void setConstraintLimitUpperDegrees(double degrees) {
        double radians = Math.toRadians(Mth.clamp(degrees, -180.0, 180.0));
        constraintLimitUpperAngle = Math.max(radians, constraintLimitLowerAngle);
    }

    /**
     * Non-finite input is ignored, and the rest is capped at the max. With max 1.0, an input of
     * 3.0 stores 1.0.
     */
    private static void setConstraintLimitMinDistance(double distance) {
        if (!Double.isFinite(distance)) {
            return;
        }
        constraintLimitMinDistance = Math.min(distance, constraintLimitMaxDistance);
    }

    /**
     * Non-finite input is ignored, and values below the current min are raised to it.
     */
    private static void setConstraintLimitMaxDistance(double distance) {
        if (!Double.isFinite(distance)) {
            return;
        }
        constraintLimitMaxDistance = Math.max(distance, constraintLimitMinDistance);
    }

    public static Component constraintLimitArcText() {
        return constraintLimitArc == WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS
                ? ui("constraint.limit.arc_between")
                : ui("constraint.limit.arc_wrap");
    }

    /**
     * Flips between the two arc choices. contains and sweepAngle in the preview read the choice.
     */
    public static Component toggleConstraintLimitArc() {
        constraintLimitArc = constraintLimitArc == WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS
                ? WeldAngularLimit.ArcSelection.ACROSS_WRAP
                : WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS;
        return constraintLimitArcText();
    }

    /**
     * With no selection, the cycle starts at index 0. Otherwise it steps and wraps with floorMod,
     * so going backward from body A X (index 0) gives floorMod(-1, 6) = 5, body B Z.
     */
    public static Component cycleConstraintAxis(boolean forward) {
        if (!constraintMode.requiresAxis()) {
            selectedConstraintAxis = null;
            return constraintSelectedAxisText();
        }
        int index = selectedConstraintAxis == null ? -1 : CONSTRAINT_AXIS_ORDER.indexOf(selectedConstraintAxis);
        int direction = forward ? 1 : -1;
        int next = index < 0
                ? 0
                : Math.floorMod(index + direction, CONSTRAINT_AXIS_ORDER.size());
        selectedConstraintAxis = CONSTRAINT_AXIS_ORDER.get(next);
        hoveredConstraintAxis = selectedConstraintAxis;
        clearDrags();
        return constraintSelectedAxisText();
    }

    /**
     * Calls ensureSelectedConstraintAxis first, so reading the label can also set a default
     * selection.
     */
    public static Component constraintSelectedAxisText() {
        ensureSelectedConstraintAxis();
        if (selectedConstraintAxis == null) {
            return ui("constraint.axis.none");
        }
        return ui(
                "constraint.axis.value",
                axisFrameText(selectedConstraintAxis.frame()),
                selectedConstraintAxis.axis().name()
        );
    }

    /**
     * Does nothing without a session, and stops with a prompt when the mode needs an axis and none
     * exists. Translation is always measured with the body A anchor, and body B's edited anchor is
     * sent as a model-space point. The current frame is sent for both the translation and the
     * rotation. Limits are attached only when the mode supports them and the limit toggle is on.
     */
    public static void applyConstraint() {
        var session = weldSession;
        if (session == null) {
            return;
        }
        ensureSelectedConstraintAxis();
        if (constraintMode.requiresAxis() && selectedConstraintAxis == null) {
            notify(ui("constraint.status.select_axis_first"));
            return;
        }

        // Both component reads refresh the session caches from the live render views before the
        // values are sent.
        var translation = translationComponents(TranslationAnchor.BODY_A);
        var rotation = rotationComponents();
        Optional<WeldAxisSelection> axisSelection = constraintMode.requiresAxis()
                ? Optional.ofNullable(selectedConstraintAxis)
                : Optional.empty();
        SynaxisPackets.sendWeldConstraintApply(new WeldConstraintApplyPayload(
                constraintMode,
                constraintMode.supportsContactToggle() && constraintContactsEnabled,
                toWeldAxisFrame(referenceFrame),
                new Vector3d(translation.x(), translation.y(), translation.z()),
                session.targetAnchorModelB(),
                toWeldAxisFrame(referenceFrame),
                new Vector3d(rotation.x(), rotation.y(), rotation.z()),
                axisSelection,
                constraintModeSupportsAngularLimit() && constraintLimitEnabled()
                        ? Optional.of(new WeldAngularLimit(
                                constraintLimitLowerAngle,
                                constraintLimitUpperAngle,
                                constraintLimitArc
                        ))
                        : Optional.empty(),
                constraintModeSupportsLinearLimit() && constraintLimitEnabled()
                        ? Optional.of(new WeldLinearLimit(
                                constraintLimitMinDistance,
                                constraintLimitMaxDistance
                        ))
                        : Optional.empty()
        ));
        notify(ui("constraint.status.apply_requested"));
    }

    /**
     * Formats the live component for the current anchor to 3 decimals. The read also refreshes the
     * cached value unless a translate drag is running.
     */
    public static String translationComponentText(Axis axis) {
        return String.format(Locale.ROOT, "%.3f", translationComponents(translationAnchor).component(axis));
    }

    public static String rotationComponentText(Axis axis) {
        double value = rotationComponents().component(axis);
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Recomputes all three components from the live state, replaces one axis with the typed value
     * and applies the result. The preview anchor is then moved to the new joint origin while body
     * B keeps its current orientation.
     */
    public static void setTranslationComponent(Axis axis, double value) {
        var session = weldSession;
        if (session == null) {
            return;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        var frame = referenceView(session, bodyB, partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || frame == null || !ensureBaseline(session, bodyB)) {
            return;
        }
        var components = translationComponents(session, bodyA, bodyB, frame, translationAnchor).with(axis, value);
        applyTranslationComponents(session, bodyA, bodyB, components, translationAnchor);
        var targetAnchor = jointOriginWorld(session, bodyA);
        sendPoseForOrientation(
                session.pointB().bodyId(),
                targetAnchor,
                pointOffsetModel(session, bodyB),
                currentBodyBOrientation(session, bodyB)
        );
    }

    /**
     * Reads the current rotation in the active frame, replaces one Euler component in degrees and
     * rebuilds the orientation from the stage 0 baseline. Both rotation caches and the relative
     * orientation are updated, so the two frames' fields stay consistent.
     */
    public static void setRotationComponent(Axis axis, double valueDegrees) {
        var session = weldSession;
        if (session == null) {
            return;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return;
        }
        var currentOrientation = currentBodyBOrientation(session, bodyB);
        var components = rotationComponents(session, bodyA, currentOrientation, referenceFrame).with(axis, valueDegrees);
        var targetOrientation = targetOrientation(session, bodyA, referenceFrame, components);
        var anchor = jointOriginWorld(session, bodyA);
        session.previewAnchorWorld(anchor);
        session.previewOrientation(targetOrientation);
        updateTargetRelativeOrientation(session, bodyA, targetOrientation);
        updateRotationCaches(session, bodyA, targetOrientation);
        sendPoseForOrientation(session.pointB().bodyId(), anchor, pointOffsetModel(session, bodyB), targetOrientation);
    }

    /**
     * Zeros the components for the current anchor only, and puts that anchor's model point back to
     * the originally picked point. The other anchor's offset is kept.
     */
    public static void resetTranslation() {
        var session = weldSession;
        if (session == null) {
            return;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureBaseline(session, bodyB)) {
            return;
        }
        session.translationComponents(translationAnchor, TranslationComponents.ZERO);
        if (translationAnchor == TranslationAnchor.BODY_A) {
            session.targetAnchorModelA(session.pointA().pointModel());
        } else {
            session.targetAnchorModelB(session.pointB().pointModel());
        }
        session.previewAnchorWorld(jointOriginWorld(session, bodyA));
        clearDrags();
        sendPoseForOrientation(
                session.pointB().bodyId(),
                jointOriginWorld(session, bodyA),
                pointOffsetModel(session, bodyB),
                currentBodyBOrientation(session, bodyB)
        );
    }

    /**
     * Resets to bodyA.orientation * stage0Relative. ensureStage0RelativeOrientation stores
     * identity as that baseline, so body B takes body A's orientation. The anchor stays at the
     * current joint origin.
     */
    public static void resetRotation() {
        var session = weldSession;
        if (session == null) {
            return;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return;
        }
        var anchor = jointOriginWorld(session, bodyA);
        var stage0Relative = session.stage0RelativeOrientation();
        if (stage0Relative == null) {
            return;
        }
        var targetOrientation = new Quaterniond(bodyA.orientation()).mul(stage0Relative).normalize();
        session.previewAnchorWorld(anchor);
        session.previewOrientation(targetOrientation);
        updateTargetRelativeOrientation(session, bodyA, targetOrientation);
        updateRotationCaches(session, bodyA, targetOrientation);
        clearDrags();
        sendPoseForOrientation(session.pointB().bodyId(), anchor, pointOffsetModel(session, bodyB), targetOrientation);
    }

    /**
     * Returns arrows only in translate mode with the panel closed. Picking reads the same list, so
     * hidden arrows can never be hit. The arrows start at the joint origin on body A and point
     * along the reference frame axes.
     */
    public static List<AxisHandle> axisHandles(float partialTicks) {
        var session = weldSession;
        if (!active || constraintPanelOpen || operationMode != OperationMode.TRANSLATE || session == null) {
            return List.of();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        var frame = referenceView(session, bodyB, partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || frame == null) {
            return List.of();
        }
        // Makes sure the translation baseline exists before the arrows are measured against it.
        ensureBaseline(session, bodyB);
        var anchor = jointOriginWorld(session, bodyA);
        var handles = new ArrayList<AxisHandle>(3);
        addAxis(handles, Axis.X, anchor, referenceDirection(session, frame, Axis.X), AXIS_LENGTH);
        addAxis(handles, Axis.Y, anchor, referenceDirection(session, frame, Axis.Y), AXIS_LENGTH);
        addAxis(handles, Axis.Z, anchor, referenceDirection(session, frame, Axis.Z), AXIS_LENGTH);
        return List.copyOf(handles);
    }

    /**
     * Shown only while the body B anchor is being moved, to mark the fixed joint origin on body A.
     */
    public static Optional<JointOriginMarker> jointOriginMarker(float partialTicks) {
        var session = weldSession;
        if (!active || constraintPanelOpen || operationMode != OperationMode.TRANSLATE || translationAnchor != TranslationAnchor.BODY_B || session == null) {
            return Optional.empty();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        if (bodyA == null) {
            return Optional.empty();
        }
        return Optional.of(new JointOriginMarker(jointOriginWorld(session, bodyA)));
    }

    /**
     * Rings are centred on the joint origin, with their plane normal along each reference axis. As
     * with the arrows, the same list feeds rendering and picking.
     */
    public static List<RotationHandle> rotationHandles(float partialTicks) {
        var session = weldSession;
        if (!active || constraintPanelOpen || operationMode != OperationMode.ROTATE || session == null) {
            return List.of();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        var frame = referenceView(session, bodyB, partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || frame == null) {
            return List.of();
        }
        var anchor = jointOriginWorld(session, bodyA);
        var handles = new ArrayList<RotationHandle>(3);
        addRotation(handles, Axis.X, anchor, referenceDirection(session, frame, Axis.X), ROTATION_RADIUS);
        addRotation(handles, Axis.Y, anchor, referenceDirection(session, frame, Axis.Y), ROTATION_RADIUS);
        addRotation(handles, Axis.Z, anchor, referenceDirection(session, frame, Axis.Z), ROTATION_RADIUS);
        return List.copyOf(handles);
    }

    /**
     * Builds one arrow for the selected constraint axis. A body A axis is taken from body A's
     * render orientation; a body B axis is taken from the preview orientation, so it follows the
     * edited pose rather than the physics pose.
     */
    public static List<ConstraintAxisHandle> constraintAxisHandles(float partialTicks) {
        var session = weldSession;
        if (!active || !constraintPanelOpen || !constraintMode.requiresAxis() || session == null) {
            return List.of();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null) {
            return List.of();
        }
        ensureStage0RelativeOrientation(session, bodyA, bodyB);
        ensureBaseline(session, bodyB);
        ensureSelectedConstraintAxis();
        var selection = selectedConstraintAxis;
        if (selection == null) {
            return List.of();
        }
        var anchor = jointOriginWorld(session, bodyA);
        var bodyBOrientation = currentBodyBOrientation(session, bodyB);
        var axis = toAxis(selection.axis());
        var direction = selection.frame() == WeldAxisFrame.BODY_A
                ? bodyA.localToWorldDirection(axisVector(axis), new Vector3d())
                : bodyBOrientation.transform(axisVector(axis), new Vector3d());
        var handles = new ArrayList<ConstraintAxisHandle>(1);
        addConstraintAxis(handles, selection.frame(), axis, anchor, direction);
        return List.copyOf(handles);
    }

    /**
     * Builds the hinge dial around the selected axis. The zero direction is the joint world
     * frame's local +Y, and the lower and upper directions are that zero direction rotated about
     * the axis by each limit angle. The body B marker is offset by the limit's angleOffset. A
     * running drag's endpoint takes priority over hover for highlighting.
     */
    public static Optional<AngularLimitPreview> angularLimitPreview(float partialTicks) {
        var session = weldSession;
        if (!ANGULAR_LIMIT_UI_ENABLED
                || !active
                || !constraintPanelOpen
                || constraintMode != WeldConstraintMode.HINGE
                || !constraintLimitEnabled()
                || session == null) {
            return Optional.empty();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return Optional.empty();
        }
        ensureBaseline(session, bodyB);
        ensureSelectedConstraintAxis();
        if (selectedConstraintAxis == null) {
            return Optional.empty();
        }

        var center = jointOriginWorld(session, bodyA);
        var targetBodyBOrientation = currentBodyBOrientation(session, bodyB);
        var axis = WeldJointFrames.selectedAxisWorld(selectedConstraintAxis, bodyA.orientation(), targetBodyBOrientation);
        var worldFrame = WeldJointFrames.worldFrame(selectedConstraintAxis, bodyA.orientation(), targetBodyBOrientation);
        var zeroDirection = worldFrame.transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
        var limit = new WeldAngularLimit(
                constraintLimitLowerAngle,
                constraintLimitUpperAngle,
                constraintLimitArc
        );
        var bodyBZeroDirection = rotateDirection(zeroDirection, axis, limit.angleOffset());
        var activeEndpoint = angularLimitDragState == null
                ? hoveredAngularLimitEndpoint
                : angularLimitDragState.endpoint();
        return Optional.of(new AngularLimitPreview(
                center,
                axis,
                zeroDirection,
                bodyBZeroDirection,
                rotateDirection(zeroDirection, axis, constraintLimitLowerAngle),
                rotateDirection(zeroDirection, axis, constraintLimitUpperAngle),
                ANGULAR_LIMIT_RADIUS,
                constraintLimitLowerAngle,
                constraintLimitUpperAngle,
                constraintLimitArc,
                activeEndpoint
        ));
    }

    /**
     * Builds the slider limit markers along the selected axis, centred on the joint origin. Each
     * endpoint bar is positioned by its min or max distance along the axis.
     */
    public static Optional<LinearLimitPreview> linearLimitPreview(float partialTicks) {
        var session = weldSession;
        if (!LINEAR_LIMIT_UI_ENABLED
                || !active
                || !constraintPanelOpen
                || constraintMode != WeldConstraintMode.SLIDER
                || !constraintLimitEnabled()
                || session == null) {
            return Optional.empty();
        }
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return Optional.empty();
        }
        ensureBaseline(session, bodyB);
        ensureSelectedConstraintAxis();
        if (selectedConstraintAxis == null) {
            return Optional.empty();
        }

        var center = jointOriginWorld(session, bodyA);
        var targetBodyBOrientation = currentBodyBOrientation(session, bodyB);
        var axis = WeldJointFrames.selectedAxisWorld(selectedConstraintAxis, bodyA.orientation(), targetBodyBOrientation);
        var handleDirection = linearLimitHandleDirection(axis);
        var activeEndpoint = linearLimitDragState == null
                ? hoveredLinearLimitEndpoint
                : linearLimitDragState.endpoint();
        return Optional.of(new LinearLimitPreview(
                center,
                axis,
                handleDirection,
                constraintLimitMinDistance,
                constraintLimitMaxDistance,
                LINEAR_LIMIT_HANDLE_HALF_LENGTH,
                activeEndpoint
        ));
    }

    /**
     * Tells the server only when a session is active. The screen is left open for the caller,
     * because the screen itself is the one closing.
     */
    public static void stopFromScreen() {
        if (active) {
            SynaxisPackets.requestEngageGizmoSession(false);
        }
        exitLocal(false);
    }

    /**
     * Leaves the session locally and closes the gizmo screen, without sending any session request
     * to the server.
     */
    public static void closeFromHoneyWelder() {
        exitLocal(true);
    }

    /**
     * Clicks are tested in priority order: slider endpoints, hinge endpoints, a click inside the
     * hinge sector (which flips the arc), then rotation rings or translate arrows depending on
     * mode. Returns true when a drag started or the arc was flipped.
     */
    static boolean handleLeftClick(double mouseX, double mouseY) {
        var session = weldSession;
        if (session == null) {
            return false;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var ray = screenRay(mouseX, mouseY);

        if (constraintPanelOpen && constraintLimitEnabled()) {
            var linearEndpointHit = pickLinearLimitEndpoint(ray, partialTicks);
            if (linearEndpointHit.isPresent()) {
                var preview = linearEndpointHit.get().preview();
                var planeNormal = linearLimitDragPlaneNormal(preview.axis());
                var endpointCenter = linearEndpointHit.get().endpoint() == LinearLimitEndpoint.LOWER
                        ? preview.lowerCenter()
                        : preview.upperCenter();
                // If the ray misses the drag plane, the click falls through to the hinge checks
                // instead of starting a slider drag.
                var hitPoint = intersectPlane(ray, endpointCenter, planeNormal).orElse(null);
                if (hitPoint != null) {
                    // The start distance is recorded, so the drag adds the ray movement to it
                    // rather than jumping to where the cursor is.
                    linearLimitDragState = new LinearLimitDragState(
                            linearEndpointHit.get().endpoint(),
                            preview.center(),
                            preview.axis(),
                            planeNormal,
                            hitPoint,
                            linearEndpointHit.get().endpoint() == LinearLimitEndpoint.LOWER
                                    ? constraintLimitMinDistance
                                    : constraintLimitMaxDistance
                    );
                    hoveredLinearLimitEndpoint = linearEndpointHit.get().endpoint();
                    return true;
                }
            }

            var endpointHit = pickAngularLimitEndpoint(ray, partialTicks);
            if (endpointHit.isPresent()) {
                var preview = endpointHit.get().preview();
                angularLimitDragState = new AngularLimitDragState(
                        endpointHit.get().endpoint(),
                        preview.center(),
                        preview.axis(),
                        preview.zeroDirection()
                );
                hoveredAngularLimitEndpoint = endpointHit.get().endpoint();
                return true;
            }

            // Both previews are empty outside their own mode, so only one limit kind can ever
            // react here.
            var preview = angularLimitPreview(partialTicks);
            if (preview.isPresent() && angularLimitSectorHit(ray, preview.get())) {
                toggleConstraintLimitArc();
                return true;
            }
        }

        if (operationMode == OperationMode.ROTATE) {
            var hit = pickRotation(ray, partialTicks);
            hit.ifPresent(value -> startRotateDrag(session, value, partialTicks));
        } else {
            var hit = pickAxis(ray, partialTicks);
            hit.ifPresent(value -> startTranslateDrag(session, ray, value, partialTicks));
        }
        return hasActiveGizmoDrag();
    }

    /**
     * Recomputes every hover target on each move. During a drag, the dragged item stays
     * highlighted even when the cursor leaves it.
     */
    static void handleMouseMove(double mouseX, double mouseY) {
        if (!active || weldSession == null) {
            hoveredTransformAxis = null;
            hoveredRotationAxis = null;
            hoveredConstraintAxis = null;
            hoveredAngularLimitEndpoint = null;
            hoveredLinearLimitEndpoint = null;
            return;
        }
        var ray = screenRay(mouseX, mouseY);
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        hoveredAngularLimitEndpoint = angularLimitDragState == null
                ? pickAngularLimitEndpoint(ray, partialTicks).map(AngularLimitEndpointHit::endpoint).orElse(null)
                : angularLimitDragState.endpoint();
        hoveredLinearLimitEndpoint = linearLimitDragState == null
                ? pickLinearLimitEndpoint(ray, partialTicks).map(LinearLimitEndpointHit::endpoint).orElse(null)
                : linearLimitDragState.endpoint();
        // The drag key takes the current frame's space, which stays correct because changing
        // frames clears drags.
        hoveredTransformAxis = translateDragState == null
                ? pickAxis(ray, partialTicks)
                .map(hit -> new AxisKey(hit.handle().space(), hit.handle().axis()))
                .orElse(null)
                : new AxisKey(referenceFrame.axisSpace(), translateDragState.axis());
        hoveredRotationAxis = rotateDragState == null
                ? pickRotation(ray, partialTicks)
                .map(hit -> new AxisKey(hit.handle().space(), hit.handle().axis()))
                .orElse(null)
                : new AxisKey(rotateDragState.frame().axisSpace(), rotateDragState.axis());
        // Constraint hover simply mirrors the selection, so the selected axis always renders
        // highlighted.
        hoveredConstraintAxis = selectedConstraintAxis;
    }

    /**
     * Checked in a fixed order, and only the first drag state found receives the motion.
     */
    static void handleMouseDrag(double mouseX, double mouseY) {
        if (translateDragState != null) {
            handleTranslateMouseDrag(mouseX, mouseY, translateDragState);
        } else if (rotateDragState != null) {
            handleRotateMouseDrag(mouseX, mouseY, rotateDragState);
        } else if (angularLimitDragState != null) {
            handleAngularLimitMouseDrag(mouseX, mouseY, angularLimitDragState);
        } else if (linearLimitDragState != null) {
            handleLinearLimitMouseDrag(mouseX, mouseY, linearLimitDragState);
        }
    }

    static boolean hasActiveGizmoDrag() {
        return translateDragState != null || rotateDragState != null || angularLimitDragState != null || linearLimitDragState != null;
    }

    /**
     * Projects the cursor's movement on the drag plane onto the axis and snaps it. For example, a
     * delta of 0.37 with step 0.25 gives round(1.48) = 1, so 0.25; with Ctrl held, step 0.05 gives
     * round(7.4) = 7, so 0.35. The snapped delta is added to the start component, not to the last
     * value.
     */
    private static void handleTranslateMouseDrag(double mouseX, double mouseY, TranslateDragState drag) {
        var ray = screenRay(mouseX, mouseY);
        var hit = intersectPlane(ray, drag.planePoint(), drag.planeNormal());
        if (hit.isEmpty()) {
            return;
        }
        double delta = hit.get().sub(drag.startHit(), new Vector3d()).dot(drag.axisDirection());
        double step = fineSnapDown() ? SNAP_FINE : SNAP_NORMAL;
        double snappedDelta = Math.round(delta / step) * step;
        var session = weldSession;
        // Stops if the session ended or now edits a different body than the one the drag began on.
        if (session == null || !session.pointB().bodyId().equals(drag.bodyId())) {
            return;
        }
        double component = drag.startComponents().component(drag.axis()) + snappedDelta;
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null) {
            return;
        }
        applyTranslationComponents(
                session,
                bodyA,
                bodyB,
                drag.startComponents().with(drag.axis(), component),
                drag.anchor()
        );
    }

    /**
     * Measures the signed angle from the start radius to the current radius around the ring
     * normal, using atan2(axis·(a×b), a·b), which ranges from -π to π. With a 5 degree step, 0.2
     * rad (11.46 degrees) snaps to 10 degrees. The rotation is applied on the world side of the
     * start orientation.
     */
    private static void handleRotateMouseDrag(double mouseX, double mouseY, RotateDragState drag) {
        var ray = screenRay(mouseX, mouseY);
        var hit = intersectPlane(ray, drag.anchorWorld(), drag.axisDirection());
        if (hit.isEmpty()) {
            return;
        }
        var radial = hit.get().sub(drag.anchorWorld(), new Vector3d());
        if (radial.lengthSquared() < 1.0e-9) {
            return;
        }
        radial.normalize();
        var cross = new Vector3d(drag.startRadial()).cross(radial);
        double angle = Math.atan2(drag.axisDirection().dot(cross), drag.startRadial().dot(radial));
        double step = fineSnapDown() ? ROTATION_SNAP_FINE_RADIANS : ROTATION_SNAP_NORMAL_RADIANS;
        double snappedAngle = Math.round(angle / step) * step;
        var session = weldSession;
        if (session == null || !session.pointB().bodyId().equals(drag.bodyId())) {
            return;
        }
        var targetOrientation = rotatedOrientation(drag.startOrientation(), drag.axisDirection(), snappedAngle);
        session.previewAnchorWorld(drag.anchorWorld());
        session.previewOrientation(targetOrientation);
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        // Caches are updated only when both bodies are readable. The preview orientation is stored
        // either way.
        if (bodyA != null && bodyB != null && ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            updateTargetRelativeOrientation(session, bodyA, targetOrientation);
            updateRotationCaches(session, bodyA, targetOrientation);
        }
        sendPoseForOrientation(
                drag.bodyId(),
                drag.anchorWorld(),
                drag.pointOffsetModel(),
                targetOrientation
        );
    }

    /**
     * Commits the last translate and rotate values before clearing, so releasing the mouse keeps
     * the dragged pose.
     */
    static void handleMouseRelease() {
        flushTranslateDrag(translateDragState);
        flushRotateDrag(rotateDragState);
        clearDrags();
    }

    /**
     * The angle is measured from the dial's zero direction, snapped, and clamped to plus or minus
     * π. Each endpoint is then capped by the other, so lower can never pass upper.
     */
    private static void handleAngularLimitMouseDrag(double mouseX, double mouseY, AngularLimitDragState drag) {
        var hit = intersectPlane(screenRay(mouseX, mouseY), drag.center(), drag.axis());
        if (hit.isEmpty()) {
            return;
        }
        var radial = hit.get().sub(drag.center(), new Vector3d());
        if (radial.lengthSquared() < 1.0e-9) {
            return;
        }
        radial.normalize();
        double angle = signedAngle(drag.zeroDirection(), radial, drag.axis());
        double step = fineSnapDown() ? ROTATION_SNAP_FINE_RADIANS : ROTATION_SNAP_NORMAL_RADIANS;
        angle = Mth.clamp(Math.round(angle / step) * step, -Math.PI, Math.PI);

        if (drag.endpoint() == AngularLimitEndpoint.LOWER) {
            constraintLimitLowerAngle = Math.min(angle, constraintLimitUpperAngle);
        } else {
            constraintLimitUpperAngle = Math.max(angle, constraintLimitLowerAngle);
        }
    }

    /**
     * Snaps the absolute distance, not the delta. A start of -1.0 moved by 0.3 gives -0.7 / 0.25 =
     * -2.8, which rounds to -3, giving -0.75.
     */
    private static void handleLinearLimitMouseDrag(double mouseX, double mouseY, LinearLimitDragState drag) {
        var hit = intersectPlane(screenRay(mouseX, mouseY), drag.center(), drag.planeNormal());
        if (hit.isEmpty()) {
            return;
        }
        double delta = hit.get().sub(drag.startHit(), new Vector3d()).dot(drag.axis());
        double step = fineSnapDown() ? SNAP_FINE : SNAP_NORMAL;
        double distance = Math.round((drag.startDistance() + delta) / step) * step;
        if (drag.endpoint() == LinearLimitEndpoint.LOWER) {
            setConstraintLimitMinDistance(distance);
        } else {
            setConstraintLimitMaxDistance(distance);
        }
    }

    /**
     * The stored component equals start + delta, so this reapplies the last dragged value against
     * the current render views. That recomputes the anchors from the latest body poses.
     */
    private static void flushTranslateDrag(@Nullable TranslateDragState drag) {
        var session = weldSession;
        if (drag == null || session == null || !session.pointB().bodyId().equals(drag.bodyId())) {
            return;
        }
        double delta = session.translationComponents(drag.anchor()).component(drag.axis()) - drag.startComponents().component(drag.axis());
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null) {
            return;
        }
        applyTranslationComponents(
                session,
                bodyA,
                bodyB,
                drag.startComponents().with(drag.axis(), drag.startComponents().component(drag.axis()) + delta),
                drag.anchor()
        );
    }

    /**
     * Falls back to the start orientation when no preview orientation exists yet.
     */
    private static void flushRotateDrag(@Nullable RotateDragState drag) {
        var session = weldSession;
        if (drag == null || session == null || !session.pointB().bodyId().equals(drag.bodyId())) {
            return;
        }
        var orientation = session.previewOrientation();
        if (orientation == null) {
            orientation = drag.startOrientation();
        }
        sendPoseForOrientation(drag.bodyId(), drag.anchorWorld(), drag.pointOffsetModel(), orientation);
    }

    /**
     * Yaw wraps freely, while pitch is clamped to plus or minus 89 degrees so the forward vector
     * never becomes vertical.
     */
    static void rotateCamera(double deltaX, double deltaY) {
        double sensitivity = mouseSensitivityScale();
        cameraYaw = (float) Mth.wrapDegrees(cameraYaw + deltaX * CAMERA_MOUSE_ORBIT_DEGREES * sensitivity);
        cameraPitch = Mth.clamp((float) (cameraPitch + deltaY * CAMERA_MOUSE_ORBIT_DEGREES * sensitivity), -89.0F, 89.0F);
    }

    /**
     * Pan moves along the camera's right and up vectors. Previous is set to current so
     * interpolation does not smear the jump, and velocity is zeroed so key momentum does not
     * continue afterwards.
     */
    static void panCamera(double deltaX, double deltaY) {
        var forward = forward();
        var right = right(forward);
        var up = right.cross(forward).normalize();
        double sensitivity = mouseSensitivityScale();
        previousCameraPosition.set(cameraPosition);
        cameraPosition.fma(deltaX * CAMERA_MOUSE_PAN_SPEED * sensitivity, new Vector3d(right.x, right.y, right.z))
                .fma(-deltaY * CAMERA_MOUSE_PAN_SPEED * sensitivity, new Vector3d(up.x, up.y, up.z));
        cameraVelocity.zero();
    }

    /**
     * Moves 1.6 units along the view direction per unit of scroll, and resets interpolation and
     * velocity like panCamera.
     */
    static void dolly(double amount) {
        var forward = forward();
        previousCameraPosition.set(cameraPosition);
        cameraPosition.fma(amount * 1.6, new Vector3d(forward.x, forward.y, forward.z));
        cameraVelocity.zero();
    }

    /**
     * Maps GUI-scaled mouse coordinates to the -1..1 range, with y flipped so the top is up. Those
     * values are scaled by tan(fov/2) and the aspect ratio. With the cursor at the screen centre
     * the ray equals the camera forward vector; at the right edge it leans by tan(fov/2) * aspect
     * along the right vector.
     */
    static Ray screenRay(double mouseX, double mouseY) {
        var minecraft = Minecraft.getInstance();
        double width = Math.max(1, minecraft.getWindow().getGuiScaledWidth());
        double height = Math.max(1, minecraft.getWindow().getGuiScaledHeight());
        double xPos = (mouseX / width) * 2.0 - 1.0;
        double yPos = (mouseY / height) * 2.0 - 1.0;
        double fov = minecraft.options.fov().get();
        double tangent = Math.tan(Math.toRadians(fov) * 0.5);
        double aspect = width / height;

        var forward = forward();
        var right = right(forward);
        var up = right.cross(forward).normalize();
        var direction = forward
                .add(right.scale(xPos * tangent * aspect))
                .add(up.scale(-yPos * tangent))
                .normalize();
        return new Ray(new Vector3d(cameraPosition), new Vector3d(direction.x, direction.y, direction.z));
    }

    /**
     * Without a pending session there is nothing to edit, so the gizmo exits. Otherwise the camera
     * starts one block above the player's eyes, with the current view angles. Editor state is
     * reset to defaults before the gizmo screen opens.
     */
    private static void enterLocal() {
        var session = pendingWeldSession;
        pendingWeldSession = null;
        if (session == null) {
            exitLocal(true);
            return;
        }
        var minecraft = Minecraft.getInstance();
        var camera = minecraft.gameRenderer.getMainCamera();
        var pos = minecraft.player == null ? camera.getPosition() : minecraft.player.getEyePosition().add(0.0, 1.0, 0.0);
        cameraPosition = new Vector3d(pos.x, pos.y, pos.z);
        previousCameraPosition = new Vector3d(cameraPosition);
        cameraYaw = camera.getYRot();
        cameraPitch = camera.getXRot();
        // Runs before the session becomes current, so the stage 0 pose and rotation caches are
        // ready on the first frame.
        initializeStage0Preview(session);
        active = true;
        weldSession = session;
        referenceFrame = ReferenceFrame.BODY_A;
        operationMode = OperationMode.TRANSLATE;
        translationAnchor = TranslationAnchor.BODY_A;
        constraintPanelOpen = false;
        constraintMode = WeldConstraintMode.FIXED;
        constraintContactsEnabled = false;
        resetConstraintLimit();
        selectedConstraintAxis = null;
        cameraVelocity = new Vector3d();
        lastCameraTickNanos = System.nanoTime();
        clearDrags();
        clearConstraintHover();
        minecraft.setScreen(new EngageGizmoScreen());
    }

    /**
     * If the alignment cannot be computed yet, nothing is cached. Later callers retry through
     * ensureStage0RelativeOrientation.
     */
    private static void initializeStage0Preview(WeldEditSession session) {
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return;
        }
        var orientation = currentBodyBOrientation(session, bodyB);
        updateRotationCaches(session, bodyA, orientation);
    }

    /**
     * Resets all editor state to the same defaults that enterLocal uses. The screen is closed only
     * when asked to and only if it is the gizmo screen, so other screens are left alone.
     */
    private static void exitLocal(boolean closeScreen) {
        active = false;
        weldSession = null;
        pendingWeldSession = null;
        referenceFrame = ReferenceFrame.BODY_A;
        operationMode = OperationMode.TRANSLATE;
        translationAnchor = TranslationAnchor.BODY_A;
        constraintPanelOpen = false;
        constraintMode = WeldConstraintMode.FIXED;
        constraintContactsEnabled = false;
        resetConstraintLimit();
        selectedConstraintAxis = null;
        // Syncing previous with current stops a leftover interpolation offset from showing if the
        // camera is reused.
        previousCameraPosition.set(cameraPosition);
        cameraVelocity.zero();
        lastCameraTickNanos = 0L;
        clearDrags();
        clearConstraintHover();
        Minecraft minecraft = Minecraft.getInstance();
        if (closeScreen && minecraft.screen instanceof EngageGizmoScreen) {
            minecraft.setScreen(null);
        }
    }

    /**
     * Moves the camera only while the gizmo screen is shown. Previous is saved first so renderPose
     * can interpolate this tick's movement.
     */
    private static void tickCameraMovement() {
        var minecraft = Minecraft.getInstance();
        if (!(minecraft.screen instanceof EngageGizmoScreen screen)) {
            return;
        }

        double dt = cameraDeltaSeconds();
        previousCameraPosition.set(cameraPosition);
        // While the screen blocks camera keys, velocity decays by exp(-14 * dt) but the position
        // is not advanced.
        if (screen.blocksCameraKeyboard()) {
            cameraVelocity.mul(Math.exp(-CAMERA_KEY_RESPONSE * dt));
            return;
        }

        long handle = minecraft.getWindow().getWindow();
        var forward = forward();
        var right = right(forward);
        // Vertical movement uses world up rather than the camera's up vector, so Space and Shift
        // always move straight up and down.
        var up = new Vec3(0.0, 1.0, 0.0);
        Vector3d delta = new Vector3d();

        if (keyDown(handle, GLFW.GLFW_KEY_W)) {
            delta.add(forward.x, forward.y, forward.z);
        }
        if (keyDown(handle, GLFW.GLFW_KEY_S)) {
            delta.sub(forward.x, forward.y, forward.z);
        }
        if (keyDown(handle, GLFW.GLFW_KEY_D)) {
            delta.add(right.x, right.y, right.z);
        }
        if (keyDown(handle, GLFW.GLFW_KEY_A)) {
            delta.sub(right.x, right.y, right.z);
        }
        if (keyDown(handle, GLFW.GLFW_KEY_SPACE)) {
            delta.add(up.x, up.y, up.z);
        }
        if (keyDown(handle, GLFW.GLFW_KEY_LEFT_SHIFT) || keyDown(handle, GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            delta.sub(up.x, up.y, up.z);
        }

        // The movement keys set a target velocity; the camera velocity eases toward it exponentially.
        Vector3d targetVelocity = new Vector3d();
        // Normalizing keeps diagonal movement at the same 8 units per second as single-key
        // movement.
        if (delta.lengthSquared() > 1.0e-9) {
            targetVelocity.set(delta.normalize()).mul(CAMERA_KEY_SPEED);
        }
        // With dt = 0.05, alpha = 1 - exp(-0.7), about 0.50, so velocity covers about half the gap
        // to the target each tick.
        double alpha = 1.0 - Math.exp(-CAMERA_KEY_RESPONSE * dt);
        cameraVelocity.lerp(targetVelocity, alpha);
        if (cameraVelocity.lengthSquared() > 1.0e-8) {
            cameraPosition.fma(dt, cameraVelocity);
        }
    }

    /**
     * The first tick after a reset uses 0.05 s. Later gaps are clamped to 0..0.1 s, so a
     * one-second stall moves the camera only 0.1 s worth.
     */
    private static double cameraDeltaSeconds() {
        long now = System.nanoTime();
        if (lastCameraTickNanos == 0L) {
            lastCameraTickNanos = now;
            return 0.05;
        }
        double dt = (now - lastCameraTickNanos) / 1_000_000_000.0;
        lastCameraTickNanos = now;
        return Mth.clamp(dt, 0.0, 0.1);
    }

    /**
     * Views that report themselves unavailable are treated the same as missing ones.
     */
    private static Optional<PhysicsRenderView> renderView(BodyId bodyId, float partialTicks) {
        return SynaxisClientPhysics.readRender(bodyId, partialTicks).filter(PhysicsRenderView::available);
    }

    /**
     * BODY_B reuses the view the caller already read, which may be null and then yields empty.
     * BODY_A reads body A again.
     */
    private static Optional<PhysicsRenderView> referenceView(
            WeldEditSession session,
            PhysicsRenderView bodyB,
            float partialTicks
    ) {
        if (referenceFrame == ReferenceFrame.BODY_B) {
            return Optional.ofNullable(bodyB);
        }
        return renderView(session.pointA().bodyId(), partialTicks);
    }

    /**
     * Records the body B anchor as the translation baseline only when none is stored yet. In both
     * cases it returns true.
     */
    private static boolean ensureBaseline(WeldEditSession session, PhysicsRenderView bodyB) {
        if (session.stage0AnchorWorld() != null) {
            return true;
        }
        session.stage0AnchorWorld(bodyBAnchorWorld(session, bodyB));
        return true;
    }

    /**
     * Computes the stage 0 target pose once from the picked points and normals. It stores identity
     * as the relative baseline and the target orientation as the preview, and puts both anchors
     * back to the picked points. An IllegalArgumentException from the alignment leaves everything
     * unset and returns false, so callers skip their edit and the next call tries again.
     */
    private static boolean ensureStage0RelativeOrientation(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            PhysicsRenderView bodyB
    ) {
        if (session.stage0RelativeOrientation() != null) {
            return true;
        }
        try {
            var anchorAWorld = bodyA.modelToWorldPosition(session.pointA().pointModel(), new Vector3d());
            var target = WeldStage0Alignment.computeTargetPose(
                    anchorAWorld,
                    session.pointA().normalModel(),
                    bodyA.orientation(),
                    session.pointB().pointModel(),
                    session.pointB().normalModel(),
                    bodyB.positionWorld(),
                    bodyB.orientation(),
                    bodyB.centerOfMassLocal()
            );
            session.stage0RelativeOrientation(new Quaterniond());
            session.previewOrientation(target.orientation());
            updateTargetRelativeOrientation(session, bodyA, target.orientation());
            session.stage0AnchorWorld(anchorAWorld);
            session.targetAnchorModelA(session.pointA().pointModel());
            session.targetAnchorModelB(session.pointB().pointModel());
            session.previewAnchorWorld(anchorAWorld);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Prefers the stored orientation relative to body A. Without one it rebuilds the orientation
     * from the cached Euler components of the current frame.
     */
    private static Quaterniond targetOrientation(WeldEditSession session, PhysicsRenderView bodyA) {
        var targetRelative = session.targetRelativeOrientation();
        if (targetRelative != null) {
            return new Quaterniond(bodyA.orientation()).mul(targetRelative).normalize();
        }
        return targetOrientation(session, bodyA, referenceFrame, session.rotationComponents(referenceFrame));
    }

    /**
     * In BODY_A the offset is applied before the baseline (offset * stage0), which rotates about
     * body A's axes. In BODY_B it is applied after (stage0 * offset), which rotates about body B's
     * own axes. The result is expressed in world space through body A's orientation.
     */
    private static Quaterniond targetOrientation(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            ReferenceFrame frame,
            RotationComponents components
    ) {
        var stage0Relative = session.stage0RelativeOrientation();
        if (stage0Relative == null) {
            return new Quaterniond(bodyA.orientation()).normalize();
        }
        var offset = quaternionFromComponents(components);
        var relative = frame == ReferenceFrame.BODY_A
                ? offset.mul(stage0Relative, new Quaterniond())
                : new Quaterniond(stage0Relative).mul(offset);
        return new Quaterniond(bodyA.orientation()).mul(relative).normalize();
    }

    /**
     * relative = conj(A) * target. For unit quaternions the conjugate is the inverse, so A *
     * relative reproduces the target.
     */
    private static void updateTargetRelativeOrientation(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            Quaterniondc targetOrientation
    ) {
        var relative = new Quaterniond(bodyA.orientation())
                .conjugate()
                .mul(targetOrientation)
                .normalize();
        session.targetRelativeOrientation(relative);
    }

    /**
     * A near-zero axis returns the start orientation unchanged. Otherwise the world-axis rotation
     * is applied on the left.
     */
    private static Quaterniond rotatedOrientation(
            Quaterniondc startOrientation,
            Vector3dc axisWorld,
            double angleRadians
    ) {
        if (axisWorld.lengthSquared() < 1.0e-9) {
            return new Quaterniond(startOrientation).normalize();
        }
        var axis = new Vector3d(axisWorld).normalize();
        var delta = new Quaterniond().rotationAxis(angleRadians, axis.x, axis.y, axis.z);
        return delta.mul(startOrientation, new Quaterniond()).normalize();
    }

    /**
     * Rotates a copy, so the caller's direction is never modified.
     */
    private static Vector3d rotateDirection(Vector3dc direction, Vector3dc axis, double angle) {
        var normalizedAxis = new Vector3d(axis).normalize();
        return new Quaterniond()
                .rotationAxis(angle, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
                .transform(new Vector3d(direction))
                .normalize();
    }

    /**
     * The handle bar lies perpendicular to both the slide axis and the view direction, so it faces
     * the camera. When the axis is parallel to the view direction, world up is used instead, and
     * world X after that.
     */
    private static Vector3d linearLimitHandleDirection(Vector3dc axis) {
        var normalizedAxis = new Vector3d(axis);
        if (normalizedAxis.lengthSquared() < 1.0e-9) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        normalizedAxis.normalize();

        var forward = forward();
        var handle = new Vector3d(normalizedAxis).cross(new Vector3d(forward.x, forward.y, forward.z));
        if (handle.lengthSquared() < 1.0e-9) {
            handle = new Vector3d(normalizedAxis).cross(new Vector3d(0.0, 1.0, 0.0));
        }
        if (handle.lengthSquared() < 1.0e-9) {
            handle = new Vector3d(normalizedAxis).cross(new Vector3d(1.0, 0.0, 0.0));
        }
        return handle.normalize();
    }

    /**
     * (a × f) × a equals f minus its part along a, giving a plane that contains the slide axis and
     * faces the camera as closely as it can. The fallbacks cover an axis parallel to the view
     * direction.
     */
    private static Vector3d linearLimitDragPlaneNormal(Vector3dc axis) {
        var normalizedAxis = new Vector3d(axis);
        if (normalizedAxis.lengthSquared() < 1.0e-9) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        normalizedAxis.normalize();

        var forward = forward();
        var cameraForward = new Vector3d(forward.x, forward.y, forward.z).normalize();
        var planeNormal = new Vector3d(normalizedAxis).cross(cameraForward).cross(normalizedAxis);
        if (planeNormal.lengthSquared() < 1.0e-9) {
            planeNormal = new Vector3d(0.0, 1.0, 0.0).cross(normalizedAxis);
        }
        if (planeNormal.lengthSquared() < 1.0e-9) {
            planeNormal = new Vector3d(1.0, 0.0, 0.0).cross(normalizedAxis);
        }
        return planeNormal.normalize();
    }

    /**
     * The result lies between -π and π. Its sign is positive when the turn from "from" to "to" is
     * counter-clockwise about the axis.
     */
    private static double signedAngle(Vector3dc from, Vector3dc to, Vector3dc axis) {
        var cross = new Vector3d(from).cross(to);
        return Math.atan2(
                new Vector3d(axis).dot(cross),
                new Vector3d(from).dot(to)
        );
    }

    /**
     * The edited preview orientation wins over the physics orientation, so edits show before the
     * server moves the body.
     */
    private static Quaterniond currentBodyBOrientation(WeldEditSession session, PhysicsRenderView bodyB) {
        var preview = session.previewOrientation();
        return preview == null ? new Quaterniond(bodyB.orientation()) : new Quaterniond(preview);
    }

    /**
     * Refreshes both frame caches from the live pose when possible, and otherwise returns the last
     * cached value for the current frame.
     */
    private static RotationComponents rotationComponents() {
        var session = weldSession;
        if (session == null) {
            return RotationComponents.ZERO;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return session.rotationComponents(referenceFrame);
        }
        var bodyBOrientation = currentBodyBOrientation(session, bodyB);
        updateRotationCaches(session, bodyA, bodyBOrientation);
        return session.rotationComponents(referenceFrame);
    }

    /**
     * Both frames are cached on every update, so toggling the frame shows values that match the
     * same pose.
     */
    private static void updateRotationCaches(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            Quaterniondc bodyBOrientation
    ) {
        session.rotationComponents(
                ReferenceFrame.BODY_A,
                rotationComponents(session, bodyA, bodyBOrientation, ReferenceFrame.BODY_A)
        );
        session.rotationComponents(
                ReferenceFrame.BODY_B,
                rotationComponents(session, bodyA, bodyBOrientation, ReferenceFrame.BODY_B)
        );
    }

    /**
     * Inverts the composition used in targetOrientation. BODY_A yields current * conj(stage0);
     * BODY_B yields conj(stage0) * current. The result is converted to XYZ Euler degrees, and
     * without a baseline all three are zero.
     */
    private static RotationComponents rotationComponents(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            Quaterniondc bodyBOrientation,
            ReferenceFrame frame
    ) {
        var stage0Relative = session.stage0RelativeOrientation();
        if (stage0Relative == null) {
            return RotationComponents.ZERO;
        }
        var currentRelative = new Quaterniond(bodyA.orientation())
                .conjugate()
                .mul(bodyBOrientation)
                .normalize();
        var offset = frame == ReferenceFrame.BODY_A
                ? currentRelative.mul(new Quaterniond(stage0Relative).conjugate(), new Quaterniond())
                : new Quaterniond(stage0Relative).conjugate().mul(currentRelative);
        return componentsFromQuaternion(offset.normalize());
    }

    /**
     * While a translate drag runs, the cached values are returned untouched, so the fields show
     * the values being dragged rather than recomputing them from the render pose.
     */
    private static TranslationComponents translationComponents(TranslationAnchor anchor) {
        var session = weldSession;
        if (session == null) {
            return TranslationComponents.ZERO;
        }
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        var frame = referenceView(session, bodyB, partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || frame == null || !ensureBaseline(session, bodyB)) {
            return session.translationComponents(anchor);
        }
        if (translateDragState != null) {
            return session.translationComponents(anchor);
        }
        var components = translationComponents(session, bodyA, bodyB, frame, anchor);
        session.translationComponents(anchor, components);
        return components;
    }

    /**
     * For the body A anchor, the delta is the joint origin minus the originally picked point, in
     * world space. For the body B anchor, it is the anchor's model-space shift rotated by the
     * target orientation. Both deltas are projected onto the three reference directions.
     */
    private static TranslationComponents translationComponents(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            PhysicsRenderView bodyB,
            PhysicsRenderView frame,
            TranslationAnchor anchor
    ) {
        var deltaWorld = anchor == TranslationAnchor.BODY_A
                ? jointOriginWorld(session, bodyA).sub(stage0AnchorWorld(session, bodyA), new Vector3d())
                : bodyBAnchorDeltaWorld(session, bodyA, bodyB);
        var axisX = referenceDirection(session, frame, Axis.X);
        var axisY = referenceDirection(session, frame, Axis.Y);
        var axisZ = referenceDirection(session, frame, Axis.Z);
        return new TranslationComponents(
                deltaWorld.dot(axisX),
                deltaWorld.dot(axisY),
                deltaWorld.dot(axisZ)
        );
    }

    private static Vector3d stage0AnchorWorld(WeldEditSession session, PhysicsRenderView bodyA) {
        return bodyA.modelToWorldPosition(session.pointA().pointModel(), new Vector3d());
    }

    /**
     * The joint origin is stored in body A's model space, so it moves with body A.
     */
    private static Vector3d jointOriginWorld(WeldEditSession session, PhysicsRenderView bodyA) {
        return bodyA.modelToWorldPosition(session.targetAnchorModelA(), new Vector3d());
    }

    private static Vector3d bodyBAnchorDeltaWorld(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            PhysicsRenderView bodyB
    ) {
        var deltaModel = session.targetAnchorModelB().sub(session.pointB().pointModel(), new Vector3d());
        var orientation = targetOrientation(session, bodyA);
        orientation.transform(deltaModel);
        return deltaModel;
    }

    /**
     * Stores the components and then converts them into a model-space anchor. For the body A
     * anchor, the world offset is built along body B's target axes in BODY_B or body A's axes in
     * BODY_A, added to the picked point, and converted back into body A's model space. The preview
     * anchor is refreshed afterwards.
     */
    private static void applyTranslationComponents(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            PhysicsRenderView bodyB,
            TranslationComponents components,
            TranslationAnchor anchor
    ) {
        session.translationComponents(anchor, components);
        if (anchor == TranslationAnchor.BODY_A) {
            var targetDeltaWorld = referenceFrame == ReferenceFrame.BODY_B
                    ? targetOrientation(session, bodyA).transform(
                            new Vector3d(components.x(), components.y(), components.z())
                    )
                    : new Vector3d()
                    .fma(components.x(), bodyA.localToWorldDirection(axisVector(Axis.X), new Vector3d()))
                    .fma(components.y(), bodyA.localToWorldDirection(axisVector(Axis.Y), new Vector3d()))
                    .fma(components.z(), bodyA.localToWorldDirection(axisVector(Axis.Z), new Vector3d()));
            var targetAnchor = stage0AnchorWorld(session, bodyA).add(targetDeltaWorld);
            session.targetAnchorModelA(bodyA.worldToModelPosition(targetAnchor, new Vector3d()));
        } else {
            session.targetAnchorModelB(anchorBModelFromComponents(session, bodyA, components));
        }
        session.previewAnchorWorld(jointOriginWorld(session, bodyA));
    }

    /**
     * In BODY_A the components lie along body A's axes, so they are rotated into world space and
     * then into body B's model space with the inverse target orientation. In BODY_B they already
     * lie along body B's axes and are added directly to the picked point.
     */
    private static Vector3d anchorBModelFromComponents(
            WeldEditSession session,
            PhysicsRenderView bodyA,
            TranslationComponents components
    ) {
        var delta = new Vector3d(components.x(), components.y(), components.z());
        if (referenceFrame == ReferenceFrame.BODY_A) {
            bodyA.orientation().transform(delta);
            targetOrientation(session, bodyA).conjugate().transform(delta);
        }
        return new Vector3d(session.pointB().pointModel()).add(delta);
    }

    /**
     * In BODY_B the axes come from the preview orientation when one exists, matching the edited
     * pose. In BODY_A they come from the given view's render orientation.
     */
    private static Vector3d referenceDirection(WeldEditSession session, PhysicsRenderView frame, Axis axis) {
        var local = axisVector(axis);
        if (referenceFrame == ReferenceFrame.BODY_B) {
            return currentBodyBOrientation(session, frame).transform(local).normalize();
        }
        return frame.localToWorldDirection(local).normalize();
    }

    private static Vector3d bodyBAnchorWorld(WeldEditSession session, PhysicsRenderView bodyB) {
        return bodyB.modelToWorldPosition(session.targetAnchorModelB(), new Vector3d());
    }

    private static Vector3d currentBodyBAnchorWorld(WeldEditSession session, PhysicsRenderView bodyB) {
        var preview = session.previewAnchorWorld();
        return preview == null ? bodyBAnchorWorld(session, bodyB) : new Vector3d(preview);
    }

    /**
     * Offset of body B's target anchor from its centre of mass, in model space. The session getter
     * returns a copy, so the in-place sub is harmless.
     */
    private static Vector3d pointOffsetModel(WeldEditSession session, PhysicsRenderView bodyB) {
        return session.targetAnchorModelB().sub(bodyB.centerOfMassLocal());
    }

    /**
     * Keeps the arrows within the pick radius and takes the one nearest along the ray, breaking
     * ties by distance from the ray.
     */
    private static Optional<AxisHit> pickAxis(Ray ray, float partialTicks) {
        return axisHandles(partialTicks).stream()
                .map(handle -> new AxisHit(handle, raySegmentHit(ray, handle.start(), handle.end())))
                .filter(hit -> hit.distanceSquared() <= AXIS_PICK_RADIUS * AXIS_PICK_RADIUS)
                .min(Comparator.comparingDouble(AxisHit::depth).thenComparingDouble(AxisHit::distanceSquared));
    }

    private static Optional<ConstraintAxisHit> pickConstraintAxis(Ray ray, float partialTicks) {
        return constraintAxisHandles(partialTicks).stream()
                .map(handle -> new ConstraintAxisHit(handle, raySegmentHit(ray, handle.start(), handle.end())))
                .filter(hit -> hit.distanceSquared() <= AXIS_PICK_RADIUS * AXIS_PICK_RADIUS)
                .min(Comparator.comparingDouble(ConstraintAxisHit::depth).thenComparingDouble(ConstraintAxisHit::distanceSquared));
    }

    /**
     * Each endpoint is tested as the spoke from the dial centre to that endpoint, using the same
     * nearest-depth rule as the axis arrows.
     */
    private static Optional<AngularLimitEndpointHit> pickAngularLimitEndpoint(Ray ray, float partialTicks) {
        if (!ANGULAR_LIMIT_UI_ENABLED) {
            return Optional.empty();
        }
        var preview = angularLimitPreview(partialTicks);
        if (preview.isEmpty()) {
            return Optional.empty();
        }
        var value = preview.get();
        var lower = new AngularLimitEndpointHit(
                value,
                AngularLimitEndpoint.LOWER,
                raySegmentHit(ray, value.center(), value.lowerEnd())
        );
        var upper = new AngularLimitEndpointHit(
                value,
                AngularLimitEndpoint.UPPER,
                raySegmentHit(ray, value.center(), value.upperEnd())
        );
        double pickRadiusSquared = ANGULAR_LIMIT_PICK_RADIUS * ANGULAR_LIMIT_PICK_RADIUS;
        return Stream.of(lower, upper)
                .filter(hit -> hit.segmentHit().distanceSquared() <= pickRadiusSquared)
                .min(Comparator.comparingDouble((AngularLimitEndpointHit hit) -> hit.segmentHit().depth())
                        .thenComparingDouble(hit -> hit.segmentHit().distanceSquared()));
    }

    /**
     * Tests each slider endpoint bar as a segment across the axis, using the same filter and
     * ordering as the hinge endpoints.
     */
    private static Optional<LinearLimitEndpointHit> pickLinearLimitEndpoint(Ray ray, float partialTicks) {
        if (!LINEAR_LIMIT_UI_ENABLED) {
            return Optional.empty();
        }
        var preview = linearLimitPreview(partialTicks);
        if (preview.isEmpty()) {
            return Optional.empty();
        }
        var value = preview.get();
        var lower = new LinearLimitEndpointHit(
                value,
                LinearLimitEndpoint.LOWER,
                raySegmentHit(ray, value.lowerStart(), value.lowerEnd())
        );
        var upper = new LinearLimitEndpointHit(
                value,
                LinearLimitEndpoint.UPPER,
                raySegmentHit(ray, value.upperStart(), value.upperEnd())
        );
        double pickRadiusSquared = LINEAR_LIMIT_PICK_RADIUS * LINEAR_LIMIT_PICK_RADIUS;
        return Stream.of(lower, upper)
                .filter(hit -> hit.segmentHit().distanceSquared() <= pickRadiusSquared)
                .min(Comparator.comparingDouble((LinearLimitEndpointHit hit) -> hit.segmentHit().depth())
                        .thenComparingDouble(hit -> hit.segmentHit().distanceSquared()));
    }

    /**
     * Counts only hits inside a band around the dial, from 2.05 * 0.28 = 0.574 to 2.05 * 1.12 =
     * 2.296 from the centre. It then asks the preview whether the hit's angle lies inside the
     * current arc.
     */
    private static boolean angularLimitSectorHit(Ray ray, AngularLimitPreview preview) {
        var hit = intersectPlaneHit(ray, preview.center(), preview.axis());
        if (hit.isEmpty()) {
            return false;
        }
        var radial = hit.get().point().sub(preview.center(), new Vector3d());
        double radius = radial.length();
        if (radius < preview.radius() * ANGULAR_LIMIT_PICK_RADIUS || radius > preview.radius() * 1.12) {
            return false;
        }
        double angle = signedAngle(preview.zeroDirection(), radial.normalize(), preview.axis());
        return preview.contains(angle);
    }

    /**
     * Rings are ranked by ray depth first, then by how far the hit lies from the ring.
     */
    private static Optional<RotationHit> pickRotation(Ray ray, float partialTicks) {
        return rotationHandles(partialTicks).stream()
                .map(handle -> rotationHit(ray, handle))
                .flatMap(Optional::stream)
                .filter(hit -> hit.distance() <= ROTATION_PICK_RADIUS)
                .min(Comparator.comparingDouble(RotationHit::depth).thenComparingDouble(RotationHit::distance));
    }

    /**
     * The pick distance is how far the plane hit lies from the ring. A hit 1.6 from the centre
     * scores |1.6 - 1.45| = 0.15, within the 0.32 limit. A hit exactly at the centre is rejected
     * because it has no radial direction.
     */
    private static Optional<RotationHit> rotationHit(Ray ray, RotationHandle handle) {
        var maybeHit = intersectPlaneHit(ray, handle.center(), handle.normal());
        if (maybeHit.isEmpty()) {
            return Optional.empty();
        }
        var planeHit = maybeHit.get();
        var radial = planeHit.point().sub(handle.center(), new Vector3d());
        double radius = radial.length();
        if (radius < 1.0e-9) {
            return Optional.empty();
        }
        return Optional.of(new RotationHit(handle, planeHit.point(), Math.abs(radius - handle.radius()), planeHit.depth()));
    }

    /**
     * Builds a drag plane that contains the arrow and faces the camera, and records where the ray
     * first meets it. The start components are recomputed from the live state when the frame view
     * is available, so the drag measures from the true current offset.
     */
    private static void startTranslateDrag(WeldEditSession session, Ray ray, AxisHit hit, float partialTicks) {
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var view = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || view == null) {
            return;
        }
        var axis = new Vector3d(hit.handle().direction()).normalize();
        var forward = forward();
        var cameraForward = new Vector3d(forward.x, forward.y, forward.z).normalize();
        var planeNormal = new Vector3d(axis).cross(cameraForward).cross(axis);
        if (planeNormal.lengthSquared() < 1.0e-9) {
            planeNormal = new Vector3d(0.0, 1.0, 0.0).cross(axis);
        }
        if (planeNormal.lengthSquared() < 1.0e-9) {
            planeNormal = new Vector3d(1.0, 0.0, 0.0).cross(axis);
        }
        planeNormal.normalize();
        var anchor = new Vector3d(hit.handle().start());
        var hitPoint = intersectPlane(ray, anchor, planeNormal).orElse(null);
        if (hitPoint == null) {
            return;
        }
        var frame = referenceView(session, view, partialTicks).orElse(null);
        var startComponents = frame == null
                ? session.translationComponents(translationAnchor)
                : translationComponents(session, bodyA, view, frame, translationAnchor);
        session.translationComponents(translationAnchor, startComponents);
        var startOrientation = currentBodyBOrientation(session, view);
        translateDragState = new TranslateDragState(
                session.pointB().bodyId(),
                translationAnchor,
                hit.handle().axis(),
                positionForAnchor(anchor, pointOffsetModel(session, view), startOrientation),
                startOrientation,
                anchor,
                planeNormal,
                hitPoint,
                axis,
                startComponents
        );
    }

    /**
     * Needs the stage 0 baseline. The start radius, from the ring centre to the hit, becomes the
     * reference that handleRotateMouseDrag measures angles from.
     */
    private static void startRotateDrag(WeldEditSession session, RotationHit hit, float partialTicks) {
        var bodyA = renderView(session.pointA().bodyId(), partialTicks).orElse(null);
        var bodyB = renderView(session.pointB().bodyId(), partialTicks).orElse(null);
        if (bodyA == null || bodyB == null || !ensureStage0RelativeOrientation(session, bodyA, bodyB)) {
            return;
        }
        var radial = hit.hitPoint().sub(hit.handle().center(), new Vector3d());
        if (radial.lengthSquared() < 1.0e-9) {
            return;
        }
        var frame = referenceFrame;
        var startOrientation = currentBodyBOrientation(session, bodyB);
        rotateDragState = new RotateDragState(
                session.pointB().bodyId(),
                frame,
                hit.handle().axis(),
                new Vector3d(hit.handle().center()),
                new Vector3d(hit.handle().normal()).normalize(),
                radial.normalize(),
                pointOffsetModel(session, bodyB),
                startOrientation
        );
    }

    private static Optional<Vector3d> intersectPlane(Ray ray, Vector3dc point, Vector3dc normal) {
        return intersectPlaneHit(ray, point, normal)
                .map(hit -> new Vector3d(hit.point()));
    }

    /**
     * Solves t = ((p - o)·n) / (d·n). For a ray from the origin along +Z and a plane through
     * (0,0,5) with normal +Z, t = 5. Rays nearly parallel to the plane, or hitting it behind the
     * origin, return empty.
     */
    private static Optional<PlaneHit> intersectPlaneHit(Ray ray, Vector3dc point, Vector3dc normal) {
        double denominator = ray.direction().dot(normal);
        if (Math.abs(denominator) < 1.0e-8) {
            return Optional.empty();
        }
        double t = new Vector3d(point).sub(ray.origin()).dot(normal) / denominator;
        if (t < 0.0) {
            return Optional.empty();
        }
        return Optional.of(new PlaneHit(new Vector3d(ray.origin()).fma(t, ray.direction()), t));
    }

    /**
     * Finds the closest points between the ray (parameter sc, kept at 0 or more) and the segment
     * (parameter tc, clamped to 0..1). It returns their squared distance and sc as depth. For a
     * ray along +Z from the origin and a segment from (1,0,5) to (-1,0,5): b = 0, c = 4, d = -5, e
     * = 2, giving sc = 5, tc = 0.5 and distance 0.
     */
    private static RaySegmentHit raySegmentHit(Ray ray, Vector3dc start, Vector3dc end) {
        var u = new Vector3d(ray.direction()).normalize();
        var v = new Vector3d(end).sub(start);
        var w = new Vector3d(ray.origin()).sub(start);
        double b = u.dot(v);
        double c = v.dot(v);
        double d = u.dot(w);
        double e = v.dot(w);
        double denominator = c - b * b;
        double sc;
        double tc;
        // Parallel or degenerate case: the ray start is used and the segment point is projected
        // onto it.
        if (denominator < 1.0e-9) {
            sc = 0.0;
            tc = c <= 1.0e-9 ? 0.0 : e / c;
        } else {
            sc = (b * e - c * d) / denominator;
            tc = (e - b * d) / denominator;
        }
        if (sc < 0.0) {
            sc = 0.0;
            tc = c <= 1.0e-9 ? 0.0 : e / c;
        }
        tc = Mth.clamp(tc, 0.0, 1.0);
        var pointRay = new Vector3d(ray.origin()).fma(sc, u);
        var pointSegment = new Vector3d(start).fma(tc, v);
        return new RaySegmentHit(pointRay.distanceSquared(pointSegment), sc);
    }

    /**
     * Zero-length directions are skipped. The direction is normalized in place before the handle
     * copies it.
     */
    private static void addAxis(List<AxisHandle> handles, Axis axis, Vector3dc anchor, Vector3d direction, double length) {
        if (direction.lengthSquared() < 1.0e-9) {
            return;
        }
        direction.normalize();
        var space = referenceFrame.axisSpace();
        handles.add(new AxisHandle(
                space,
                axis,
                new Vector3d(anchor),
                new Vector3d(anchor).fma(length, direction),
                direction,
                new AxisKey(space, axis).equals(hoveredTransformAxis)
        ));
    }

    /**
     * The selected flag marks the chosen axis. The hover flag is set only while nothing is
     * selected.
     */
    private static void addConstraintAxis(
            List<ConstraintAxisHandle> handles,
            WeldAxisFrame frame,
            Axis axis,
            Vector3dc anchor,
            Vector3d direction
    ) {
        if (direction.lengthSquared() < 1.0e-9) {
            return;
        }
        direction.normalize();
        var selection = new WeldAxisSelection(frame, toWeldAxis(axis));
        boolean selected = selection.equals(selectedConstraintAxis);
        boolean hovered = selectedConstraintAxis == null && selection.equals(hoveredConstraintAxis);
        handles.add(new ConstraintAxisHandle(
                selection,
                axis,
                new Vector3d(anchor),
                new Vector3d(anchor).fma(CONSTRAINT_AXIS_LENGTH, direction),
                direction,
                hovered,
                selected
        ));
    }

    /**
     * While a rotate drag runs, the dragged ring stays highlighted whatever the cursor hovers.
     */
    private static void addRotation(List<RotationHandle> handles, Axis axis, Vector3dc anchor, Vector3d normal, double radius) {
        if (normal.lengthSquared() < 1.0e-9) {
            return;
        }
        normal.normalize();
        var key = new AxisKey(referenceFrame.axisSpace(), axis);
        boolean highlighted = rotateDragState == null
                ? key.equals(hoveredRotationAxis)
                : key.equals(new AxisKey(rotateDragState.frame().axisSpace(), rotateDragState.axis()));
        handles.add(new RotationHandle(
                referenceFrame.axisSpace(),
                axis,
                new Vector3d(anchor),
                normal,
                radius,
                highlighted
        ));
    }

    /**
     * Records the anchor and orientation as the session preview, but only when the body is still
     * the session's body B. The preview is what currentBodyBOrientation and previewRenderPose
     * read.
     */
    private static void sendPoseForOrientation(
            BodyId bodyId,
            Vector3dc anchorWorld,
            Vector3dc pointOffsetModel,
            Quaterniondc orientation
    ) {
        var session = weldSession;
        if (session == null || !session.pointB().bodyId().equals(bodyId)) {
            return;
        }
        session.previewAnchorWorld(anchorWorld);
        session.previewOrientation(orientation);
    }

    /**
     * position = anchor - R * offset. With anchor (2,0,0), offset (0,1,0) and a 90 degree turn
     * about Z that maps it to (-1,0,0), the position is (3,0,0).
     */
    private static Vector3d positionForAnchor(
            Vector3dc anchorWorld,
            Vector3dc pointOffsetModel,
            Quaterniondc orientation
    ) {
        var offsetWorld = new Vector3d(pointOffsetModel);
        orientation.transform(offsetWorld);
        return new Vector3d(anchorWorld).sub(offsetWorld);
    }

    /**
     * Converts degrees to an XYZ-ordered rotation. componentsFromQuaternion reads angles back in
     * the same order, so the two round-trip.
     */
    private static Quaterniond quaternionFromComponents(RotationComponents components) {
        return new Quaterniond().rotateXYZ(
                Math.toRadians(components.x()),
                Math.toRadians(components.y()),
                Math.toRadians(components.z())
        ).normalize();
    }

    private static RotationComponents componentsFromQuaternion(Quaterniondc quaternion) {
        var eulerRadians = new Quaterniond(quaternion).normalize().getEulerAnglesXYZ(new Vector3d());
        return new RotationComponents(
                Math.toDegrees(eulerRadians.x),
                Math.toDegrees(eulerRadians.y),
                Math.toDegrees(eulerRadians.z)
        );
    }

    private static void clearDrags() {
        translateDragState = null;
        rotateDragState = null;
        angularLimitDragState = null;
        linearLimitDragState = null;
    }

    /**
     * Clears every hover target, not only constraint ones.
     */
    private static void clearConstraintHover() {
        hoveredTransformAxis = null;
        hoveredRotationAxis = null;
        hoveredConstraintAxis = null;
        hoveredAngularLimitEndpoint = null;
        hoveredLinearLimitEndpoint = null;
    }

    /**
     * Restores the startup limit values. The hinge range is plus or minus 45 degrees and the
     * slider range is plus or minus 1.0.
     */
    private static void resetConstraintLimit() {
        constraintLimitEnabled = false;
        constraintLimitLowerAngle = Math.toRadians(-45.0);
        constraintLimitUpperAngle = Math.toRadians(45.0);
        constraintLimitMinDistance = -1.0;
        constraintLimitMaxDistance = 1.0;
        constraintLimitArc = WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS;
        hoveredAngularLimitEndpoint = null;
        hoveredLinearLimitEndpoint = null;
    }

    /**
     * Modes without an axis hold no selection. Otherwise a missing or unknown selection falls back
     * to body A X, and hover is synced to it.
     */
    private static void ensureSelectedConstraintAxis() {
        if (!constraintMode.requiresAxis()) {
            selectedConstraintAxis = null;
            hoveredConstraintAxis = null;
            return;
        }
        if (selectedConstraintAxis == null || !CONSTRAINT_AXIS_ORDER.contains(selectedConstraintAxis)) {
            selectedConstraintAxis = CONSTRAINT_AXIS_ORDER.get(0);
        }
        hoveredConstraintAxis = selectedConstraintAxis;
    }

    /**
     * Either Ctrl key turns on the fine snap steps.
     */
    private static boolean fineSnapDown() {
        var minecraft = Minecraft.getInstance();
        long window = minecraft.getWindow().getWindow();
        return keyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL) || keyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    private static Vector3d axisVector(Axis axis) {
        return switch (axis) {
            case X -> new Vector3d(1.0, 0.0, 0.0);
            case Y -> new Vector3d(0.0, 1.0, 0.0);
            case Z -> new Vector3d(0.0, 0.0, 1.0);
        };
    }

    private static WeldAxis toWeldAxis(Axis axis) {
        return switch (axis) {
            case X -> WeldAxis.X;
            case Y -> WeldAxis.Y;
            case Z -> WeldAxis.Z;
        };
    }

    private static Axis toAxis(WeldAxis axis) {
        return switch (axis) {
            case X -> Axis.X;
            case Y -> Axis.Y;
            case Z -> Axis.Z;
        };
    }

    private static Component axisFrameText(WeldAxisFrame frame) {
        return switch (frame) {
            case BODY_A -> ui("constraint.axis.body_a");
            case BODY_B -> ui("constraint.axis.body_b");
        };
    }

    private static WeldAxisFrame toWeldAxisFrame(ReferenceFrame frame) {
        return frame == ReferenceFrame.BODY_B ? WeldAxisFrame.BODY_B : WeldAxisFrame.BODY_A;
    }

    private static boolean keyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /**
     * A cubic curve over the game's mouse sensitivity setting. A setting of 0.5 gives base 0.5 and
     * a scale of 0.125 * 8 = 1.0.
     */
    private static double mouseSensitivityScale() {
        double base = Minecraft.getInstance().options.sensitivity().get() * 0.6 + 0.2;
        return base * base * base * 8.0;
    }

    /**
     * Built from the gizmo's own pitch and yaw, not from the game camera.
     */
    private static Vec3 forward() {
        return Vec3.directionFromRotation(cameraPitch, cameraYaw).normalize();
    }

    /**
     * forward × world up gives the right vector. It falls back to +X when forward is vertical.
     */
    private static Vec3 right(Vec3 forward) {
        var right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        return right.lengthSqr() < 1.0e-12 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
    }

    private static Vec3 toVec3(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * All labels share the gui.synaxis.engage_gizmo. prefix.
     */
    private static Component ui(String key, Object... args) {
        return Component.translatable("gui.synaxis.engage_gizmo." + key, args);
    }

    private static void notify(Component message) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(message, true);
        }
    }

    /**
     * Maps each frame to the space tag used in handle and hover keys. BODY_A carries WORLD even
     * though its directions come from body A's orientation.
     */
    private enum ReferenceFrame {
        BODY_A(AxisSpace.WORLD),
        BODY_B(AxisSpace.BODY);

        private final AxisSpace axisSpace;

        ReferenceFrame(AxisSpace axisSpace) {
            this.axisSpace = axisSpace;
        }

        AxisSpace axisSpace() {
            return axisSpace;
        }
    }

    private enum OperationMode {
        TRANSLATE,
        ROTATE
    }

    private enum TranslationAnchor {
        BODY_A,
        BODY_B
    }

    public enum AxisSpace {
        WORLD,
        BODY
    }

    public enum Axis {
        X(0xFF5555),
        Y(0x55FF55),
        Z(0x559CFF);

        private final int color;

        Axis(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }
    }

    /**
     * The compact constructors copy the vectors, so later in-place changes to the caller's vectors
     * cannot alter a built handle.
     */
    public record AxisHandle(
            AxisSpace space,
            Axis axis,
            Vector3dc start,
            Vector3dc end,
            Vector3dc direction,
            boolean highlighted
    ) {
        public AxisHandle {
            start = new Vector3d(start);
            end = new Vector3d(end);
            direction = new Vector3d(direction);
        }
    }

    /**
     * The normal is also normalized here, so ring math can treat it as a unit vector.
     */
    public record RotationHandle(
            AxisSpace space,
            Axis axis,
            Vector3dc center,
            Vector3dc normal,
            double radius,
            boolean highlighted
    ) {
        public RotationHandle {
            center = new Vector3d(center);
            normal = new Vector3d(normal).normalize();
        }
    }

    public record JointOriginMarker(
            Vector3dc center
    ) {
        public JointOriginMarker {
            center = new Vector3d(center);
        }
    }

    public record ConstraintAxisHandle(
            WeldAxisSelection selection,
            Axis axis,
            Vector3dc start,
            Vector3dc end,
            Vector3dc direction,
            boolean hovered,
            boolean selected
    ) {
        public ConstraintAxisHandle {
            start = new Vector3d(start);
            end = new Vector3d(end);
            direction = new Vector3d(direction);
        }
    }

    public enum AngularLimitEndpoint {
        LOWER,
        UPPER
    }

    public enum LinearLimitEndpoint {
        LOWER,
        UPPER
    }

    /**
     * Data for drawing the hinge dial. All directions are normalized on construction.
     */
    public record AngularLimitPreview(
            Vector3dc center,
            Vector3dc axis,
            Vector3dc zeroDirection,
            Vector3dc bodyBZeroDirection,
            Vector3dc lowerDirection,
            Vector3dc upperDirection,
            double radius,
            double lowerAngle,
            double upperAngle,
            WeldAngularLimit.ArcSelection arc,
            @Nullable AngularLimitEndpoint activeEndpoint
    ) {
        public AngularLimitPreview {
            center = new Vector3d(center);
            axis = new Vector3d(axis).normalize();
            zeroDirection = new Vector3d(zeroDirection).normalize();
            bodyBZeroDirection = new Vector3d(bodyBZeroDirection).normalize();
            lowerDirection = new Vector3d(lowerDirection).normalize();
            upperDirection = new Vector3d(upperDirection).normalize();
        }

        public Vector3d lowerEnd() {
            return new Vector3d(center).fma(radius, lowerDirection);
        }

        public Vector3d upperEnd() {
            return new Vector3d(center).fma(radius, upperDirection);
        }

        /**
         * BETWEEN_ENDPOINTS draws from lower with sweep upper - lower. ACROSS_WRAP starts at upper
         * and sweeps τ - (upper - lower). With limits of plus or minus 45 degrees, the first is a
         * 90 degree arc and the second a 270 degree arc.
         */
        public double startAngle() {
            return arc == WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS ? lowerAngle : upperAngle;
        }

        public double sweepAngle() {
            double between = upperAngle - lowerAngle;
            return arc == WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS ? between : Math.TAU - between;
        }

        /**
         * Uses a 1e-9 tolerance so angles snapped exactly onto an endpoint count as inside.
         */
        public boolean contains(double angle) {
            if (arc == WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS) {
                return angle >= lowerAngle - 1.0e-9 && angle <= upperAngle + 1.0e-9;
            }
            return angle <= lowerAngle + 1.0e-9 || angle >= upperAngle - 1.0e-9;
        }

        public @Nullable AngularLimitEndpoint activeEndpoint() {
            return activeEndpoint;
        }
    }

    /**
     * Endpoint centres sit at the min and max distances along the axis from the joint origin. Each
     * bar extends handleHalfLength to either side along handleDirection.
     */
    public record LinearLimitPreview(
            Vector3dc center,
            Vector3dc axis,
            Vector3dc handleDirection,
            double minDistance,
            double maxDistance,
            double handleHalfLength,
            @Nullable LinearLimitEndpoint activeEndpoint
    ) {
        public LinearLimitPreview {
            center = new Vector3d(center);
            axis = new Vector3d(axis).normalize();
            handleDirection = new Vector3d(handleDirection).normalize();
        }

        public Vector3d lowerCenter() {
            return new Vector3d(center).fma(minDistance, axis);
        }

        public Vector3d upperCenter() {
            return new Vector3d(center).fma(maxDistance, axis);
        }

        public Vector3d lowerStart() {
            return lowerCenter().fma(-handleHalfLength, handleDirection);
        }

        public Vector3d lowerEnd() {
            return lowerCenter().fma(handleHalfLength, handleDirection);
        }

        public Vector3d upperStart() {
            return upperCenter().fma(-handleHalfLength, handleDirection);
        }

        public Vector3d upperEnd() {
            return upperCenter().fma(handleHalfLength, handleDirection);
        }

        public @Nullable LinearLimitEndpoint activeEndpoint() {
            return activeEndpoint;
        }
    }

    /**
     * The direction is normalized here, so plane and segment tests receive a unit vector.
     */
    public record Ray(Vector3dc origin, Vector3dc direction) {
        public Ray {
            origin = new Vector3d(origin);
            direction = new Vector3d(direction).normalize();
        }
    }

    /**
     * Every getter returns a copy and every setter stores a copy, so callers may mutate returned
     * vectors freely; pointOffsetModel relies on this. The orientation fields stay null until
     * ensureStage0RelativeOrientation succeeds.
     */
    private static final class WeldEditSession {
        private final WeldSelectionPoint pointA;
        private final WeldSelectionPoint pointB;
        private @Nullable Vector3d stage0AnchorWorld;
        private Vector3d targetAnchorModelA;
        private Vector3d targetAnchorModelB;
        private @Nullable Quaterniond stage0RelativeOrientation;
        private @Nullable Quaterniond targetRelativeOrientation;
        private @Nullable Vector3d previewAnchorWorld;
        private @Nullable Quaterniond previewOrientation;
        private TranslationComponents translationAComponents = TranslationComponents.ZERO;
        private TranslationComponents translationBComponents = TranslationComponents.ZERO;
        private RotationComponents rotationAComponents = RotationComponents.ZERO;
        private RotationComponents rotationBComponents = RotationComponents.ZERO;

        /**
         * Until stage 0 runs, the baseline and preview anchor both equal A's picked world point,
         * and both target anchors equal the picked model points.
         */
        private WeldEditSession(WeldSelectionPoint pointA, WeldSelectionPoint pointB) {
            this.pointA = pointA;
            this.pointB = pointB;
            this.stage0AnchorWorld = new Vector3d(pointA.pointWorld());
            this.targetAnchorModelA = new Vector3d(pointA.pointModel());
            this.targetAnchorModelB = new Vector3d(pointB.pointModel());
            this.previewAnchorWorld = new Vector3d(stage0AnchorWorld);
        }

        private WeldSelectionPoint pointA() {
            return pointA;
        }

        private WeldSelectionPoint pointB() {
            return pointB;
        }

        private @Nullable Vector3d stage0AnchorWorld() {
            return stage0AnchorWorld == null ? null : new Vector3d(stage0AnchorWorld);
        }

        private void stage0AnchorWorld(Vector3dc anchor) {
            stage0AnchorWorld = new Vector3d(anchor);
        }

        private Vector3d targetAnchorModelA() {
            return new Vector3d(targetAnchorModelA);
        }

        private void targetAnchorModelA(Vector3dc anchor) {
            targetAnchorModelA = new Vector3d(anchor);
        }

        private Vector3d targetAnchorModelB() {
            return new Vector3d(targetAnchorModelB);
        }

        private void targetAnchorModelB(Vector3dc anchor) {
            targetAnchorModelB = new Vector3d(anchor);
        }

        /**
         * Components are cached separately for each translation anchor, and rotation components
         * separately for each frame.
         */
        private TranslationComponents translationComponents(TranslationAnchor anchor) {
            return anchor == TranslationAnchor.BODY_B ? translationBComponents : translationAComponents;
        }

        private void translationComponents(TranslationAnchor anchor, TranslationComponents components) {
            if (anchor == TranslationAnchor.BODY_B) {
                translationBComponents = components;
            } else {
                translationAComponents = components;
            }
        }

        private @Nullable Quaterniond stage0RelativeOrientation() {
            return stage0RelativeOrientation == null ? null : new Quaterniond(stage0RelativeOrientation);
        }

        private void stage0RelativeOrientation(Quaterniondc relativeOrientation) {
            stage0RelativeOrientation = new Quaterniond(relativeOrientation).normalize();
        }

        private @Nullable Quaterniond targetRelativeOrientation() {
            return targetRelativeOrientation == null ? null : new Quaterniond(targetRelativeOrientation);
        }

        private void targetRelativeOrientation(Quaterniondc relativeOrientation) {
            targetRelativeOrientation = new Quaterniond(relativeOrientation).normalize();
        }

        private @Nullable Vector3d previewAnchorWorld() {
            return previewAnchorWorld == null ? null : new Vector3d(previewAnchorWorld);
        }

        private void previewAnchorWorld(Vector3dc anchor) {
            previewAnchorWorld = new Vector3d(anchor);
        }

        private @Nullable Quaterniond previewOrientation() {
            return previewOrientation == null ? null : new Quaterniond(previewOrientation);
        }

        /**
         * Stored normalized, so repeated composition does not slowly drift from unit length.
         */
        private void previewOrientation(Quaterniondc orientation) {
            previewOrientation = new Quaterniond(orientation).normalize();
        }

        private RotationComponents rotationComponents(ReferenceFrame frame) {
            return frame == ReferenceFrame.BODY_A ? rotationAComponents : rotationBComponents;
        }

        private void rotationComponents(ReferenceFrame frame, RotationComponents components) {
            if (frame == ReferenceFrame.BODY_A) {
                rotationAComponents = components;
            } else {
                rotationBComponents = components;
            }
        }
    }

    /**
     * Immutable; with returns a new instance that differs in one axis only.
     */
    private record TranslationComponents(double x, double y, double z) {
        private static final TranslationComponents ZERO = new TranslationComponents(0.0, 0.0, 0.0);

        private double component(Axis axis) {
            return switch (axis) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        private TranslationComponents with(Axis axis, double value) {
            return switch (axis) {
                case X -> new TranslationComponents(value, y, z);
                case Y -> new TranslationComponents(x, value, z);
                case Z -> new TranslationComponents(x, y, value);
            };
        }
    }

    private record AxisHit(AxisHandle handle, RaySegmentHit segmentHit) {
        private double distanceSquared() {
            return segmentHit.distanceSquared();
        }

        private double depth() {
            return segmentHit.depth();
        }
    }

    private record ConstraintAxisHit(ConstraintAxisHandle handle, RaySegmentHit segmentHit) {
        private double distanceSquared() {
            return segmentHit.distanceSquared();
        }

        private double depth() {
            return segmentHit.depth();
        }
    }

    private record RotationComponents(double x, double y, double z) {
        private static final RotationComponents ZERO = new RotationComponents(0.0, 0.0, 0.0);

        private double component(Axis axis) {
            return switch (axis) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        private RotationComponents with(Axis axis, double value) {
            return switch (axis) {
                case X -> new RotationComponents(value, y, z);
                case Y -> new RotationComponents(x, value, z);
                case Z -> new RotationComponents(x, y, value);
            };
        }
    }

    /**
     * distance is the gap between the hit and the ring, and depth is the ray parameter used for
     * ordering.
     */
    private record RotationHit(RotationHandle handle, Vector3dc hitPoint, double distance, double depth) {
        private RotationHit {
            hitPoint = new Vector3d(hitPoint);
        }
    }

    private record PlaneHit(Vector3dc point, double depth) {
        private PlaneHit {
            point = new Vector3d(point);
        }
    }

    /**
     * depth is the ray parameter at the closest point; because the ray direction is a unit vector,
     * it is also a world distance.
     */
    private record RaySegmentHit(double distanceSquared, double depth) {
    }

    private record AngularLimitEndpointHit(
            AngularLimitPreview preview,
            AngularLimitEndpoint endpoint,
            RaySegmentHit segmentHit
    ) {
    }

    private record LinearLimitEndpointHit(
            LinearLimitPreview preview,
            LinearLimitEndpoint endpoint,
            RaySegmentHit segmentHit
    ) {
    }

    /**
     * Hover and highlight match on both space and axis.
     */
    private record AxisKey(AxisSpace space, Axis axis) {
    }

    /**
     * Captured at mouse press. Every drag step is measured against startHit and startComponents,
     * so snapping never accumulates rounding across steps.
     */
    private record TranslateDragState(
            BodyId bodyId,
            TranslationAnchor anchor,
            Axis axis,
            Vector3dc startPosition,
            Quaterniond startOrientation,
            Vector3dc planePoint,
            Vector3dc planeNormal,
            Vector3dc startHit,
            Vector3dc axisDirection,
            TranslationComponents startComponents
    ) {
        private TranslateDragState {
            startPosition = new Vector3d(startPosition);
            startOrientation = new Quaterniond(startOrientation);
            planePoint = new Vector3d(planePoint);
            planeNormal = new Vector3d(planeNormal);
            startHit = new Vector3d(startHit);
            axisDirection = new Vector3d(axisDirection);
        }
    }

    /**
     * Captured at mouse press, including the frame; each step rotates startOrientation about
     * axisDirection by the snapped total angle.
     */
    private record RotateDragState(
            BodyId bodyId,
            ReferenceFrame frame,
            Axis axis,
            Vector3dc anchorWorld,
            Vector3dc axisDirection,
            Vector3dc startRadial,
            Vector3dc pointOffsetModel,
            Quaterniond startOrientation
    ) {
        private RotateDragState {
            anchorWorld = new Vector3d(anchorWorld);
            axisDirection = new Vector3d(axisDirection).normalize();
            startRadial = new Vector3d(startRadial).normalize();
            pointOffsetModel = new Vector3d(pointOffsetModel);
            startOrientation = new Quaterniond(startOrientation);
        }
    }

    /**
     * Holds the dial geometry from the press, so the drag keeps measuring against the same zero
     * direction even if the preview changes.
     */
    private record AngularLimitDragState(
            AngularLimitEndpoint endpoint,
            Vector3dc center,
            Vector3dc axis,
            Vector3dc zeroDirection
    ) {
        private AngularLimitDragState {
            center = new Vector3d(center);
            axis = new Vector3d(axis).normalize();
            zeroDirection = new Vector3d(zeroDirection).normalize();
        }
    }

    /**
     * startDistance and startHit let each step compute the new distance as the start value plus
     * the cursor's movement along the axis.
     */
    private record LinearLimitDragState(
            LinearLimitEndpoint endpoint,
            Vector3dc center,
            Vector3dc axis,
            Vector3dc planeNormal,
            Vector3dc startHit,
            double startDistance
    ) {
        private LinearLimitDragState {
            center = new Vector3d(center);
            axis = new Vector3d(axis).normalize();
            planeNormal = new Vector3d(planeNormal).normalize();
            startHit = new Vector3d(startHit);
        }
    }
}
