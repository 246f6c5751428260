// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: a plain replacement written from this program's callers.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler knows about the payload it handles: the player on whose connection it
 * came, and a way to answer.
 */
public interface IPayloadContext {
    /** On the server, the player who sent the payload; on the client, the local player. */
    Player player();

    /** True when the payload is being handled on the client. */
    boolean isClientbound();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    /** Runs the work on the game thread (here: at once) and reports when it is done. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
