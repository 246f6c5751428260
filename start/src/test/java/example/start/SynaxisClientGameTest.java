package example.start;

import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;

/** The started game with the client side joined: Minecraft.getInstance() holds the client's level and player. */
abstract class SynaxisClientGameTest extends SynaxisGameTest {
    final Minecraft mc = Minecraft.getInstance();

    /** The client's own level and player, as a client that joined the started server has them. */
    LocalPlayer joinClient() {
        ClientPacketListener connection = new ClientPacketListener(mc);
        mc.level = new ClientLevel(connection, Level.OVERWORLD, mc.levelRenderer);
        mc.player = new LocalPlayer(mc, mc.level, connection, game.player.getUUID(), "Dev");
        return mc.player;
    }

    @AfterEach
    void leaveClient() {
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        KeyMapping.releaseAll();
    }

    /**
     * The chair and wand steps of the client tick (SynaxisClientEvents.onClientTickPost): its first step, the
     * gamepad poll, needs GLFW's native library, which is not here.
     */
    static void clientTick() {
        ClientControlChairManager.tick();
        AweInWandClientController.tick();
    }

    static boolean scroll(double deltaY) {
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, deltaY, false, false, false, 0, 0)).isCanceled();
    }
}
