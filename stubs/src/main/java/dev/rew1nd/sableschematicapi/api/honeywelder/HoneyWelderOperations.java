// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderOperations: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The running honey welder operation of each player (at most one). Starting asks the consumer;
 * finishing ends it and spends the fuel it reports; cancelling tells the consumer why.
 */
public final class HoneyWelderOperations {
    private static final Map<UUID, Operation> ACTIVE = new HashMap<>();

    private HoneyWelderOperations() {
    }

    /** Asks the consumer to start the action; an accepted start replaces the player's running operation. */
    public static HoneyWelderStartResult start(ServerPlayer player, ResourceLocation consumerId, ResourceLocation action, int currentFuel, boolean creative) {
        Optional<HoneyWelderConsumer> consumer = HoneyWelderConsumers.get(consumerId);
        if (consumer.isEmpty()) {
            return HoneyWelderStartResult.reject("unknown_consumer");
        }
        HoneyWelderStartResult result = consumer.get().start(player, action, currentFuel, creative);
        if (!result.accepted()) {
            return result;
        }
        Operation previous;
        synchronized (ACTIVE) {
            previous = ACTIVE.put(player.getUUID(), new Operation(consumerId, action, currentFuel, creative));
        }
        if (previous != null && !previous.consumerId().equals(consumerId)) {
            HoneyWelderConsumers.get(previous.consumerId()).ifPresent(c -> c.cancel(player, HoneyWelderCancelReason.REPLACED));
        }
        return result;
    }

    public static boolean isActive(ServerPlayer player, ResourceLocation consumerId, ResourceLocation action) {
        Operation operation = active(player).orElse(null);
        return operation != null && operation.consumerId().equals(consumerId) && operation.action().equals(action);
    }

    public static boolean isActive(ServerPlayer player, ResourceLocation consumerId) {
        return active(player).map(operation -> operation.consumerId().equals(consumerId)).orElse(false);
    }

    public static Optional<Operation> active(ServerPlayer player) {
        synchronized (ACTIVE) {
            return Optional.ofNullable(ACTIVE.get(player.getUUID()));
        }
    }

    /**
     * Ends the player's operation of that consumer, spending the fuel (none in creative). Returns
     * the fuel left, or -1 when no such operation ran.
     */
    public static int finish(ServerPlayer player, ResourceLocation consumerId, int fuelUsed) {
        synchronized (ACTIVE) {
            Operation operation = ACTIVE.get(player.getUUID());
            if (operation == null || !operation.consumerId().equals(consumerId)) {
                return -1;
            }
            ACTIVE.remove(player.getUUID());
            return operation.creative() ? operation.fuel() : Math.max(0, operation.fuel() - Math.max(0, fuelUsed));
        }
    }

    /** Cancels the player's operation, if any, and tells its consumer. */
    public static boolean cancel(ServerPlayer player, HoneyWelderCancelReason reason) {
        Operation operation;
        synchronized (ACTIVE) {
            operation = ACTIVE.remove(player.getUUID());
        }
        if (operation == null) {
            return false;
        }
        HoneyWelderConsumers.get(operation.consumerId()).ifPresent(c -> c.cancel(player, reason));
        return true;
    }

    public record Operation(ResourceLocation consumerId, ResourceLocation action, int fuel, boolean creative) {
    }
}
