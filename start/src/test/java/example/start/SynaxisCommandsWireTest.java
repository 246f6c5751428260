package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.registry.SynaxisItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The controller wire cable joins a control chair channel to a sink face through the payloads; the network holds its signal. */
class SynaxisCommandsWireTest {
    @Test
    void controllerWireCableWiresAChairChannelToASinkFaceThroughThePayloads() {
        Start.Game game = Start.boot();
        BlockPos chair = new BlockPos(10, 64, 10);
        BlockPos sink = new BlockPos(12, 64, 10);
        game.run("setblock 10 64 10 synaxis:control_chair");
        ItemStack cable = new ItemStack(SynaxisItems.CONTROLLER_WIRE_CABLE.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, cable);
        ControllerWireNetworkManager wires = ControllerWireNetworkManager.get(game.level);

        click(game, cable, chair, Direction.UP);
        click(game, cable, sink, Direction.WEST);
        assertTrue(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"));
        ControllerWireNetworkManager.setSignal(game.level, chair, "yaw+", 20);
        assertEquals(15, wires.getSignalAt(sink, Direction.WEST));
        assertEquals(0, wires.getSignalAt(sink, Direction.EAST));
        game.tick();
        assertEquals(0, wires.getSignalAt(sink, Direction.WEST), "the unoccupied chair publishes 0 on its next tick");

        click(game, cable, sink, Direction.WEST);
        assertFalse(wires.containsConnection(chair, sink, Direction.WEST, "yaw+"));
        click(game, cable, chair, Direction.UP);
        click(game, cable, sink, Direction.UP);
        List<String> messages = game.player.getClientMessages().stream().map(Component::getString).toList();
        assertEquals(List.of("Selected Channel: yaw+", "Controller wire selection cleared.", "That block is not a controller wire source."),
                messages.subList(messages.size() - 3, messages.size()));
    }

    private static void click(Start.Game game, ItemStack held, BlockPos pos, Direction face) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, game.level, InteractionHand.MAIN_HAND, pos, face,
                held, LogicalSide.CLIENT));
    }
}
