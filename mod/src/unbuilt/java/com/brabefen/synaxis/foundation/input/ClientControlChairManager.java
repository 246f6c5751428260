/*
 * Tracks on the client whether the local player is seated, through a seat entity, on a control
 * chair block, and runs the per-chair modes. These are input capture, view lock, resetting the
 * view to the chair's facing and opening the bindings screen, each driven by key mappings. tick
 * must run every client tick: it samples the camera angles, resets inputs and modes when the chair
 * changes, handles or drains key clicks, and drops or reapplies the view lock. It then publishes
 * an immutable Snapshot through a volatile field for readers outside this class.
 * captureViewFromMainCamera refreshes only the sampled angles and the snapshot between ticks.
 */
package com.brabefen.synaxis.foundation.input;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlock;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.content.gui.screens.ControlChairBindingsScreen;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;
import com.brabefen.synaxis.mixin.accessor.MouseHandlerAccessor;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class ClientControlChairManager {
    /**
     * Immutable state handed to readers. active is true only when a chair is held and the game has
     * a player, level and connection, no open screen, a focused window and is not paused.
     */
    public record Snapshot(
            boolean active,
            @Nullable WorldBlockPos chairPos,
            boolean acceptingInput,
            boolean viewLockActive,
            float viewYaw,
            float viewPitch,
            boolean thirdPersonView,
            double mouseSensitivityScale,
            boolean invertY
    ) {
        private static Snapshot inactive() {
            return new Snapshot(false, null, false, false, 0.0F, 0.0F, false, 0.0D, false);
        }

        public @Nullable WorldBlockPos chairPos() {
            return this.chairPos;
        }
    }

    /**
     * Volatile so a newly built Snapshot is seen whole by other threads; it is always replaced,
     * never changed in place.
     */
    private static volatile Snapshot snapshot = Snapshot.inactive();

    private static @Nullable WorldBlockPos activeChairPos;
    private static boolean inputCaptured;
    private static boolean viewLockActive;
    private static float lockedYaw;
    private static float lockedPitch;
    /**
     * Angles last read from the main camera; they feed the snapshot and become the lock angles
     * when a lock is captured.
     */
    private static float latestViewYaw;
    private static float latestViewPitch;
    /**
     * Copy of activeChairPos != null taken at the end of tick. publishSnapshot reads it, so a call
     * from captureViewFromMainCamera uses the last tick's value.
     */
    private static boolean hasActiveChair;

    private ClientControlChairManager() {
    }

    public static void tick() {
        sampleViewState();

        var minecraft = Minecraft.getInstance();
        WorldBlockPos nextChairPos = currentChairPos(minecraft.player);
        // Objects.equals handles null, so mounting, dismounting and moving straight to another
        // chair all count as a change.
        boolean chairChanged = !Objects.equals(activeChairPos, nextChairPos);
        if (chairChanged) {
            // On any change, held keys are released, both modes start off and the lock angles are
            // reset to the current view, so nothing from the previous chair carries over.
            resetAllInputStates();
            activeChairPos = nextChairPos;
            inputCaptured = false;
            viewLockActive = false;
            captureCurrentViewAsLocked();
        }

        if (activeChairPos != null) {
            handleKeyToggles();
        } else {
            // Clicks queued while not seated are thrown away, so an earlier press cannot fire the
            // moment the player sits down.
            drainChairClicks();
        }

        boolean nextHasActiveChair = activeChairPos != null;
        // The lock is forced off without a message when the chair block entity is gone or the
        // camera is in the unlocked sub-level view.
        if (nextHasActiveChair && viewLockActive && !supportsViewLock()) {
            viewLockActive = false;
        }

        if (nextHasActiveChair && viewLockActive) {
            // The locked angles are reapplied every tick to undo any rotation since the last one.
            applyLockedView();
        }
        hasActiveChair = nextHasActiveChair;

        publishSnapshot();
    }

    public static void captureViewFromMainCamera() {
        sampleViewState();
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

    public static boolean shouldCancelMouseTurn() {
        return isViewLockActive();
    }

    public static boolean shouldOverrideMountedCamera() {
        return hasActiveChair() && isThirdPersonCamera() && !isUnlockedSubLevelView();
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Includes LINK_LAST_CAMERA, which this class does not consume itself; all five keys are
     * reported as belonging to the chair.
     */
    public static boolean isReservedKey(int key, int scanCode) {
        return SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT.matches(key, scanCode)
                || SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK.matches(key, scanCode)
                || SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW.matches(key, scanCode)
                || SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.matches(key, scanCode)
                || SynaxisKeyMappings.LINK_LAST_CAMERA.matches(key, scanCode);
    }

    public static void applyLockedView() {
        if (!isViewLockActive()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            setPlayerView(player, lockedPitch, lockedYaw);
        }
    }

    public static @Nullable ControlChairBlockEntity getActiveChairBlockEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeChairPos == null || minecraft.level == null) {
            return null;
        }
        return minecraft.level.getBlockEntity(activeChairPos.pos()) instanceof ControlChairBlockEntity chair ? chair : null;
    }

    /**
     * Each loop consumes every queued click, so two presses in one tick toggle twice. Input
     * capture, for example, ends where it began but still resets inputs and shows a message both
     * times.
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

    private static void setInputCaptured(boolean inputCaptured) {
        // Inputs are released before switching modes, so a key held under one mode is not left
        // pressed in the other.
        resetAllInputStates();
        ClientControlChairManager.inputCaptured = inputCaptured;

        showActionBar(Component.literal("Control Chair Input: ")
                .append(Component.literal(inputCaptured ? "Captured" : "Vanilla")
                        .withStyle(style -> style.withColor(inputCaptured ? ChatFormatting.GREEN : ChatFormatting.YELLOW))));
    }

    private static void setViewLockActive(boolean viewLockActive) {
        // Setting the same value does nothing and shows no message. Turning the lock on takes the
        // current view as the lock angles and applies it at once.
        if (ClientControlChairManager.viewLockActive == viewLockActive) {
            return;
        }

        ClientControlChairManager.viewLockActive = viewLockActive;
        if (viewLockActive) {
            captureCurrentViewAsLocked();
            applyLockedView();
        }

        showActionBar(Component.literal("Control Chair View Lock: ")
                .append(Component.literal(viewLockActive ? "Locked" : "Free Look")
                        .withStyle(style -> style.withColor(viewLockActive ? ChatFormatting.AQUA : ChatFormatting.YELLOW))));
    }

    private static void toggleViewLockFromInput() {
        if (!supportsViewLock()) {
            // Even when unsupported, the lock is forced off so that a stale lock state cannot stay
            // set.
            viewLockActive = false;
            showActionBar(Component.literal("Control Chair View Lock: ")
                    .append(Component.literal("Unavailable In Unlocked View")
                            .withStyle(style -> style.withColor(ChatFormatting.RED))));
            return;
        }
        setViewLockActive(!viewLockActive);
    }

    private static void resetViewToChairFacingFromInput() {
        if (!supportsViewLock()) {
            showActionBar(Component.literal("Control Chair View Reset: ")
                    .append(Component.literal("Unavailable In Unlocked View")
                            .withStyle(style -> style.withColor(ChatFormatting.RED))));
            return;
        }

        Angles chairFacing = chairFacingAngles();
        LocalPlayer player = Minecraft.getInstance().player;
        if (chairFacing == null || player == null) {
            return;
        }

        // latestView is updated as well so the next snapshot carries the reset angles. The lock
        // angles change only while locked, because turning the lock on later captures the view
        // again anyway.
        setPlayerView(player, chairFacing.pitch(), chairFacing.yaw());
        latestViewYaw = chairFacing.yaw();
        latestViewPitch = chairFacing.pitch();
        if (viewLockActive) {
            lockedYaw = chairFacing.yaw();
            lockedPitch = chairFacing.pitch();
        }

        showActionBar(Component.literal("Control Chair View: ")
                .append(Component.literal("Reset To Chair Facing")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA))));
    }

    private static void showBindingsDeferredMessage() {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing while any screen is open; otherwise inputs are released first so keys
        // pressed before the screen opened are not left held behind it.
        if (minecraft.screen != null) {
            return;
        }

        resetAllInputStates();
        minecraft.setScreen(new ControlChairBindingsScreen());
    }

    private static void drainChairClicks() {
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_INPUT.consumeClick()) {}
        while (SynaxisKeyMappings.TOGGLE_CONTROL_CHAIR_VIEW_LOCK.consumeClick()) {}
        while (SynaxisKeyMappings.RESET_CONTROL_CHAIR_VIEW.consumeClick()) {}
        while (SynaxisKeyMappings.OPEN_CONTROL_CHAIR_BINDINGS.consumeClick()) {}
    }

    private static void publishSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean activeForSender = hasActiveChair
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.getConnection() != null
                && minecraft.screen == null
                && minecraft.isWindowActive()
                && !minecraft.isPaused();

        // The inactive snapshot is zeroed, so readers never see a chair position or angles left
        // over from an earlier chair.
        if (!hasActiveChair) {
            snapshot = Snapshot.inactive();
            return;
        }

        snapshot = new Snapshot(
                activeForSender,
                activeChairPos,
                inputCaptured,
                viewLockActive,
                latestViewYaw,
                latestViewPitch,
                isServerThirdPersonView(),
                computeMouseRateScale(minecraft),
                minecraft.options.invertYMouse().get()
        );
    }

    private static void sampleViewState() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        Vector3f lookVector = minecraft.gameRenderer.getMainCamera().getLookVector();
        // Yaw is atan2(-x, z) in degrees, wrapped to [-180, 180): a look vector of (0,0,1) gives 0
        // and (-1,0,0) gives 90. Pitch is asin(-y), so looking straight down (y = -1) gives 90;
        // the clamp keeps it within ±90.
        latestViewYaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-lookVector.x(), lookVector.z())));
        latestViewPitch = Mth.clamp((float) Math.toDegrees(Math.asin(-lookVector.y())), -90.0F, 90.0F);
    }

    private static void captureCurrentViewAsLocked() {
        lockedYaw = latestViewYaw;
        lockedPitch = latestViewPitch;
    }

    private static @Nullable Angles chairFacingAngles() {
        ControlChairBlockEntity chair = getActiveChairBlockEntity();
        if (chair == null) {
            return null;
        }

        // The chair chooses whether its local or world front is used, depending on the camera
        // mode. A near-zero vector (squared length under 1e-6) returns null because it cannot be
        // normalised into a direction.
        Vector3d forward = chair.transformRotation(isThirdPersonCamera()) ? chair.frontLocal() : chair.front();
        if (forward.lengthSquared() < 1.0E-6) {
            return null;
        }

        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(forward.normalize());
        return new Angles((float) angles.yaw(), (float) angles.pitch());
    }

    private static boolean supportsViewLock() {
        return getActiveChairBlockEntity() != null && !isUnlockedSubLevelView();
    }

    private static boolean isThirdPersonCamera() {
        CameraType cameraType = Minecraft.getInstance().options.getCameraType();
        return !cameraType.isFirstPerson();
    }

    private static boolean isUnlockedSubLevelView() {
        // The camera type is matched by its enum name.
        return "SUB_LEVEL_VIEW_UNLOCKED".equals(Minecraft.getInstance().options.getCameraType().name());
    }

    private static boolean isServerThirdPersonView() {
        return isThirdPersonCamera();
    }

    /**
     * The previous-tick, head, body and bob fields are set along with the current rotation, so
     * frame interpolation starts from the new angles instead of swinging from the old ones.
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

    private static double computeMouseRateScale(Minecraft minecraft) {
        // Sensitivity s maps to base = 0.6s + 0.2, which is then cubed and multiplied by 8 unless
        // scoping in first person. For example, s = 0.5 gives base 0.5, cubed 0.125, and a scale
        // of 1.0.
        double base = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double cubed = base * base * base;
        if (minecraft.player != null && minecraft.options.getCameraType().isFirstPerson() && minecraft.player.isScoping()) {
            return cubed;
        }
        return cubed * 8.0D;
    }

    /**
     * Clears the chair's captured input, then releases every key mapping, resets toggle keys and,
     * through the mouse handler accessor, clears the three mouse button flags.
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
            player.displayClientMessage(message, true);
        }
    }

    private static @Nullable WorldBlockPos currentChairPos(@Nullable LocalPlayer player) {
        if (player == null) {
            return null;
        }
        Entity vehicle = player.getVehicle();
        // Only a player riding a seat entity whose block position holds a ControlChairBlock counts
        // as seated on a chair; any other vehicle gives null.
        if (!(vehicle instanceof SeatEntity)) {
            return null;
        }
        if (player.level().getBlockState(vehicle.blockPosition()).getBlock() instanceof ControlChairBlock) {
            return WorldBlockPos.of(player.level(), vehicle.blockPosition());
        }
        return null;
    }

    private record Angles(float yaw, float pitch) {
    }
}
