/*
 * Turns keyboard, mouse and gamepad input into control chair axis values and a held-button mask,
 * and streams compact deltas to the server from a daemon thread at about 60 samples per second.
 * Input callbacks on the caller's thread update concurrent key and button sets, add mouse and
 * scroll motion to adders, and enqueue raw events with ControlChairEventDispatcher. Each cycle,
 * the sender loop drains those adders and reads the chair state and bindings profile. It then
 * publishes the render state, the API snapshot and the raw snapshot, and sends a delta, a full
 * snapshot, a heartbeat or a reset. init starts the loop once, and stop ends it and clears
 * captured input.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseButtonEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseMoveEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseScrollEvent;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.network.ControlChairInputPayload;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class ControlChairClientInput {
    /**
     * Sampling period of about 1/60 s; parkUntilNextSample sleeps for whatever part of it the
     * sample did not use.
     */
    private static final long SEND_INTERVAL_NANOS = 16_666_667L;
    /**
     * When nothing has changed, a delta is still sent once this long (100 ms) has passed since the
     * last send.
     */
    private static final long HEARTBEAT_NANOS = 100_000_000L;
    /**
     * Every axis and the held mask are resent at least once per second, even when they have not
     * changed.
     */
    private static final long FULL_SNAPSHOT_NANOS = 1_000_000_000L;
    /**
     * A non-full delta includes an axis only when it differs from the last sent value by more than
     * this.
     */
    private static final double AXIS_EPSILON = 0.0001D;
    /**
     * Scaled mouse speed that maps to full deflection (±1) in mouseRates.
     */
    private static final double MAX_MOUSE_RATE = 2000.0D;

    /**
     * Mouse and scroll motion reported between two samples is summed here and taken out by
     * sample() with sumThenReset, so no motion is counted twice.
     */
    private static final DoubleAdder MOUSE_X = new DoubleAdder();
    private static final DoubleAdder MOUSE_Y = new DoubleAdder();
    private static final DoubleAdder SCROLL_X = new DoubleAdder();
    private static final DoubleAdder SCROLL_Y = new DoubleAdder();
    /**
     * Codes currently held down. Input callbacks write these sets and the sender thread reads
     * them, which is why they are concurrent. They are also passed into each raw snapshot.
     */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> PRESSED_MOUSE_BUTTONS = ConcurrentHashMap.newKeySet();
    /**
     * Lets init's body run at most once; stop does not clear this flag.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Counter for every raw snapshot built, whether from an input event or from the periodic
     * sample.
     */
    private static final AtomicLong RAW_SEQUENCE = new AtomicLong();

    /**
     * Delta sequence number. It is incremented for every delta built, including deltas that are
     * then not sent, so the sent numbers can have gaps.
     */
    private static long sequence;
    private static long lastSampleAtNanos = System.nanoTime();
    private static long lastSendAtNanos;
    private static long lastFullSnapshotAtNanos;
    /**
     * Axes, held mask and acceptingInput as last sent to the server; buildDelta and hasPayload
     * diff against it.
     */
    private static SentState lastSentState = SentState.empty();
    private static @Nullable WorldBlockPos lastChairPos;
    private static boolean wasActive;
    /**
     * Locked-mouse baseline. The first captureLockedMouseTurn call after a reset only records the
     * position, so no jump from 0,0 is reported.
     */
    private static volatile boolean hasLockedMouseBaseline;
    private static volatile double lastLockedMouseX;
    private static volatile double lastLockedMouseY;
    private static volatile boolean running;
    private static @Nullable Thread senderThread;
    /**
     * Written by the sender thread and read through renderState(); volatile so readers see each
     * new record.
     */
    private static volatile RenderState renderState = RenderState.inactive();

    private ControlChairClientInput() {
    }

    /**
     * Clears any leftover input before the thread starts, so the first sample does not pick up
     * stale state.
     */
    public static void init() {
        if (!STARTED.compareAndSet(false, true)) return;
        clearCapturedInputState();
        lastSampleAtNanos = System.nanoTime();

        running = true;
        Thread thread = new Thread(ControlChairClientInput::runSenderLoop, "Synaxis-ControlChairClientInput");
        thread.setDaemon(true);
        thread.start();
        senderThread = thread;
    }

    /**
     * The interrupt wakes the loop if it is parked, so it sees running == false without waiting
     * for the rest of the interval. Listeners are then told the session ended with a null
     * snapshot.
     */
    public static void stop() {
        running = false;
        Thread thread = senderThread;
        if (thread != null) {
            thread.interrupt();
        }
        senderThread = null;
        renderState = RenderState.inactive();
        ControlChairEventDispatcher.updateClientSnapshot(null, ControlChairSessionEndReason.UNKNOWN);
        clearCapturedInputState();
    }

    public static RenderState renderState() {
        return renderState;
    }

    /**
     * Mapping a boolean to a GLFW press or release, with no scancode and no modifiers.
     */
    public static boolean onCapturedKeyInput(int key, boolean pressed) {
        return onCapturedKeyInput(key, 0, pressed ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
    }

    /**
     * The pressed set is updated whether or not a chair is active, and REPEAT counts as held. A
     * raw event is enqueued only when rawSnapshot finds an active chair that accepts input and a
     * player; the method returns true in every case.
     */
    public static boolean onCapturedKeyInput(int key, int scanCode, int action, int modifiers) {
        ControlChairRawInputAction rawAction = rawAction(action);
        if (rawAction == ControlChairRawInputAction.RELEASE) {
            PRESSED_KEYS.remove(key);
        } else {
            PRESSED_KEYS.add(key);
        }
        ControlChairRawInputSnapshot snapshot = rawSnapshot(0.0D, 0.0D, 0.0D, 0.0D, modifiers);
        if (snapshot != null) {
            ControlChairEventDispatcher.enqueueClientRawEvent(new ControlChairRawKeyEvent(
                    snapshot,
                    key,
                    scanCode,
                    modifiers,
                    rawAction
            ));
        }
        return true;
    }

    public static boolean onCapturedMouseButton(int button, boolean pressed) {
        return onCapturedMouseButton(button, pressed ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
    }

    /**
     * Works like the key path: held state is tracked for every button, and the raw event is
     * enqueued only while the chair accepts input.
     */
    public static boolean onCapturedMouseButton(int button, int action, int modifiers) {
        ControlChairRawInputAction rawAction = rawAction(action);
        updateSet(PRESSED_MOUSE_BUTTONS, button, rawAction != ControlChairRawInputAction.RELEASE);
        ControlChairRawInputSnapshot snapshot = rawSnapshot(0.0D, 0.0D, 0.0D, 0.0D, modifiers);
        if (snapshot != null) {
            ControlChairEventDispatcher.enqueueClientRawEvent(new ControlChairRawMouseButtonEvent(
                    snapshot,
                    button,
                    modifiers,
                    rawAction
            ));
        }
        return true;
    }

    /**
     * Scroll is consumed only while input is captured and no screen is open. The deltas are added
     * to the adders before the snapshot check, so they are counted even when the method then
     * returns false.
     */
    public static boolean onCapturedMouseScroll(double deltaX, double deltaY) {
        if (!ClientControlChairManager.isInputCaptured() || Minecraft.getInstance().screen != null) {
            return false;
        }
        SCROLL_X.add(deltaX);
        SCROLL_Y.add(deltaY);
        ControlChairRawInputSnapshot snapshot = rawSnapshot(0.0D, 0.0D, deltaX, deltaY, 0);
        if (snapshot == null) {
            return false;
        }
        ControlChairEventDispatcher.enqueueClientRawEvent(new ControlChairRawMouseScrollEvent(
                snapshot,
                deltaX,
                deltaY,
                snapshot.modifiers()
        ));
        return true;
    }

    /**
     * Converts absolute cursor positions into relative motion. For example, with a baseline of
     * (100, 50) and a call with (103, 48), it adds (3, -2) to the adders, enqueues a move event
     * and makes (103, 48) the new baseline. Calls with no motion update the baseline without an
     * event.
     */
    public static void captureLockedMouseTurn(double absoluteX, double absoluteY) {
        if (!hasLockedMouseBaseline) {
            hasLockedMouseBaseline = true;
            lastLockedMouseX = absoluteX;
            lastLockedMouseY = absoluteY;
            return;
        }
        double deltaX = absoluteX - lastLockedMouseX;
        double deltaY = absoluteY - lastLockedMouseY;
        MOUSE_X.add(deltaX);
        MOUSE_Y.add(deltaY);
        if (deltaX != 0.0D || deltaY != 0.0D) {
            ControlChairRawInputSnapshot snapshot = rawSnapshot(deltaX, deltaY, 0.0D, 0.0D, 0);
            if (snapshot != null) {
                ControlChairEventDispatcher.enqueueClientRawEvent(new ControlChairRawMouseMoveEvent(
                        snapshot,
                        deltaX,
                        deltaY
                ));
            }
        }
        lastLockedMouseX = absoluteX;
        lastLockedMouseY = absoluteY;
    }

    /**
     * The next captureLockedMouseTurn call will only set a new baseline, so a cursor jump after
     * re-locking is not read as motion.
     */
    public static void resetMouseTurnBaseline() {
        hasLockedMouseBaseline = false;
        lastLockedMouseX = 0.0D;
        lastLockedMouseY = 0.0D;
    }

    /**
     * Drops held keys, held buttons and any motion not yet sampled, so nothing carries into the
     * next session.
     */
    public static void clearCapturedInputState() {
        PRESSED_KEYS.clear();
        PRESSED_MOUSE_BUTTONS.clear();
        resetMouseTurnBaseline();
        drainMouse();
        drainScroll();
    }

    public static void tick() {
        // Inputs are sampled by the sender loop at a fixed rate.
    }

    /**
     * Each iteration samples first and then parks for the rest of the interval. If a sample takes
     * longer than the interval, the next one starts at once.
     */
    private static void runSenderLoop() {
        while (running) {
            long sampleStart = System.nanoTime();
            sampleAndSend(sampleStart);
            parkUntilNextSample(sampleStart);
        }
    }

    /**
     * The duration is at least 1 ns. Roughly 16_700_000 ns between samples gives mouseRates about
     * 0.0167 s to divide by.
     */
    private static void sampleAndSend(long now) {
        long sampleDurationNanos = Math.max(1L, now - lastSampleAtNanos);
        lastSampleAtNanos = now;
        Sample sample = sample(sampleDurationNanos);
        updateRenderState(sample);
        publishClientSnapshot(sample);
        publishClientRawSnapshot(sample);

        // When a session ends, a reset is sent only if the server was last told it was active and
        // a connection exists. Bookkeeping is then cleared, so the next activation forces a full
        // snapshot.
        if (!sample.active()) {
            if (wasActive && hasConnection()) {
                sendDelta(buildResetDelta(++sequence, lastSentState));
            }
            lastSentState = SentState.empty();
            lastChairPos = null;
            wasActive = false;
            lastSendAtNanos = now;
            lastFullSnapshotAtNanos = now;
            clearCapturedInputState();
            return;
        }

        // A full snapshot is forced on activation, on a change of chair, or once a second. The
        // delta is built before the send decision so that hasPayload can inspect it.
        boolean chairChanged = lastChairPos == null || !lastChairPos.equals(sample.chairPos());
        boolean forceFull = !wasActive || chairChanged || now - lastFullSnapshotAtNanos >= FULL_SNAPSHOT_NANOS;
        ControlChairInputDelta delta = buildDelta(++sequence, sample, forceFull);
        boolean shouldSend = forceFull || hasPayload(delta) || now - lastSendAtNanos >= HEARTBEAT_NANOS;
        // When there is no connection, the method returns without updating lastSentState, so
        // pending changes are diffed again and sent once a connection exists.
        if (!shouldSend || !hasConnection()) {
            return;
        }

        sendDelta(delta);
        lastSendAtNanos = now;
        if (forceFull) {
            lastFullSnapshotAtNanos = now;
        }
        // SentState.of copies the axes array, so the baseline does not share the sample's array.
        lastSentState = SentState.of(sample.axes(), sample.heldButtonsMask(), sample.acceptingInput());
        lastChairPos = sample.chairPos();
        wasActive = true;
    }

    /**
     * The adders are drained before the chair check, so motion made while no chair is present is
     * thrown away. With a chair that is inactive or not accepting input, the sample keeps the
     * chair position but has zero axes and an empty mask.
     */
    private static Sample sample(long sampleDurationNanos) {
        ClientControlChairManager.Snapshot snapshot = ClientControlChairManager.snapshot();
        double rawMouseX = MOUSE_X.sumThenReset();
        double rawMouseY = MOUSE_Y.sumThenReset();
        double rawScrollX = SCROLL_X.sumThenReset();
        double rawScrollY = SCROLL_Y.sumThenReset();
        if (snapshot.chairPos() == null) {
            return Sample.inactive();
        }

        double[] axes = new double[ControlChairAxis.VALUES.length];
        long heldButtonsMask = 0L;
        if (snapshot.active() && snapshot.acceptingInput()) {
            ControlChairBindingsProfile profile = ControlChairBindingsStore.current();
            ControlChairGamepadManager.Snapshot gamepad = ControlChairGamepadManager.snapshot();
            // Mouse movement feeds the axes only while the view lock is active; otherwise its
            // rates are zero.
            MouseRates mouseRates = snapshot.viewLockActive()
                    ? mouseRates(snapshot, sampleDurationNanos, rawMouseX, rawMouseY)
                    : MouseRates.zero();
            // Each button's bit is set when either its primary or its secondary binding is down.
            for (ControlChairAxis axis : ControlChairAxis.VALUES) {
                axes[axis.ordinal()] = axisValue(profile.axisBindings(axis), gamepad, mouseRates);
            }
            for (ControlChairButton button : ControlChairButton.VALUES) {
                ControlChairBindingsProfile.ButtonBindings bindings = profile.buttonBindings(button);
                if (digitalDown(bindings.primary(), gamepad) || digitalDown(bindings.secondary(), gamepad)) {
                    heldButtonsMask |= button.mask();
                }
            }
        }

        return new Sample(
                snapshot.active(),
                snapshot.chairPos(),
                snapshot.acceptingInput(),
                snapshot.viewMode(),
                snapshot.viewYaw(),
                snapshot.viewPitch(),
                snapshot.thirdPersonView(),
                axes,
                heldButtonsMask,
                snapshot.tick(),
                rawMouseX,
                rawMouseY,
                rawScrollX,
                rawScrollY
        );
    }

    /**
     * Combines the two directions and scales the result. For example, positive 0.8, negative 0.2
     * and sensitivity 1.5 give (0.6) × 1.5 = 0.9, which is kept within ±1.5.
     */
    private static double axisValue(
            ControlChairBindingsProfile.AxisBindings bindings,
            ControlChairGamepadManager.Snapshot gamepad,
            MouseRates mouseRates
    ) {
        double positive = directionValue(bindings.positive(), gamepad, mouseRates);
        double negative = directionValue(bindings.negative(), gamepad, mouseRates);
        double sensitivity = bindings.sensitivity();
        return Mth.clamp((positive - negative) * sensitivity, -sensitivity, sensitivity);
    }

    /**
     * A bound key or button that is held gives 1.0 for this direction, whatever the analog input
     * reads; otherwise the analog value, between 0 and 1, is used.
     */
    private static double directionValue(
            ControlChairBindingsProfile.DirectionBinding binding,
            ControlChairGamepadManager.Snapshot gamepad,
            MouseRates mouseRates
    ) {
        double analog = analogValue(binding.analogBinding(), gamepad, mouseRates);
        double digital = digitalDown(binding.buttonBinding(), gamepad) ? 1.0D : 0.0D;
        return Mth.clamp(Math.max(analog, digital), 0.0D, 1.0D);
    }

    /**
     * Mouse rates have a sign, so each direction binding takes only its own half and negative
     * parts become 0.
     */
    private static double analogValue(
            ControlChairBindingsProfile.AnalogBinding binding,
            ControlChairGamepadManager.Snapshot gamepad,
            MouseRates mouseRates
    ) {
        if (!binding.isBound()) {
            return 0.0D;
        }
        return switch (binding.type()) {
            case NONE -> 0.0D;
            case GAMEPAD_AXIS_POSITIVE -> positiveGamepadAxisValue(gamepad, binding.code());
            case GAMEPAD_AXIS_NEGATIVE -> negativeGamepadAxisValue(gamepad, binding.code());
            case MOUSE_YAW_POSITIVE -> Math.max(mouseRates.yawRate(), 0.0D);
            case MOUSE_YAW_NEGATIVE -> Math.max(-mouseRates.yawRate(), 0.0D);
            case MOUSE_PITCH_POSITIVE -> Math.max(mouseRates.pitchRate(), 0.0D);
            case MOUSE_PITCH_NEGATIVE -> Math.max(-mouseRates.pitchRate(), 0.0D);
        };
    }

    /**
     * A trigger already lies in 0..1 after normalization, so it is returned unchanged; a stick
     * keeps only its positive half.
     */
    private static double positiveGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        double value = normalizedGamepadAxisValue(gamepad, axis);
        if (isTriggerAxis(gamepad, axis)) {
            return value;
        }
        return Math.max(value, 0.0D);
    }

    /**
     * A trigger never has a negative direction, so binding one as negative always yields 0.
     */
    private static double negativeGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        if (isTriggerAxis(gamepad, axis)) {
            return 0.0D;
        }
        return Math.max(-normalizedGamepadAxisValue(gamepad, axis), 0.0D);
    }

    /**
     * On a mapped gamepad, triggers rest at -1 and are remapped: -1 → 0, 0 → 0.5, 1 → 1. Other
     * axes are clamped to -1..1.
     */
    private static double normalizedGamepadAxisValue(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        double raw = gamepad.axisValue(axis);
        if (isTriggerAxis(gamepad, axis)) {
            return Mth.clamp((raw + 1.0D) * 0.5D, 0.0D, 1.0D);
        }
        return Mth.clamp(raw, -1.0D, 1.0D);
    }

    /**
     * Trigger treatment applies only to mapped gamepads; on a raw joystick the same axis indices
     * are read as ordinary stick axes.
     */
    private static boolean isTriggerAxis(ControlChairGamepadManager.Snapshot gamepad, int axis) {
        return gamepad.mappedGamepad()
                && (axis == GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER || axis == GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER);
    }

    private static boolean digitalDown(ControlChairBindingsProfile.DigitalBinding binding, ControlChairGamepadManager.Snapshot gamepad) {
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

    /**
     * Left and right Control or Shift count as one key, so a binding to either side matches both.
     */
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
        return PRESSED_KEYS.contains(key);
    }

    private static boolean isMouseButtonDown(int button) {
        return PRESSED_MOUSE_BUTTONS.contains(button);
    }

    /**
     * In full mode, every axis and the whole held mask are written. Otherwise only axes past
     * AXIS_EPSILON are written. Presses and releases are bit differences from the last sent mask:
     * last 0b0110 and now 0b0011 give pressed 0b0001 and released 0b0100.
     */
    private static ControlChairInputDelta buildDelta(long sequence, Sample sample, boolean forceFull) {
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
                .acceptingInput(sample.acceptingInput());
        if (forceFull) {
            builder.fullSnapshot().heldButtonsMask(sample.heldButtonsMask());
        }

        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            double next = sample.axes()[axis.ordinal()];
            double previous = lastSentState.axes()[axis.ordinal()];
            if (forceFull || Math.abs(next - previous) > AXIS_EPSILON) {
                builder.axis(axis, next);
            }
        }

        builder.pressedButtonsMask(sample.heldButtonsMask() & ~lastSentState.heldButtonsMask());
        builder.releasedButtonsMask(lastSentState.heldButtonsMask() & ~sample.heldButtonsMask());
        return builder.build();
    }

    /**
     * Zeroes every axis, clears the held mask and releases every button the server was last told
     * was held.
     */
    private static ControlChairInputDelta buildResetDelta(long sequence, SentState sentState) {
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
                .acceptingInput(false)
                .fullSnapshot()
                .heldButtonsMask(0L)
                .releasedButtonsMask(sentState.heldButtonsMask());
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            builder.axis(axis, 0.0D);
        }
        return builder.build();
    }

    /**
     * A change in acceptingInput alone is enough to count as payload, even when no axis or button
     * changed.
     */
    private static boolean hasPayload(ControlChairInputDelta delta) {
        return !delta.axisUpdates().isEmpty()
                || delta.pressedButtonsMask() != 0L
                || delta.releasedButtonsMask() != 0L
                || delta.acceptingInput() != lastSentState.acceptingInput();
    }

    /**
     * A send needs a player, a level and a network connection.
     */
    private static boolean hasConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null && minecraft.getConnection() != null;
    }

    private static void sendDelta(ControlChairInputDelta delta) {
        PacketDistributor.sendToServer(new ControlChairInputPayload(delta));
    }

    /**
     * The end reason is PLAYER_DISMOUNT when the sample has no chair, and UNKNOWN otherwise. The
     * snapshot can still be null when there is no player.
     */
    private static void publishClientSnapshot(Sample sample) {
        ControlChairInputSnapshot snapshot = apiSnapshot(sample);
        ControlChairEventDispatcher.updateClientSnapshot(
                snapshot,
                sample.chairPos() == null ? ControlChairSessionEndReason.PLAYER_DISMOUNT : ControlChairSessionEndReason.UNKNOWN
        );
    }

    private static void publishClientRawSnapshot(Sample sample) {
        ControlChairEventDispatcher.updateClientRawSnapshot(apiRawSnapshot(sample));
    }

    /**
     * Reports input as accepted only when the chair is also active.
     */
    private static @Nullable ControlChairInputSnapshot apiSnapshot(Sample sample) {
        if (sample.chairPos() == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        UUID playerId = minecraft.player == null ? null : minecraft.player.getUUID();
        if (playerId == null) {
            return null;
        }
        return ControlChairApiAdapter.snapshot(
                playerId,
                sample.chairPos(),
                sample.acceptingInput() && sample.active(),
                sample.viewMode(),
                sample.viewYaw(),
                sample.viewPitch(),
                sample.thirdPersonView(),
                sample.axes(),
                sample.heldButtonsMask(),
                sample.tick()
        );
    }

    /**
     * Carries the mouse and scroll motion summed over the whole sample interval. rawSnapshot reads
     * the chair state again, so it may be newer than the sample's state.
     */
    private static @Nullable ControlChairRawInputSnapshot apiRawSnapshot(Sample sample) {
        if (sample.chairPos() == null || !sample.active() || !sample.acceptingInput()) {
            return null;
        }
        return rawSnapshot(
                sample.mouseDeltaX(),
                sample.mouseDeltaY(),
                sample.scrollDeltaX(),
                sample.scrollDeltaY(),
                0
        );
    }

    /**
     * Reads the chair state live rather than from a Sample, so input callbacks can use it as well
     * as the sender loop. The shift, control, alt and super flags come from the merged modifier
     * bits.
     */
    private static @Nullable ControlChairRawInputSnapshot rawSnapshot(
            double mouseDeltaX,
            double mouseDeltaY,
            double scrollDeltaX,
            double scrollDeltaY,
            int eventModifiers
    ) {
        ClientControlChairManager.Snapshot snapshot = ClientControlChairManager.snapshot();
        if (snapshot.chairPos() == null || !snapshot.active() || !snapshot.acceptingInput()) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        UUID playerId = minecraft.player == null ? null : minecraft.player.getUUID();
        if (playerId == null) {
            return null;
        }
        int modifiers = currentModifiers(eventModifiers);
        return new ControlChairRawInputSnapshot(
                playerId,
                snapshot.chairPos(),
                RAW_SEQUENCE.incrementAndGet(),
                snapshot.tick(),
                snapshot.active(),
                snapshot.acceptingInput(),
                PRESSED_KEYS,
                PRESSED_MOUSE_BUTTONS,
                mouseDeltaX,
                mouseDeltaY,
                scrollDeltaX,
                scrollDeltaY,
                modifiers,
                (modifiers & GLFW.GLFW_MOD_SHIFT) != 0,
                (modifiers & GLFW.GLFW_MOD_CONTROL) != 0,
                (modifiers & GLFW.GLFW_MOD_ALT) != 0,
                (modifiers & GLFW.GLFW_MOD_SUPER) != 0
        );
    }

    private static void updateSet(Set<Integer> set, int code, boolean pressed) {
        if (pressed) {
            set.add(code);
        } else {
            set.remove(code);
        }
    }

    /**
     * Converts motion per sample into a rate and normalizes it. For example, sensitivity 1.0 over
     * 0.016667 s gives scale 60, so rawMouseX 10 becomes 600 / 2000 = 0.3 yaw. Intervals longer
     * than 0.25 s give zero rates, and invertY flips the sign of pitch.
     */
    private static MouseRates mouseRates(
            ClientControlChairManager.Snapshot snapshot,
            long sampleDurationNanos,
            double rawMouseX,
            double rawMouseY
    ) {
        double seconds = sampleDurationNanos / 1_000_000_000.0D;
        if (seconds <= 0.0D || seconds > 0.25D) {
            return MouseRates.zero();
        }

        double scale = snapshot.mouseSensitivityScale() / seconds;
        double yawRate = Mth.clamp((rawMouseX * scale) / MAX_MOUSE_RATE, -1.0D, 1.0D);
        double pitchRate = Mth.clamp((rawMouseY * scale * (snapshot.invertY() ? -1.0D : 1.0D)) / MAX_MOUSE_RATE, -1.0D, 1.0D);
        return new MouseRates(yawRate, pitchRate);
    }

    /**
     * The renderer receives only the roll and pitch axis values, and the chair position they apply
     * to.
     */
    private static void updateRenderState(Sample sample) {
        if (!sample.active() || sample.chairPos() == null) {
            renderState = RenderState.inactive();
            return;
        }
        renderState = new RenderState(
                true,
                sample.chairPos(),
                sample.axes()[ControlChairAxis.ROLL.ordinal()],
                sample.axes()[ControlChairAxis.PITCH.ordinal()]
        );
    }

    /**
     * Motion is discarded without being read.
     */
    private static void drainMouse() {
        MOUSE_X.sumThenReset();
        MOUSE_Y.sumThenReset();
    }

    private static void drainScroll() {
        SCROLL_X.sumThenReset();
        SCROLL_Y.sumThenReset();
    }

    /**
     * Any action code that is not RELEASE or REPEAT, unknown codes included, is treated as PRESS.
     */
    private static ControlChairRawInputAction rawAction(int action) {
        return switch (action) {
            case GLFW.GLFW_RELEASE -> ControlChairRawInputAction.RELEASE;
            case GLFW.GLFW_REPEAT -> ControlChairRawInputAction.REPEAT;
            default -> ControlChairRawInputAction.PRESS;
        };
    }

    /**
     * Adds the modifiers implied by the tracked keys to the event's own bits, so events that carry
     * 0 still report modifiers that are held.
     */
    private static int currentModifiers(int eventModifiers) {
        int modifiers = eventModifiers;
        if (isKeyDownDirect(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_CONTROL)) {
            modifiers |= GLFW.GLFW_MOD_CONTROL;
        }
        if (isKeyDownDirect(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            modifiers |= GLFW.GLFW_MOD_SHIFT;
        }
        if (isKeyDownDirect(GLFW.GLFW_KEY_LEFT_ALT) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_ALT)) {
            modifiers |= GLFW.GLFW_MOD_ALT;
        }
        if (isKeyDownDirect(GLFW.GLFW_KEY_LEFT_SUPER) || isKeyDownDirect(GLFW.GLFW_KEY_RIGHT_SUPER)) {
            modifiers |= GLFW.GLFW_MOD_SUPER;
        }
        return modifiers;
    }

    /**
     * parkNanos can return early, on an interrupt or a spurious wakeup, in which case the next
     * sample simply starts sooner.
     */
    private static void parkUntilNextSample(long sampleStartNanos) {
        long remaining = SEND_INTERVAL_NANOS - (System.nanoTime() - sampleStartNanos);
        if (remaining > 0L) {
            LockSupport.parkNanos(remaining);
        }
    }

    /**
     * State published for rendering: roll and pitch are axis values, and an inactive state has no
     * chair.
     */
    public record RenderState(boolean active, @Nullable WorldBlockPos chairPos, double roll, double pitch) {
        public static RenderState inactive() {
            return new RenderState(false, null, 0.0D, 0.0D);
        }
    }

    /**
     * One sampling cycle's chair state, axis values indexed by ControlChairAxis ordinal, held mask
     * and summed raw motion.
     */
    private record Sample(
            boolean active,
            @Nullable WorldBlockPos chairPos,
            boolean acceptingInput,
            ViewRotationMode viewMode,
            float viewYaw,
            float viewPitch,
            boolean thirdPersonView,
            double[] axes,
            long heldButtonsMask,
            long tick,
            double mouseDeltaX,
            double mouseDeltaY,
            double scrollDeltaX,
            double scrollDeltaY
    ) {
        /**
         * No chair, the FOLLOW_BODY view mode, zero axes and no held buttons.
         */
        private static Sample inactive() {
            return new Sample(false, null, false, ViewRotationMode.FOLLOW_BODY, 0.0F, 0.0F, false, new double[ControlChairAxis.VALUES.length], 0L, 0L, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Yaw and pitch rates, each normalized to -1..1.
     */
    private record MouseRates(double yawRate, double pitchRate) {
        private static MouseRates zero() {
            return new MouseRates(0.0D, 0.0D);
        }
    }

    /**
     * Baseline for diffs. empty() matches a server that has been told nothing: zero axes, no
     * buttons, not accepting input.
     */
    private record SentState(double[] axes, long heldButtonsMask, boolean acceptingInput) {
        private static SentState empty() {
            return new SentState(new double[ControlChairAxis.VALUES.length], 0L, false);
        }

        private static SentState of(double[] axes, long heldButtonsMask, boolean acceptingInput) {
            return new SentState(Arrays.copyOf(axes, axes.length), heldButtonsMask, acceptingInput);
        }
    }
}
