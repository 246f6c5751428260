package example.start;

import net.minecraft.client.Minecraft;

/** The started game with its client joined: Minecraft.getInstance() holds the client's level and player. */
abstract class SynaxisClientGameTest extends SynaxisGameTest {
    final Minecraft mc = Minecraft.getInstance();

    /** One client tick (Minecraft#tick, with ClientTickEvent.Pre and Post). */
    void clientTick() {
        game.client.tick();
    }
}
