/*
 * Tests how ConstraintTopologyEventBus dispatches and manages subscriptions. Listeners run by
 * ascending priority and, within one priority, by id order. A listener that throws must not stop
 * the ones after it. Registering an id already in use replaces its listener and deactivates the
 * old subscription. Closing the live subscription unsubscribes, while closing a replaced one must
 * leave its successor in place.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ConstraintTopologyEventBusTest {
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("synaxis", path);
    }

    /**
     * A stub context with one cause, version 1, no edges or bodies, and the empty topology view;
     * the listeners here never read it.
     */
    private static ConstraintTopologyContext context(ServerLevel level) {
        return new ConstraintTopologyContext() {
            @Override public ServerLevel level() { return level; }
            @Override public ConstraintTopologyCause cause() { return ConstraintTopologyCause.HANDLE_REFRESH; }
            @Override public long topologyVersion() { return 1L; }
            @Override public Collection<ConstraintTopologyEdge> addedEdges() { return List.of(); }
            @Override public Collection<ConstraintTopologyEdge> removedEdges() { return List.of(); }
            @Override public Collection<BodyId> affectedBodies() { return List.of(); }
            @Override public ConstraintTopologyView topology() { return ConstraintTopologyView.EMPTY; }
        };
    }

    @Test
    void listenersRunByPriorityThenIdAndAFailingOneDoesNotStopTheRest() {
        ConstraintTopologyEventBus bus = new ConstraintTopologyEventBus();
        List<String> order = new ArrayList<>();
        // Registration order is zeta, late, alpha, early. The expected run order is early (-3),
        // then alpha and zeta (both 0, sorted by id), then late (5).
        bus.register(rl("zeta"), 0, ctx -> order.add("zeta"));
        bus.register(rl("late"), 5, ctx -> order.add("late"));
        // alpha records itself and then throws, yet zeta must still run next, so the bus has to
        // contain each listener's failure.
        bus.register(rl("alpha"), 0, ctx -> { order.add("alpha"); throw new IllegalStateException("boom"); });
        bus.register(rl("early"), -3, ctx -> order.add("early"));

        // A level created on a new MinecraftServer supplies the ServerLevel the context needs.
        bus.dispatch(context(new MinecraftServer().createLevel(Level.OVERWORLD)));
        assertEquals(List.of("early", "alpha", "zeta", "late"), order);
    }

    @Test
    void reRegisteringAnIdReplacesTheListenerAndClosingUnsubscribes() {
        ConstraintTopologyEventBus bus = new ConstraintTopologyEventBus();
        List<String> calls = new ArrayList<>();
        // The two-argument register takes no priority. The second call under the same id replaces
        // the first listener.
        ConstraintTopologySubscription first = bus.register(rl("motor"), ctx -> calls.add("first"));
        ConstraintTopologySubscription second = bus.register(rl("motor"), ctx -> calls.add("second"));
        assertFalse(first.active());
        assertTrue(second.active());

        ServerLevel level = new MinecraftServer().createLevel(Level.OVERWORLD);
        bus.dispatch(context(level));
        assertEquals(List.of("second"), calls);

        // After close, the next dispatch adds nothing, so calls keeps its single entry.
        second.close();
        assertFalse(second.active());
        bus.dispatch(context(level));
        assertEquals(List.of("second"), calls);
        // The EMPTY events source hands back a subscription that is inactive from the start.
        assertFalse(ConstraintTopologyEvents.EMPTY.register(rl("x"), ctx -> { }).active());
    }

    @Test
    void closingAReplacedSubscriptionKeepsTheListenerThatReplacedIt() {
        ConstraintTopologyEventBus bus = new ConstraintTopologyEventBus();
        List<String> calls = new ArrayList<>();
        ConstraintTopologySubscription first = bus.register(rl("motor"), ctx -> calls.add("first"));
        ConstraintTopologySubscription second = bus.register(rl("motor"), ctx -> calls.add("second"));

        // first was already replaced, so closing it must not remove the listener that second now
        // holds.
        first.close();
        assertTrue(second.active());
        bus.dispatch(context(new MinecraftServer().createLevel(Level.OVERWORLD)));
        assertEquals(List.of("second"), calls);
    }
}
