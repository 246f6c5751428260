// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon.ModEventTrigger: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** An advancement trigger fired with an event name; it records, per player, the events fired. */
public class ModEventTrigger {
    private final Map<UUID, List<String>> fired = new HashMap<>();

    public synchronized void trigger(ServerPlayer player, String event) {
        fired.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(event);
    }

    public synchronized List<String> firedEvents(UUID player) {
        List<String> events = fired.get(player);
        return events == null ? List.of() : List.copyOf(events);
    }
}
