/*
 * Turns the chair state, the bindings profile, the gamepad snapshot and captured keyboard and
 * mouse input into per-axis values and a held-button bitmask once per tick, then sends them to the
 * server as a delta. Input callbacks add mouse motion to adders and record key and button presses
 * in concurrent sets. Each tick drains the mouse adders into rates, and other threads read the
 * result through the volatile render state. A delta holds only the axes that changed and the
 * button press and release edges against the last sent state. A full snapshot is forced on
 * activation, on a chair change or once a second, a heartbeat is sent every 100 ms, and a reset
 * delta zeroes everything when an active chair goes inactive.
 */
package com.brabefen.synaxis.foundation.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.synaxis.foundation.network.ControlChairInputPayload;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class ControlChairClientInput {
    /**
     * Even with nothing changed, a delta is sent once this much time (100 ms) has passed since the
     * last send.
     */
    private static final long HEARTBEAT_NANOS = 100_000_000L;
    /**
     * Every second a full snapshot is forced, re-sending all axes and the held mask.
     */
    private static final long FULL_SNAPSHOT_NANOS = 1_000_000_000L;
    /**
     * Axis changes at or below this size are left out of a non-full delta.
     */
    private static final double AXIS_EPSILON = 1.0E-4;
    private static final double ANGLE_EPSILON = 1.0E-3;
    /**
     * Scaled mouse speed per second that maps to full deflection; see mouseRates for a worked
     * example.
     */
    private static final double MAX_MOUSE_RATE = 2_000.0;

    /**
     * Filled by input callbacks and drained by sample() on each tick.
     */
    private static final DoubleAdder MOUSE_X = new DoubleAdder();
    private static final DoubleAdder MOUSE_Y = new DoubleAdder();
    /**
     * Codes seen as pressed through captured events, merged with a live window query in
     * isKeyDownDirect and isMouseButtonDown.
     */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> PRESSED_MOUSE_BUTTONS = ConcurrentHashMap.newKeySet();

    /**
     * These fields are read and written by tick and its helpers without synchronization, unlike
     * the volatile fields below that the input callbacks also write.
     */
    private static long sequence;
    private static long lastSampleAtNanos = System.nanoTime();
    private static long lastSendAtNanos;
    private static long lastFullSnapshotAtNanos;
    /**
     * Baseline for deltas; it is reset to empty on deactivation, so the next activation is diffed
     * against zeros.
     */
    private static SentState lastSentState = SentState.empty();
    private static @Nullable WorldBlockPos lastChairPos;
    private static boolean wasActive;
    /**
     * While false, the next locked-mouse position only sets the baseline and adds no motion.
     */
    private static volatile boolean hasLockedMouseBaseline;
    private static volatile double lastLockedMouseX;
    private static volatile double lastLockedMouseY;
    private static volatile RenderState renderState = RenderState.inactive();

    private ControlChairClientInput() {
    }

    public static void init() {
        // Restarting the sample clock keeps the first tick's duration from being measured from
        // class load.
        clearCapturedInputState();
        lastSampleAtNanos = System.nanoTime();
    }

    public static void stop() {
        renderState = RenderState.inactive();
        clearCapturedInputState();
    }

    public static RenderState renderState() {
        return renderState;
    }

    public static boolean onCapturedKeyInput(int key, boolean pressed) {
        updateSet(PRESSED_KEYS, key, pressed);
        // Always returns true, so callers treat every captured key as handled.
        return true;
    }

    public static boolean onCapturedMouseButton(int button, boolean pressed) {
        updateSet(PRESSED_MOUSE_BUTTONS, button, pressed);
        return true;
    }

    public static void captureMouseTurn(double dx, double dy) {
        // Relative input resets the locked baseline, so a later switch to absolute positions does
        // not turn a stale position into a jump.
        resetMouseTurnBaseline();
        MOUSE_X.add(dx);
        MOUSE_Y.add(dy);
    }

    /**
     * Turns absolute cursor positions into deltas; e.g. a first call at (100, 50) only stores the
     * baseline, and a following call at (110, 45) adds +10 and -5.
     */
    public static void captureLockedMouseTurn(double absoluteX, double absoluteY) {
        if (!hasLockedMouseBaseline) {
            hasLockedMouseBaseline = true;
            lastLockedMouseX = absoluteX;
            lastLockedMouseY = absoluteY;
            return;
        }
        MOUSE_X.add(absoluteX - lastLockedMouseX);
        MOUSE_Y.add(absoluteY - lastLockedMouseY);
        lastLockedMouseX = absoluteX;
        lastLockedMouseY = absoluteY;
    }

    public static void resetMouseTurnBaseline() {
        hasLockedMouseBaseline = false;
        lastLockedMouseX = 0.0;
        lastLockedMouseY = 0.0;
    }

    public static void clearCapturedInputState() {
        PRESSED_KEYS.clear();
        PRESSED_MOUSE_BUTTONS.clear();
        resetMouseTurnBaseline();
        // Draining here discards motion gathered before the reset, so it never reaches a later
        // sample.
        drainMouse();
    }

    public static void tick() {
        long now = System.nanoTime();
        // Clamped to at least 1 ns, so the mouse-rate division never sees zero time.
        long sampleDurationNanos = Math.max(1L, now - lastSampleAtNanos);
        lastSampleAtNanos = now;

        Sample sample = sample(sampleDurationNanos);
        updateRenderState(sample);
        if (!sample.active()) {
            // A reset goes out only if the last sent state was active; it takes its own sequence
            // number and releases whatever was held.
            if (wasActive && hasConnection()) sendDelta(buildResetDelta(++sequence, lastSentState));
            lastSentState = SentState.empty();
            lastChairPos = null;
            wasActive = false;
            // Timestamps move to now; the next activation still forces a full snapshot because
            // wasActive is false.
            lastSendAtNanos = now;
            lastFullSnapshotAtNanos = now;
            clearCapturedInputState();
            return;
        }

        boolean chairChanged = lastChairPos == null || !lastChairPos.equals(sample.chairPos());
        // Full when first active, when the chair has moved to another position, or when a second
        // has passed since the last full snapshot.
        boolean forceFull = !wasActive || chairChanged || now - lastFullSnapshotAtNanos >= FULL_SNAPSHOT_NANOS;
        // The sequence advances on every active tick, even when nothing is sent, so the numbers
        // sent can skip values.
        ControlChairInputDelta delta = buildDelta(++sequence, sample, forceFull);
        boolean shouldSend = forceFull || hasPayload(delta) || now - lastSendAtNanos >= HEARTBEAT_NANOS;
        // Without a connection nothing is recorded, so wasActive stays false and every later tick
        // keeps forcing a full snapshot until a send succeeds.
        if (shouldSend && hasConnection()) {
            sendDelta(delta);
            lastSendAtNanos = now;
            if (forceFull) {
                lastFullSnapshotAtNanos = now;
            }

            // Recorded only after a send, so the next delta is diffed against what the server was
            // actually sent.
            lastSentState = SentState.of(
                sample.axes(),
                sample.heldButtonsMask(),
                sample.acceptingInput(),
                sample.thirdPersonView(),
                sample.viewYaw(),
                sample.viewPitch()
            );
            lastChairPos = sample.chairPos();
            wasActive = true;
        }
    }

    private static Sample sample(long sampleDurationNanos) {
        ClientControlChairManager.Snapshot snapshot = ClientControlChairManager.snapshot();

        // Drained before the active check, so motion gathered while inactive is thrown away
        // instead of carried into the next active sample.
        double rawMouseX = MOUSE_X.sumThenReset();
        double rawMouseY = MOUSE_Y.sumThenReset();
        if (!snapshot.active() || snapshot.chairPos() == null) {
            return Sample.inactive();
        }

        double[] axes = new double[ControlChairAxis.VALUES.length];
        long heldButtonsMask = 0L;
        // When input is not accepted, the sample stays active with zero axes and no held buttons,
        // so the chair position and view angles are still reported.
        if (snapshot.acceptingInput()) {
            ControlChairBindingsProfile profile = ControlChairBindingsStore.current();
            ControlChairGamepadManager.Snapshot gamepad = ControlChairGamepadManager.snapshot();
            // The mouse drives axes only while the view lock is active; otherwise its drained
            // motion is dropped.
            MouseRates mouseRates = snapshot.viewLockActive()
                ? mouseRates(snapshot, sampleDurationNanos, rawMouseX, rawMouseY)
                : MouseRates.zero();

            for (ControlChairAxis axis : ControlChairAxis.VALUES) {
                axes[axis.ordinal()] = axisValue(profile.axisBindings(axis), gamepad, mouseRates);
            }

            for (ControlChairButton button : ControlChairButton.VALUES) {
                ControlChairBindingsProfile.ButtonBindings bindings = profile.buttonBindings(button);
                // A button counts as held when either its primary or its secondary binding is
                // down.
                if (digitalDown(bindings.primary(), gamepad) || digitalDown(bindings.secondary(), gamepad)) {
                    heldButtonsMask |= button.mask();
                }
            }
        }
        return new Sample(
            true,
            snapshot.chairPos(),
            snapshot.acceptingInput(),
            snapshot.viewYaw(),
            snapshot.viewPitch(),
            snapshot.thirdPersonView(),
            axes,
            heldButtonsMask
        );
    }

    private static double axisValue(
        ControlChairBindingsProfile.AxisBindings bindings,
        ControlChairGamepadManager.Snapshot gamepad,
        MouseRates mouseRates
    ) {
        double positive = directionValue(bindings.positive(), gamepad, mouseRates);
        double negative = directionValue(bindings.negative(), gamepad, mouseRates);
        double sensitivity = bindings.sensitivity();
        // Example: positive 0.8, negative 0.3 and sensitivity 0.5 give (0.5 * 0.5) = 0.25; with
        // both directions fully on, the result is 0.
        return Mth.clamp((positive - negative) * sensitivity, -sensitivity, sensitivity);
    }

    private static double directionValue(
        ControlChairBindingsProfile.DirectionBinding binding,
        ControlChairGamepadManager.Snapshot gamepad,
        MouseRates mouseRates
    ) {
        double analog = analogValue(binding.analogBinding(), gamepad, mouseRates);
        double digital = digitalDown(binding.buttonBinding(), gamepad) ? 1.0 : 0.0;
        // The stronger of the analog and digital sources wins; e.g. analog 0.4 with the bound key
        // held gives 1.
        return Mth.clamp(Math.max(analog, digital), 0.0, 1.0);
    }

    private static double analogValue(
        ControlChairBindingsProfile.AnalogBinding binding,
        ControlChairGamepadManager.Snapshot gamepad,
        MouseRates mouseRates
    ) {
        if (!binding.isBound()) {
            return 0.0;
        }

        // Each mouse rate is split by sign, so a yawRate of -0.3 gives 0.3 for YAW_NEGATIVE and 0
        // for YAW_POSITIVE.
        return switch (binding.type()) {
            case NONE -> 0.0;
            case GAMEPAD_AXIS_POSITIVE -> positiveGamepadAxisValue(gamepad, binding.code());
            case GAMEPAD_AXIS_NEGATIVE -> negativeGamepadAxisValue(gamepad, binding.code());
            case MOUSE_YAW_POSITIVE -> Math.max(mouseRates.yawRate(), 0.0);
            case MOUSE_YAW_NEGATIVE -> Math.max(-mouseRates.yawRate(), 0.0);
            case MOUSE_PITCH_POSITIVE -> Math.max(mouseRates.pitchRate(), 0.0);
            case MOUSE_PITCH_NEGATIVE -> Math.max(-mouseRates.pitchRate(), 0.0);
        };
    }

    private static double positiveGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        double value = normalizedGamepadAxisValue(gamepad, axis);
        // A trigger is already normalized to 0..1 and is returned whole, since a trigger has no
        // negative half.
        if (isTriggerAxis(gamepad, axis)) {
            return value;
        }
        return Math.max(value, 0.0);
    }

    private static double negativeGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        // Triggers never feed a negative direction.
        if (isTriggerAxis(gamepad, axis)) {
            return 0.0;
        }
        return Math.max(-normalizedGamepadAxisValue(gamepad, axis), 0.0);
    }

    private static double normalizedGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        double raw = gamepad.axisValue(axis);
        // Examples: raw -1 gives 0, raw 0 gives 0.5, raw 1 gives 1.
        if (isTriggerAxis(gamepad, axis)) {
            // Triggers report -1..1; map them onto 0..1.
            return Mth.clamp((raw + 1.0) * 0.5, 0.0, 1.0);
        }
        return Mth.clamp(raw, -1.0, 1.0);
    }

    private static boolean isTriggerAxis(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        // Trigger handling applies only to mapped gamepads; on a raw joystick the same index
        // numbers are read as ordinary bipolar axes.
        return gamepad.mappedGamepad()
            && (axis == GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER || axis == GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER);
    }

    private static boolean digitalDown(
        ControlChairBindingsProfile.DigitalBinding binding,
        ControlChairGamepadManager.Snapshot gamepad
    ) {
        if (!binding.isBound()) {
            return false;
        }

        return switch (binding.type()) {
            case NONE -> false;
            case KEYBOARD_KEY -> isKeyDown(binding.code());
            case MOUSE_BUTTON -> isMouseButtonDown(binding.code());
            case GAMEPAD_BUTTON -> gamepad.buttonDown(binding.code());
        };
    }

    // Left and right Control/Shift count as the same key.
    private static boolean isKeyDown(int key) {
        if (key == GLFW.GLFW_KEY_LEFT_CONTROL || key == GLFW.GLFW_KEY_RIGHT_CONTROL) {
            return isKeyDownDirect(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_CONTROL);
        }
        if (key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            return isKeyDownDirect(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_SHIFT);
        }
        return isKeyDownDirect(key);
    }

    private static boolean isKeyDownDirect(int key) {
        // With no window, only captured events count; otherwise a key is down if it was captured
        // or if the window reports it pressed.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getWindow() == null) {
            return PRESSED_KEYS.contains(key);
        }
        return PRESSED_KEYS.contains(key)
            || InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key);
    }

    private static boolean isMouseButtonDown(int button) {
        // Combines captured events with a live GLFW query in the same way as isKeyDownDirect.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getWindow() == null) {
            return PRESSED_MOUSE_BUTTONS.contains(button);
        }
        return PRESSED_MOUSE_BUTTONS.contains(button)
            || GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), button) == GLFW.GLFW_PRESS;
    }

    private static ControlChairInputDelta buildDelta(long sequence, Sample sample, boolean forceFull) {
        // Flags and view angles go into every delta; hasPayload decides whether they alone are
        // worth sending.
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
            .acceptingInput(sample.acceptingInput())
            .thirdPersonView(sample.thirdPersonView())
            .viewAngles(sample.viewYaw(), sample.viewPitch());

        if (forceFull) {
            builder.fullSnapshot().heldButtonsMask(sample.heldButtonsMask());
        }

        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            double next = sample.axes()[axis.ordinal()];
            double previous = lastSentState.axes()[axis.ordinal()];
            // A full delta carries every axis; otherwise only axes that moved by more than
            // AXIS_EPSILON are included.
            if (forceFull || Math.abs(next - previous) > AXIS_EPSILON) {
                builder.axis(axis, next);
            }
        }

        // Edges relative to the last sent mask, e.g. last 0110 and now 0011 give pressed 0001 and
        // released 0100; they are included even in a full delta.
        builder.pressedButtonsMask(sample.heldButtonsMask() & ~lastSentState.heldButtonsMask());
        builder.releasedButtonsMask(lastSentState.heldButtonsMask() & ~sample.heldButtonsMask());
        return builder.build();
    }

    private static ControlChairInputDelta buildResetDelta(long sequence, SentState sentState) {
        // Keeps the last sent view flag and angles, turns off input acceptance, clears the held
        // mask and releases every button that was held.
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
            .acceptingInput(false)
            .thirdPersonView(sentState.thirdPersonView())
            .viewAngles(sentState.viewYaw(), sentState.viewPitch())
            .fullSnapshot()
            .heldButtonsMask(0L)
            .releasedButtonsMask(sentState.heldButtonsMask());
        // Every axis is zeroed explicitly, so the server keeps no stale deflection.
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            builder.axis(axis, 0.0);
        }
        return builder.build();
    }

    private static boolean hasPayload(ControlChairInputDelta delta) {
        // Compared against lastSentState, so any axis update, button edge, flag flip or angle
        // change above 0.001 counts as content.
        return !delta.axisUpdates().isEmpty()
            || delta.pressedButtonsMask() != 0L
            || delta.releasedButtonsMask() != 0L
            || delta.acceptingInput() != lastSentState.acceptingInput()
            || delta.thirdPersonView() != lastSentState.thirdPersonView()
            || Math.abs(delta.viewYaw() - lastSentState.viewYaw()) > ANGLE_EPSILON
            || Math.abs(delta.viewPitch() - lastSentState.viewPitch()) > ANGLE_EPSILON;
    }

    private static boolean hasConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        // Sending requires a player, a level and a network connection all to be present.
        return minecraft.player != null && minecraft.level != null && minecraft.getConnection() != null;
    }

    private static void sendDelta(ControlChairInputDelta delta) {
        PacketDistributor.sendToServer(new ControlChairInputPayload(delta));
    }

    private static void updateSet(Set<Integer> set, int code, boolean pressed) {
        if (pressed) {
            set.add(code);
        } else {
            set.remove(code);
        }
    }

    private static MouseRates mouseRates(
        ClientControlChairManager.Snapshot snapshot,
        long sampleDurationNanos,
        double rawMouseX,
        double rawMouseY
    ) {
        double seconds = sampleDurationNanos / 1_000_000_000.0;
        // Gaps over 0.25 s give zero rates, which drops the motion already drained for that tick.
        if (seconds <= 0.0 || seconds > 0.25) {
            return MouseRates.zero();
        }

        // Example: 20 units over 0.05 s at sensitivity scale 1 gives a scale of 20, then 20 * 20 /
        // 2000 = 0.2 for yaw; pitch is negated first when invertY is set.
        double scale = snapshot.mouseSensitivityScale() / seconds;
        double yawRate = Mth.clamp(rawMouseX * scale / MAX_MOUSE_RATE, -1.0, 1.0);
        double pitchRate = Mth.clamp(rawMouseY * scale * (snapshot.invertY() ? -1.0 : 1.0) / MAX_MOUSE_RATE, -1.0, 1.0);
        return new MouseRates(yawRate, pitchRate);
    }

    private static void updateRenderState(Sample sample) {
        if (!sample.active() || sample.chairPos() == null) {
            renderState = RenderState.inactive();
            return;
        }

        // The renderer gets the sampled roll and pitch axis values, which already include the
        // binding sensitivity.
        renderState = new RenderState(
            true,
            sample.chairPos(),
            sample.axes()[ControlChairAxis.ROLL.ordinal()],
            sample.axes()[ControlChairAxis.PITCH.ordinal()]
        );
    }

    private static void drainMouse() {
        MOUSE_X.sumThenReset();
        MOUSE_Y.sumThenReset();
    }

    /**
     * The axes array is indexed by ControlChairAxis ordinal; inactive() gives it full length, so
     * indexing by ordinal stays in range.
     */
    private record Sample(
        boolean active,
        @Nullable WorldBlockPos chairPos,
        boolean acceptingInput,
        float viewYaw,
        float viewPitch,
        boolean thirdPersonView,
        double[] axes,
        long heldButtonsMask
    ) {
        private static Sample inactive() {
            return new Sample(false, null, false, 0.0F, 0.0F, false, new double[ControlChairAxis.VALUES.length], 0L);
        }

        @Override
        public @Nullable WorldBlockPos chairPos() {
            return chairPos;
        }
    }

    private record SentState(
        double[] axes,
        long heldButtonsMask,
        boolean acceptingInput,
        boolean thirdPersonView,
        float viewYaw,
        float viewPitch
    ) {
        private static SentState empty() {
            return new SentState(new double[ControlChairAxis.VALUES.length], 0L, false, false, 0.0F, 0.0F);
        }

        private static SentState of(
            double[] axes,
            long heldButtonsMask,
            boolean acceptingInput,
            boolean thirdPersonView,
            float viewYaw,
            float viewPitch
        ) {
            // The axes are copied, so the baseline keeps the values that were sent even if the
            // sample's array is reused.
            return new SentState(Arrays.copyOf(axes, axes.length), heldButtonsMask, acceptingInput, thirdPersonView, viewYaw, viewPitch);
        }
    }

    /**
     * Each rate is clamped to -1..1 by mouseRates.
     */
    private record MouseRates(double yawRate, double pitchRate) {
        private static MouseRates zero() {
            return new MouseRates(0.0, 0.0);
        }
    }

    /**
     * Published through a volatile field for rendering code; the inactive value has no chair
     * position and zero angles.
     */
    public record RenderState(boolean active, @Nullable WorldBlockPos chairPos, double roll, double pitch) {
        public static RenderState inactive() {
            return new RenderState(false, null, 0.0, 0.0);
        }

        @Override
        public @Nullable WorldBlockPos chairPos() {
            return chairPos;
        }
    }
}
