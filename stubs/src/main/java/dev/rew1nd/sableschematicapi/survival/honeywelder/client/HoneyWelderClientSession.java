// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.survival.honeywelder.client.HoneyWelderClientSession: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.survival.honeywelder.client;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumer;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumers;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputIntent;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputResult;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The honey welder on the client: the selected consumer, the start or cancel request waiting to be
 * sent, and the session the server confirmed.
 */
public final class HoneyWelderClientSession {
    private static ResourceLocation selectedConsumer;
    private static Request pendingStart;
    private static boolean pendingCancel;
    private static Request activeSession;

    private HoneyWelderClientSession() {
    }

    public static synchronized void selectConsumer(ResourceLocation consumerId) {
        selectedConsumer = consumerId;
    }

    @Nullable
    public static synchronized ResourceLocation selectedConsumer() {
        return selectedConsumer;
    }

    /** Asks the server to start the action with the selected consumer. */
    public static synchronized void requestStart(ResourceLocation action) {
        pendingStart = new Request(selectedConsumer, action);
        pendingCancel = false;
    }

    public static synchronized void requestCancel() {
        pendingCancel = true;
        pendingStart = null;
    }

    public static synchronized boolean active() {
        return activeSession != null;
    }

    @Nullable
    public static synchronized Request takePendingStart() {
        Request request = pendingStart;
        pendingStart = null;
        return request;
    }

    public static synchronized boolean takePendingCancel() {
        boolean cancel = pendingCancel;
        pendingCancel = false;
        return cancel;
    }

    /** The server accepted a start: the consumer is told. */
    public static void onSessionStarted(Player player, ResourceLocation consumerId, ResourceLocation action, int currentFuel) {
        synchronized (HoneyWelderClientSession.class) {
            activeSession = new Request(consumerId, action);
        }
        HoneyWelderClientConsumers.get(consumerId).ifPresent(c -> c.sessionStarted(player, action, currentFuel));
    }

    /** The server ended the session: the consumer is told. */
    public static void onSessionEnded(Player player, HoneyWelderCancelReason reason, boolean finished, String message) {
        Request ended;
        synchronized (HoneyWelderClientSession.class) {
            ended = activeSession;
            activeSession = null;
        }
        if (ended != null && ended.consumerId() != null) {
            HoneyWelderClientConsumers.get(ended.consumerId()).ifPresent(c -> c.sessionEnded(player, reason, finished, message));
        }
    }

    /** Passes a press to the consumer of the running session. */
    public static HoneyWelderInputResult handleInput(Player player, HoneyWelderInputIntent intent) {
        Request session;
        synchronized (HoneyWelderClientSession.class) {
            session = activeSession;
        }
        HoneyWelderClientConsumer consumer = session == null || session.consumerId() == null
                ? null
                : HoneyWelderClientConsumers.get(session.consumerId()).orElse(null);
        return consumer == null ? HoneyWelderInputResult.PASS : consumer.handleInput(player, intent);
    }

    public record Request(@Nullable ResourceLocation consumerId, ResourceLocation action) {
    }
}
