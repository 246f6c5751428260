package example.start;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The started game with its client joined: Minecraft.getInstance() holds the client's level and player. */
abstract class SynaxisClientGameTest extends SynaxisGameTest {
    final Minecraft mc = Minecraft.getInstance();

    /** The client's own player, as the start's client joined the started server with it. */
    LocalPlayer joinClient() {
        return mc.player;
    }

    /** One client tick (Minecraft#tick, with ClientTickEvent.Pre and Post). */
    void clientTick() {
        game.client.tick();
    }
}
