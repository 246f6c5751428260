/*
 * Turns control chair snapshot changes into NeoForge events and buffers them in separate client
 * and server queues, which are posted only when drainClient or drainServer runs. On the client
 * side, the dispatcher keeps the current snapshot itself and works out session start, end and
 * input change from each update. On the server side, the caller reports start, end and change
 * explicitly. Change detection compares whole snapshots and derives one press or release event per
 * button from the held-button sets. A raw client snapshot is stored alongside and is cleared when
 * the client session ends or changes.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairButtonAction;
import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.api.controlchair.event.ControlChairButtonEvent;
import com.brabefen.synaxis.api.controlchair.event.ControlChairEventSource;
import com.brabefen.synaxis.api.controlchair.event.ControlChairInputChangedEvent;
import com.brabefen.synaxis.api.controlchair.event.ControlChairSessionEndedEvent;
import com.brabefen.synaxis.api.controlchair.event.ControlChairSessionStartedEvent;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public final class ControlChairEventDispatcher {
    /**
     * Concurrent queues let any thread enqueue while a drain posts on the calling thread, and
     * events keep their insertion order.
     */
    private static final Queue<Event> CLIENT_EVENTS = new ConcurrentLinkedQueue<>();
    private static final Queue<Event> SERVER_EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Makes the compare-and-replace in updateClientSnapshot a single step; the getters read the
     * volatile fields without taking this lock.
     */
    private static final Object CLIENT_STATE_LOCK = new Object();

    private static volatile ControlChairInputSnapshot clientSnapshot;
    private static volatile ControlChairRawInputSnapshot clientRawSnapshot;

    private ControlChairEventDispatcher() {
    }

    public static Optional<ControlChairInputSnapshot> clientSnapshot() {
        return Optional.ofNullable(clientSnapshot);
    }

    public static Optional<ControlChairRawInputSnapshot> clientRawSnapshot() {
        return Optional.ofNullable(clientRawSnapshot);
    }

    public static void updateClientSnapshot(ControlChairInputSnapshot next, ControlChairSessionEndReason endReason) {
        synchronized (CLIENT_STATE_LOCK) {
            ControlChairInputSnapshot previous = clientSnapshot;
            // A null next ends the client session, and the end event carries the last snapshot
            // with the caller's reason; if no session was active, nothing is queued.
            if (next == null) {
                if (previous != null) {
                    clientSnapshot = null;
                    clientRawSnapshot = null;
                    enqueueEnded(CLIENT_EVENTS, ControlChairEventSource.CLIENT, previous, endReason);
                }
                return;
            }

            // A different player or chair position counts as a new session, so the old one ends
            // with CHAIR_CHANGED before the start event is queued.
            if (previous == null || !sameSession(previous, next)) {
                if (previous != null) {
                    clientRawSnapshot = null;
                    enqueueEnded(CLIENT_EVENTS, ControlChairEventSource.CLIENT, previous, ControlChairSessionEndReason.CHAIR_CHANGED);
                }
                clientSnapshot = next;
                enqueueStarted(CLIENT_EVENTS, ControlChairEventSource.CLIENT, next);
                // Comparing against a copy with no held buttons means buttons already held at
                // session start produce an input-changed event plus one PRESS each; with nothing
                // held, no change event is queued.
                enqueueChangedIfNeeded(CLIENT_EVENTS, ControlChairEventSource.CLIENT, emptyLike(next), next);
                return;
            }

            // In the same session, the snapshot is replaced and an input-changed event is queued
            // only when a compared field differs.
            clientSnapshot = next;
            enqueueChangedIfNeeded(CLIENT_EVENTS, ControlChairEventSource.CLIENT, previous, next);
        }
    }

    public static void enqueueServerStarted(ControlChairInputSnapshot snapshot) {
        enqueueStarted(SERVER_EVENTS, ControlChairEventSource.SERVER, snapshot);
    }

    public static void enqueueServerEnded(ControlChairInputSnapshot snapshot, ControlChairSessionEndReason reason) {
        enqueueEnded(SERVER_EVENTS, ControlChairEventSource.SERVER, snapshot, reason);
    }

    public static void enqueueServerChanged(ControlChairInputSnapshot previous, ControlChairInputSnapshot next) {
        enqueueChangedIfNeeded(SERVER_EVENTS, ControlChairEventSource.SERVER, previous, next);
    }

    public static void updateClientRawSnapshot(@Nullable ControlChairRawInputSnapshot snapshot) {
        // Set without taking the lock; a later session end or session change in
        // updateClientSnapshot clears it.
        clientRawSnapshot = snapshot;
    }

    public static void enqueueClientRawEvent(Event event) {
        if (event != null) {
            // Raw events share the client queue, so they are posted in arrival order with the
            // snapshot-derived events on the next client drain.
            CLIENT_EVENTS.add(event);
        }
    }

    public static void drainClient() {
        drain(CLIENT_EVENTS);
    }

    public static void drainServer() {
        drain(SERVER_EVENTS);
    }

    private static void enqueueStarted(Queue<Event> queue, ControlChairEventSource source, ControlChairInputSnapshot snapshot) {
        queue.add(new ControlChairSessionStartedEvent(source, snapshot));
    }

    private static void enqueueEnded(
            Queue<Event> queue,
            ControlChairEventSource source,
            ControlChairInputSnapshot snapshot,
            ControlChairSessionEndReason reason
    ) {
        queue.add(new ControlChairSessionEndedEvent(source, snapshot, reason));
    }

    private static void enqueueChangedIfNeeded(
            Queue<Event> queue,
            ControlChairEventSource source,
            ControlChairInputSnapshot previous,
            ControlChairInputSnapshot next
    ) {
        // pressed is what is held now but was not before, and released is the reverse; previous
        // {PRIMARY} and next {ZOOM} give pressed {ZOOM} and released {PRIMARY}.
        Set<com.brabefen.synaxis.api.controlchair.ControlChairButton> pressed = difference(next.heldButtons(), previous.heldButtons());
        Set<com.brabefen.synaxis.api.controlchair.ControlChairButton> released = difference(previous.heldButtons(), next.heldButtons());
        // Nothing is queued when every compared field matches; tick is not compared, so a snapshot
        // that differs only in tick fires no event.
        if (sameInputState(previous, next) && pressed.isEmpty() && released.isEmpty()) {
            return;
        }

        // The change event goes first, then every press, then every release, and each button event
        // carries the new snapshot.
        queue.add(new ControlChairInputChangedEvent(source, previous, next));
        for (com.brabefen.synaxis.api.controlchair.ControlChairButton button : pressed) {
            queue.add(new ControlChairButtonEvent(source, button, ControlChairButtonAction.PRESS, next));
        }
        for (com.brabefen.synaxis.api.controlchair.ControlChairButton button : released) {
            queue.add(new ControlChairButtonEvent(source, button, ControlChairButtonAction.RELEASE, next));
        }
    }

    private static Set<com.brabefen.synaxis.api.controlchair.ControlChairButton> difference(
            Set<com.brabefen.synaxis.api.controlchair.ControlChairButton> left,
            Set<com.brabefen.synaxis.api.controlchair.ControlChairButton> right
    ) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
        // left returns an immutable empty set instead.
        if (left.isEmpty()) {
            return Set.of();
        }
        EnumSet<com.brabefen.synaxis.api.controlchair.ControlChairButton> result = EnumSet.copyOf(left);
        result.removeAll(right);
        return result;
    }

    private static void drain(Queue<Event> queue) {
        Event event;
        // Polling continues until the queue is empty, so events added by listeners during the
        // drain are also posted in the same call.
        while ((event = queue.poll()) != null) {
            NeoForge.EVENT_BUS.post(event);
        }
    }

    private static boolean sameSession(ControlChairInputSnapshot left, ControlChairInputSnapshot right) {
        // Session identity is the player plus the chair position; view and input fields play no
        // part.
        return left.playerId().equals(right.playerId())
                && left.chairPos().equals(right.chairPos());
    }

    private static boolean sameInputState(ControlChairInputSnapshot left, ControlChairInputSnapshot right) {
        // Float.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        return left.viewMode() == right.viewMode()
                && Float.compare(left.viewYaw(), right.viewYaw()) == 0
                && Float.compare(left.viewPitch(), right.viewPitch()) == 0
                && left.thirdPersonView() == right.thirdPersonView()
                && left.acceptingInput() == right.acceptingInput()
                && left.axes().equals(right.axes())
                && left.heldButtons().equals(right.heldButtons());
    }

    private static ControlChairInputSnapshot emptyLike(ControlChairInputSnapshot snapshot) {
        // Copies every field except held buttons, which become empty, so the only difference from
        // the input is its button set.
        return new ControlChairInputSnapshot(
                snapshot.playerId(),
                snapshot.chairPos(),
                snapshot.viewMode(),
                snapshot.viewYaw(),
                snapshot.viewPitch(),
                snapshot.thirdPersonView(),
                snapshot.acceptingInput(),
                snapshot.axes(),
                Set.of(),
                snapshot.tick()
        );
    }
}
