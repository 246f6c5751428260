/*
 * Tracks, on the client, the control chair that the local player is sitting in, and turns that
 * into camera, look and network state. Each tick, tick() finds the chair from the player's seat
 * entity and resets input and view state when the chair changes. It then limits the camera type,
 * handles the chair keys, can pin the player's rotation to locked angles, publishes an immutable
 * Snapshot and sends view packets. Render hooks (renderPose, pickViewVector, captureRenderedLook)
 * resolve the camera from the chair's physics body and write the rendered look back into the
 * latest-view fields. The next published snapshot carries those fields. All state is static and
 * shared, so tick() must run for activeChairPos and the snapshot to stay current.
 */
package com.brabefen.synaxis.foundation.input;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlock;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.content.gui.screens.ControlChairBindingsScreen;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.camera.client.ClientViewSamples;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.render.MountedBodyView;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;
import com.brabefen.synaxis.mixin.accessor.MouseHandlerAccessor;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ClientControlChairManager {
    /**
     * Heartbeat period of 100,000,000 ns (0.1 s): sendViewInput resends an unchanged view once
     * this much time has passed since the last send.
     */
    private static final long VIEW_HEARTBEAT_NANOS = 100_000_000L;
    /**
     * Yaw or pitch must move by more than this to count as a change; a yaw going from 10.0 to
     * 10.0005 is not resent until the heartbeat.
     */
    private static final double VIEW_ANGLE_EPSILON = 0.001D;

    /**
     * Replaced as a whole record and never mutated, and volatile, so a reader on another thread
     * sees one complete, consistent set of values.
     */
    private static volatile Snapshot snapshot = Snapshot.inactive();
    /**
     * Null whenever the player is not seated in a control chair; only tick() assigns it.
     */
    private static @Nullable WorldBlockPos activeChairPos;
    private static boolean inputCaptured;
    private static boolean viewLockActive;
    /**
     * Angles that applyLockedView writes onto the player. They are seeded from the player's view
     * when the chair changes and when the lock is switched on.
     */
    private static float lockedYaw;
    private static float lockedPitch;
    /**
     * Latest view sample. It is written by initializeViewFromNominal, captureRenderedLook and the
     * view reset, and read by publishSnapshot.
     */
    private static ViewRotationMode latestViewMode = ViewRotationMode.FOLLOW_BODY;
    private static float latestViewYaw;
    private static float latestViewPitch;
    /**
     * Marks latestRenderedPickViewVector as holding a direction from a rendered frame; it is
     * cleared on every chair change so the old chair's look is not reused.
     */
    private static boolean hasRenderedPickViewVector;
    private static Vec3 latestRenderedPickViewVector = Vec3.directionFromRotation(0.0F, 0.0F);
    /**
     * Copy of "has chair" that is updated at the end of tick() and read by publishSnapshot. It
     * differs from hasActiveChair(), which reads activeChairPos directly.
     */
    private static boolean hasActiveChair;
    private static @Nullable CameraType lastCameraType;
    /**
     * Counter for outgoing view packets. The last-sent fields below record what the server last
     * received, so unchanged state can be skipped.
     */
    private static long viewSequence;
    private static long lastViewSendAtNanos;
    private static @Nullable WorldBlockPos lastSentViewChairPos;
    private static boolean lastSentViewActive;
    private static boolean lastSentThirdPersonView;
    private static ViewRotationMode lastSentViewMode = ViewRotationMode.FOLLOW_BODY;
    private static float lastSentViewYaw;
    private static float lastSentViewPitch;

    private ClientControlChairManager() {
    }

    /**
     * Order matters: detect the chair, constrain the camera, handle keys, apply the lock, then
     * publish the snapshot before sendViewInput reads it.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        WorldBlockPos nextChairPos = currentChairPos(minecraft.player);
        boolean chairChanged = !Objects.equals(activeChairPos, nextChairPos);
        if (chairChanged) {
            // Releases held keys and mouse buttons before switching, so nothing pressed on the
            // previous chair (or before sitting down) stays pressed.
            resetAllInputStates();
            activeChairPos = nextChairPos;
            inputCaptured = false;
            viewLockActive = false;
            // Seeds the locked angles from the player's current view, so later lock state starts
            // from where the player is looking.
            captureCurrentPlayerViewAsLocked();
            // Gives the snapshot a view sample right away, from the nominal view at the current
            // partial tick, before any frame has rendered for the new chair.
            initializeViewFromNominal(minecraft.player, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
            hasRenderedPickViewVector = false;
            latestRenderedPickViewVector = Vec3.directionFromRotation(0.0F, 0.0F);
        }
        if (activeChairPos != null) {
            // While seated, only first person and rear third person are allowed; any other camera
            // type is switched back to first person.
            enforceControlChairCameraType(minecraft);
        }
        CameraType cameraType = minecraft.options.getCameraType();
        if (lastCameraType != cameraType) {
            lastCameraType = cameraType;
        }

        if (activeChairPos != null) {
            handleKeyToggles();
        } else {
            // Not seated: queued chair key presses are thrown away.
            drainChairClicks();
        }

        boolean nextHasActiveChair = activeChairPos != null;
        // Drops the lock when the camera type or chair no longer supports it, for example after
        // switching to third person.
        if (nextHasActiveChair && viewLockActive && !supportsViewLock()) {
            viewLockActive = false;
        }
        if (nextHasActiveChair && viewLockActive) {
            // Rewrites the locked angles every tick, so mouse turns or other rotation changes
            // cannot move the view while locked.
            applyLockedView();
        }
        // Must be set before publishSnapshot, which reads this field.
        hasActiveChair = nextHasActiveChair;
        publishSnapshot();
        sendViewInput();
    }

    /**
     * Republishes the snapshot between ticks, so latest-view fields captured during rendering
     * reach readers without waiting for the next tick.
     */
    public static void captureViewFromMainCamera() {
        publishSnapshot();
    }

    public static boolean hasActiveChair() {
        return activeChairPos != null;
    }

    public static boolean isInputCaptured() {
        return hasActiveChair() && inputCaptured;
    }

    public static boolean isViewLockActive() {
        return hasActiveChair() && viewLockActive;
    }

    /**
     * True only while the lock is on and still supported by the current camera type and chair.
     */
    public static boolean shouldCancelMouseTurn() {
        return isViewLockActive() && supportsViewLock();
    }

    public static boolean shouldOverrideMountedCamera() {
        // Only the rear third-person type counts here; front third person is never allowed while
        // seated.
        return hasActiveChair() && isVanillaThirdPersonCamera();
    }

    public static boolean shouldOwnCameraRotation() {
        // First person is judged by CameraType.isFirstPerson, third person only by
        // THIRD_PERSON_BACK.
        return hasActiveChair() && (isFirstPersonCamera() || isVanillaThirdPersonCamera());
    }

    public static boolean shouldCaptureLook() {
        return hasActiveChair();
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Returns false and leaves the camera untouched when not seated. Otherwise it flips between
     * first person and rear third person, skipping front view.
     */
    public static boolean toggleCameraTypeFromInput() {
        Minecraft minecraft = Minecraft.getInstance();
        if (currentChairPos(minecraft.player) == null) {
            return false;
        }
        minecraft.options.setCameraType(nextControlChairCameraType(minecraft.options.getCameraType()));
        return true;
    }

    /**
     * Empty when this class does not own rotation, when a ClientCameraManager camera is active, or
     * when the chair block entity is gone. Otherwise it returns the cached rendered direction, or
     * one resolved from the nominal view and the chair body's render transform.
     */
    public static Optional<Vec3> pickViewVector(Entity entity, float partialTicks) {
        if (!shouldOwnCameraRotation() || ClientCameraManager.active()) {
            return Optional.empty();
        }
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        if (chair == null) {
            return Optional.empty();
        }
        // Prefer the direction captured from the last rendered frame
        if (hasRenderedPickViewVector) {
            return Optional.of(latestRenderedPickViewVector);
        }
        PhysicsRenderView body = activeChairRenderView(partialTicks);
        ViewPoseResolver.CapturedViewInput input = ClientViewSamples.nominal(entity, partialTicks, chairViewMode(chair));
        ViewPoseResolver.ResolvedViewPose resolved = ViewPoseResolver.resolve(input.mode(), input.yaw(), input.pitch(), ViewPoseResolver.renderTransform(body));
        Vector3d forward = resolved.absForward();
        return Optional.of(new Vec3(forward.x(), forward.y(), forward.z()));
    }

    /**
     * Covers all five chair mappings, including LINK_LAST_CAMERA, which this class checks here but
     * does not consume clicks for.
     */
    public static boolean isReservedKey(int key, int scanCode) {
        return SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT.matches(key, scanCode)
                || SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK.matches(key, scanCode)
                || SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW.matches(key, scanCode)
                || SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.matches(key, scanCode)
                || SynaxisKeyMappings.LINK_LAST_CAMERA.matches(key, scanCode);
    }

    /**
     * Does nothing unless the player is seated with the lock on; it copies the locked pitch and
     * yaw onto the player.
     */
    public static void applyLockedView() {
        if (!isViewLockActive()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            setPlayerView(player, lockedPitch, lockedYaw);
        }
    }

    /**
     * Null when not seated, when there is no level, or when the block entity at the stored
     * position is not a control chair, for example after the chair is removed.
     */
    public static @Nullable ControlChairBlockEntity getActiveChairBlockEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeChairPos == null || minecraft.level == null) {
            return null;
        }
        if (minecraft.level.getBlockEntity(activeChairPos.pos()) instanceof ControlChairBlockEntity chair) {
            return chair;
        }
        return null;
    }

    /**
     * Null when not seated or when there is no level; otherwise it reads the interpolated physics
     * render view at the chair position.
     */
    public static @Nullable PhysicsRenderView activeChairRenderView(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        return activeChairPos == null || minecraft.level == null
                ? null
                : SynaxisClientPhysics.readSelfRender(minecraft.level, activeChairPos.pos(), partialTicks);
    }

    /**
     * Returns empty under the same conditions as pickViewVector. The third-person distance comes
     * from the body's model bounds (null when there is no body) and is scaled by the chair's
     * backward and vertical factors.
     */
    public static Optional<CameraRenderPose> renderPose(
            Entity entity,
            float partialTicks,
            Vec3 currentPosition,
            boolean detached,
            boolean thirdPersonReverse
    ) {
        if (!shouldOwnCameraRotation() || ClientCameraManager.active()) {
            return Optional.empty();
        }
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        if (chair == null) {
            return Optional.empty();
        }
        PhysicsRenderView body = activeChairRenderView(partialTicks);
        boolean thirdPerson = isVanillaThirdPersonCamera();
        ViewRotationMode mode = chairViewMode(chair);
        ViewPoseResolver.CapturedViewInput nominal = ClientViewSamples.nominal(entity, partialTicks, mode);
        return Optional.of(CameraRenderPose.fromView(
                cameraBasePosition(entity, partialTicks, currentPosition, thirdPerson),
                nominal.mode(),
                nominal.yaw(),
                nominal.pitch(),
                body,
                detached,
                thirdPerson,
                thirdPersonReverse,
                CameraRenderPose.thirdPersonDistanceFromModelBounds(body == null ? null : body.modelAABBic()),
                chair.thirdPersonBackwardScale(),
                chair.thirdPersonVerticalScale()
        ));
    }

    /**
     * Turns the forward direction actually rendered back into yaw and pitch for the chair's view
     * mode and body. It also caches that direction, normalized, for pickViewVector. The chair may
     * be null here; chairViewMode then falls back to camera-type rules.
     */
    public static void captureRenderedLook(Entity entity, float partialTicks, Vector3dc renderedForward) {
        if (!hasActiveChair() || ClientCameraManager.active()) {
            return;
        }
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        PhysicsRenderView body = activeChairRenderView(partialTicks);
        // A zero-length or null rendered forward is replaced by +Z in normalizeOrForward before
        // caching.
        ViewPoseResolver.CapturedViewInput input = ClientViewSamples.fromRenderedLook(renderedForward, chairViewMode(chair), body);
        latestViewMode = input.mode();
        latestViewYaw = (float) input.yaw();
        latestViewPitch = (float) input.pitch();
        latestRenderedPickViewVector = toVec3(normalizeOrForward(renderedForward));
        hasRenderedPickViewVector = true;
    }

    /**
     * Each loop drains every click queued since the last tick, so two presses of the lock key in
     * one tick toggle it twice and leave it unchanged.
     */
    private static void handleKeyToggles() {
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT.consumeClick()) {
            setInputCaptured(!inputCaptured);
        }
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK.consumeClick()) {
            toggleViewLockFromInput();
        }
        while (SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW.consumeClick()) {
            resetViewToChairFacingFromInput();
        }
        while (SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.consumeClick()) {
            showBindingsDeferredMessage();
        }
    }

    /**
     * Releases all keys before switching modes, so a key held under one mode does not stay pressed
     * under the other. The action bar shows green when input is captured and yellow for vanilla.
     */
    private static void setInputCaptured(boolean captured) {
        resetAllInputStates();
        inputCaptured = captured;
        showActionBar(message(
                "control_chair.input",
                message(captured ? "control_chair.input.captured" : "control_chair.input.vanilla")
                        .withStyle(style -> style.withColor(captured ? ChatFormatting.GREEN : ChatFormatting.YELLOW))
        ));
    }

    private static void setViewLockActive(boolean active) {
        // Setting the lock to the state it already has shows no message.
        if (viewLockActive == active) {
            return;
        }
        viewLockActive = active;
        if (active) {
            // Enabling captures the current rotation and applies it at once, so the view freezes
            // exactly where it was.
            captureCurrentPlayerViewAsLocked();
            applyLockedView();
        }
        showActionBar(message(
                "control_chair.view_lock",
                message(active ? "control_chair.view_lock.locked" : "control_chair.view_lock.free_look")
                        .withStyle(style -> style.withColor(active ? ChatFormatting.AQUA : ChatFormatting.YELLOW))
        ));
    }

    private static void toggleViewLockFromInput() {
        if (!supportsViewLock()) {
            // Forces the lock off in unsupported modes, even if it was on, and shows a red
            // unavailable message.
            viewLockActive = false;
            showActionBar(message(
                    "control_chair.view_lock",
                    message("control_chair.unavailable_in_view_mode")
                            .withStyle(style -> style.withColor(ChatFormatting.RED))
            ));
            return;
        }
        setViewLockActive(!viewLockActive);
    }

    private static void resetViewToChairFacingFromInput() {
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        // Needs a chair, rotation owned by this class and no active ClientCameraManager camera;
        // otherwise it shows a red unavailable message.
        if (!supportsViewReset(chair)) {
            showActionBar(message(
                    "control_chair.view_reset",
                    message("control_chair.unavailable_in_view_mode")
                            .withStyle(style -> style.withColor(ChatFormatting.RED))
            ));
            return;
        }

        ViewRotationMode mode = chairViewMode(chair);
        // In FOLLOW_BODY mode the chair's local front is used, because angles are relative to the
        // body there; otherwise its world front is used.
        Angles targetFacing = chairFacingAngles(chair, mode == ViewRotationMode.FOLLOW_BODY);
        LocalPlayer player = Minecraft.getInstance().player;
        if (targetFacing == null || player == null) {
            return;
        }
        setPlayerView(player, targetFacing.pitch(), targetFacing.yaw());
        latestViewMode = mode;
        latestViewYaw = targetFacing.yaw();
        latestViewPitch = targetFacing.pitch();
        // Updates the locked angles too; otherwise the next applyLockedView would snap the view
        // back to the old lock.
        if (viewLockActive) {
            lockedYaw = targetFacing.yaw();
            lockedPitch = targetFacing.pitch();
        }
        showActionBar(message(
                "control_chair.view",
                message("control_chair.view.reset_to_chair_facing")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA))
        ));
    }

    /**
     * Does nothing while another screen is open. It releases inputs and reloads the bindings from
     * disk before opening, so the screen shows the stored values.
     */
    private static void showBindingsDeferredMessage() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        resetAllInputStates();
        ControlChairBindingsStore.reloadFromDisk();
        minecraft.setScreen(new ControlChairBindingsScreen());
    }

    // Discards chair key presses made while not seated so they do not fire later
    private static void drainChairClicks() {
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT.consumeClick()) {
        }
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK.consumeClick()) {
        }
        while (SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW.consumeClick()) {
        }
        while (SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.consumeClick()) {
        }
    }

    private static void publishSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        // The sender is ready only with a player, level and connection, no open screen, a focused
        // window and no pause. A seated player with a menu open still publishes the chair, but as
        // inactive.
        boolean activeForSender = hasActiveChair
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.getConnection() != null
                && minecraft.screen == null
                && minecraft.isWindowActive()
                && !minecraft.isPaused();
        // Not seated: publishes the shared inactive snapshot with a null chair position.
        if (!hasActiveChair) {
            snapshot = Snapshot.inactive();
            return;
        }
        snapshot = new Snapshot(
                activeForSender,
                activeChairPos,
                inputCaptured,
                viewLockActive,
                latestViewMode,
                latestViewYaw,
                latestViewPitch,
                isServerThirdPersonView(),
                computeMouseRateScale(minecraft),
                minecraft.options.invertYMouse().get(),
                minecraft.level == null ? 0L : minecraft.level.getGameTime()
        );
    }

    // Sends the view state on change, otherwise as a periodic heartbeat; sends one inactive packet after leaving
    private static void sendViewInput() {
        Minecraft minecraft = Minecraft.getInstance();
        Snapshot current = snapshot;
        // Active only when the snapshot is active and carries a chair position.
        boolean active = current.active() && current.chairPos() != null;
        // When inactive, the target is the chair the last packet went to, so the server learns
        // which chair the player left.
        WorldBlockPos targetChairPos = active ? current.chairPos() : lastSentViewChairPos;
        // One inactive packet is due only after an active one, and only while a connection exists.
        boolean shouldSendInactive = lastSentViewActive && targetChairPos != null && hasConnection(minecraft);
        if (!active && !shouldSendInactive) {
            // The last-sent state is cleared only when no chair remains. With a chair but an
            // inactive sender (a screen open), it is kept for the comparison on return.
            if (current.chairPos() == null) {
                lastSentViewActive = false;
                lastSentViewChairPos = null;
            }
            return;
        }

        long now = System.nanoTime();
        boolean chairChanged = !Objects.equals(lastSentViewChairPos, targetChairPos);
        boolean changed = chairChanged
                || active != lastSentViewActive
                || current.thirdPersonView() != lastSentThirdPersonView
                || current.viewMode() != lastSentViewMode
                || Math.abs(current.viewYaw() - lastSentViewYaw) > VIEW_ANGLE_EPSILON
                || Math.abs(current.viewPitch() - lastSentViewPitch) > VIEW_ANGLE_EPSILON;
        // With equal angles, a call 50 ms after the last send is skipped; one 120 ms after is sent
        // as a heartbeat.
        if (!changed && now - lastViewSendAtNanos < VIEW_HEARTBEAT_NANOS) {
            return;
        }

        // Pre-increment, so the first packet carries sequence 1 and each later one carries a
        // higher number.
        SynaxisPackets.sendControlChairViewInput(
                targetChairPos.pos(),
                ++viewSequence,
                active,
                current.thirdPersonView(),
                current.viewMode(),
                current.viewYaw(),
                current.viewPitch()
        );
        lastViewSendAtNanos = now;
        // After an inactive packet the last chair becomes null; the next inactive call then has no
        // target and sends nothing more.
        lastSentViewChairPos = active ? current.chairPos() : null;
        lastSentViewActive = active;
        lastSentThirdPersonView = current.thirdPersonView();
        lastSentViewMode = current.viewMode();
        lastSentViewYaw = current.viewYaw();
        lastSentViewPitch = current.viewPitch();
    }

    private static boolean hasConnection(Minecraft minecraft) {
        return minecraft.player != null && minecraft.level != null && minecraft.getConnection() != null;
    }

    /**
     * Entity may be null (no player); the chair may be null too, and chairViewMode handles that.
     */
    private static void initializeViewFromNominal(@Nullable Entity entity, float partialTicks) {
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        ViewPoseResolver.CapturedViewInput input = ClientViewSamples.nominal(entity, partialTicks, chairViewMode(chair));
        latestViewMode = input.mode();
        latestViewYaw = (float) input.yaw();
        latestViewPitch = (float) input.pitch();
    }

    private static void captureCurrentPlayerViewAsLocked() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Uses interpolated view angles at the current partial tick, matching what was last drawn.
        float partialTicks = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        lockedYaw = player.getViewYRot(partialTicks);
        lockedPitch = player.getViewXRot(partialTicks);
    }

    /**
     * The view faces the negated front vector. Returns null when its squared length is below 1e-6
     * (length under 0.001), since no direction can be derived.
     */
    private static @Nullable Angles chairFacingAngles(ControlChairBlockEntity chair, boolean local) {
        Vector3d forward = local ? chair.frontLocal() : chair.front();
        forward.negate();
        if (forward.lengthSquared() < 1.0e-6) {
            return null;
        }
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(forward.normalize());
        return new Angles((float) angles.yaw(), (float) angles.pitch());
    }

    private static boolean supportsViewLock() {
        return supportsViewLock(getActiveChairBlockEntity());
    }

    private static boolean supportsViewLock(@Nullable ControlChairBlockEntity chair) {
        if (chair == null) {
            return false;
        }
        // Because && binds tighter than ||, the lock needs first person together with
        // transformRotation(false), or else the Sable unlocked sub-level view.
        return isFirstPersonCamera() && chair.transformRotation(false) || isSableSubLevelViewUnlocked();
    }

    private static boolean supportsViewReset(@Nullable ControlChairBlockEntity chair) {
        return chair != null && shouldOwnCameraRotation() && !ClientCameraManager.active();
    }

    private static void enforceControlChairCameraType(Minecraft minecraft) {
        CameraType cameraType = minecraft.options.getCameraType();
        if (!isAllowedControlChairCameraType(cameraType)) {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    private static CameraType nextControlChairCameraType(CameraType cameraType) {
        return cameraType == CameraType.FIRST_PERSON
                ? CameraType.THIRD_PERSON_BACK
                : CameraType.FIRST_PERSON;
    }

    private static boolean isAllowedControlChairCameraType(CameraType cameraType) {
        return cameraType == CameraType.FIRST_PERSON || cameraType == CameraType.THIRD_PERSON_BACK;
    }

    /**
     * Priority: an active ClientCameraManager mode, then the Sable view types, then the chair's
     * transformRotation setting for the current camera type; the fallback is ABSOLUTE.
     */
    private static ViewRotationMode chairViewMode(@Nullable ControlChairBlockEntity chair) {
        Optional<ViewRotationMode> cameraMode = ClientCameraManager.activeViewMode();
        if (cameraMode.isPresent()) {
            return cameraMode.get();
        }
        if (isSableSubLevelViewUnlocked()) {
            return ViewRotationMode.ABSOLUTE;
        }
        if (isSableSubLevelView()) {
            return ViewRotationMode.FOLLOW_BODY;
        }
        if (chair != null && chair.transformRotation(isVanillaThirdPersonCamera())) {
            return ViewRotationMode.FOLLOW_BODY;
        }
        return ViewRotationMode.ABSOLUTE;
    }

    private static boolean isVanillaThirdPersonCamera() {
        CameraType cameraType = Minecraft.getInstance().options.getCameraType();
        return cameraType == CameraType.THIRD_PERSON_BACK;
    }

    private static boolean isFirstPersonCamera() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    // Camera types added by Sable are matched by enum constant name
    private static boolean isSableSubLevelView() {
        return "SUB_LEVEL_VIEW".equals(Minecraft.getInstance().options.getCameraType().name());
    }

    private static boolean isSableSubLevelViewUnlocked() {
        return "SUB_LEVEL_VIEW_UNLOCKED".equals(Minecraft.getInstance().options.getCameraType().name());
    }

    /**
     * Third person is reported to the server only when no ClientCameraManager camera is active.
     */
    private static boolean isServerThirdPersonView() {
        return !ClientCameraManager.active() && isVanillaThirdPersonCamera();
    }

    /**
     * First person keeps the supplied position. Third person uses the mounted body's world eye
     * position, or the entity's own eye position when there is no mounted body.
     */
    private static Vec3 cameraBasePosition(Entity entity, float partialTicks, Vec3 currentPosition, boolean thirdPerson) {
        if (!thirdPerson) {
            return currentPosition;
        }
        if (entity == null) {
            return currentPosition;
        }
        return SynaxisClientPhysics.mountedBody(entity, partialTicks)
                .map(MountedBodyView::eyePositionWorld)
                .map(ClientControlChairManager::toVec3)
                .orElseGet(() -> entity.getEyePosition(partialTicks));
    }

    /**
     * Sets the previous-tick values too, so render interpolation does not blend from an old
     * rotation. Head, body and bob angles follow as well, so the model matches the view.
     */
    private static void setPlayerView(LocalPlayer player, float pitch, float yaw) {
        player.setXRot(pitch);
        player.setYRot(yaw);
        player.xRotO = pitch;
        player.yRotO = yaw;
        player.yHeadRot = yaw;
        player.yHeadRotO = yaw;
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
        player.xBob = pitch;
        player.yBob = yaw;
        player.xBobO = pitch;
        player.yBobO = yaw;
    }

    /**
     * Example: sensitivity 0.5 gives base 0.5 and cubed 0.125, so the result is 1.0 after ×8.
     * Scoping in first person returns the unmultiplied 0.125.
     */
    private static double computeMouseRateScale(Minecraft minecraft) {
        double base = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double cubed = base * base * base;
        if (minecraft.player != null
                && minecraft.options.getCameraType().isFirstPerson()
                && minecraft.player.isScoping()) {
            return cubed;
        }
        return cubed * 8.0D;
    }

    /**
     * Clears the chair's captured input, releases every vanilla key mapping, resets toggle keys
     * and clears the mouse button flags through the accessor.
     */
    private static void resetAllInputStates() {
        ControlChairClientInput.clearCapturedInputState();
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping.releaseAll();
        KeyMapping.resetToggleKeys();
        if (minecraft.mouseHandler instanceof MouseHandlerAccessor accessor) {
            accessor.synaxis$setLeftPressed(false);
            accessor.synaxis$setMiddlePressed(false);
            accessor.synaxis$setRightPressed(false);
        }
    }

    private static void showActionBar(Component message) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Passing true shows the text in the action bar rather than in chat.
            player.displayClientMessage(message, true);
        }
    }

    private static MutableComponent message(String key, Object... args) {
        // Every key gets the "message.synaxis." prefix.
        return Component.translatable("message.synaxis." + key, args);
    }

    /**
     * Counts as seated only if the vehicle is a SeatEntity standing on a ControlChairBlock. The
     * position is paired with the player's level, so equal positions in different levels differ.
     */
    private static @Nullable WorldBlockPos currentChairPos(@Nullable LocalPlayer player) {
        if (player == null) {
            return null;
        }
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof SeatEntity)) {
            return null;
        }
        if (!(player.level().getBlockState(vehicle.blockPosition()).getBlock() instanceof ControlChairBlock)) {
            return null;
        }
        return WorldBlockPos.of(player.level(), vehicle.blockPosition());
    }

    private static Vec3 toVec3(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Always returns a new vector and leaves the input untouched. Null, or a squared length below
     * 1e-12, gives unit +Z.
     */
    private static Vector3d normalizeOrForward(@Nullable Vector3dc value) {
        Vector3d vector = value == null ? new Vector3d(0.0D, 0.0D, 1.0D) : new Vector3d(value);
        if (vector.lengthSquared() < 1.0e-12D) {
            return vector.set(0.0D, 0.0D, 1.0D);
        }
        return vector.normalize();
    }

    private record Angles(float yaw, float pitch) {
    }

    /**
     * active means the sender is ready (see publishSnapshot), acceptingInput mirrors
     * inputCaptured, and tick is the level game time.
     */
    public record Snapshot(
            boolean active,
            @Nullable WorldBlockPos chairPos,
            boolean acceptingInput,
            boolean viewLockActive,
            ViewRotationMode viewMode,
            float viewYaw,
            float viewPitch,
            boolean thirdPersonView,
            double mouseSensitivityScale,
            boolean invertY,
            long tick
    ) {
        /**
         * Inactive defaults: no chair, no input, FOLLOW_BODY with zero angles and a zero mouse
         * scale.
         */
        private static Snapshot inactive() {
            return new Snapshot(false, null, false, false, ViewRotationMode.FOLLOW_BODY, 0.0F, 0.0F, false, 0.0D, false, 0L);
        }

        public @Nullable WorldBlockPos chairPos() {
            return chairPos;
        }

    }
}
