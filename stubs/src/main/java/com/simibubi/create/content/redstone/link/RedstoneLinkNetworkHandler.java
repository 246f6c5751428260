// Stand-in for Create's com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler: a plain replacement written from this program's callers.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Wireless redstone networks, per level, keyed by a pair of frequencies. Whenever a member joins,
 * leaves or is updated, every listener in the network receives the strongest strength sent by a
 * living transmitter within link range of it.
 */
public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections =
            Collections.synchronizedMap(new WeakHashMap<>());

    public Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor level) {
        synchronized (connections) {
            return connections.computeIfAbsent(level, k -> new HashMap<>());
        }
    }

    /** The network of the actor's current key (made empty if it does not exist yet). */
    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        return networksIn(level).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        Map<Couple<Frequency>, Set<IRedstoneLinkable>> networks = networksIn(level);
        Couple<Frequency> key = actor.getNetworkKey();
        Set<IRedstoneLinkable> network = networks.get(key);
        if (network != null) {
            network.remove(actor);
            if (network.isEmpty()) {
                networks.remove(key);
                return;
            }
        }
        updateNetworkOf(level, actor);
    }

    /** Hands each living listener of the actor's network the strongest in-range transmitted strength. */
    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, actor);
        network.removeIf(member -> !member.isAlive());
        for (IRedstoneLinkable listener : network.toArray(new IRedstoneLinkable[0])) {
            if (!listener.isListening()) {
                continue;
            }
            int power = 0;
            for (IRedstoneLinkable other : network) {
                if (other == listener) {
                    continue;
                }
                if (withinRange(other, listener)) {
                    power = Math.max(power, other.getTransmittedStrength());
                }
            }
            listener.setReceivedStrength(power);
        }
    }

    /** True when the two members are closer than the configured link range. */
    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to) {
            return true;
        }
        BlockPos a = from.getLocation();
        BlockPos b = to.getLocation();
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        double range = AllConfigs.server().logistics.linkRange.get();
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** One frequency slot: the item placed in it (the empty frequency when none). */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.isEmpty() ? null : stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return EMPTY;
            }
            return new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        public Item getItem() {
            return item;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Frequency other && Objects.equals(item, other.item);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(item);
        }

        @Override
        public String toString() {
            return item == null ? "Frequency[empty]" : "Frequency[" + item + "]";
        }
    }
}
