package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.registry.SynaxisItems;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Awe-In-Wand and the goggle lines on the client side of the started game. */
class SynaxisClientWandTest extends SynaxisClientGameTest {
    @Test
    void wandMenuKeyAndScrollCycleTheModesOnRelease() {
        LocalPlayer player = joinClient();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SynaxisItems.AWE_IN_WAND.get()));
        clientTick();
        assertEquals("connect", AweInWandClientController.mode().id());
        assertFalse(scroll(-1), "without the menu key the scroll is left to the game");
        KeyMapping.set(SynaxisKeyMappings.AWE_IN_WAND_MENU.getKey(), true);
        clientTick();
        assertTrue(scroll(-1) && scroll(-1), "scrolling down moves on");
        assertEquals("connect", AweInWandClientController.mode().id(), "previewed until the key is released");
        KeyMapping.set(SynaxisKeyMappings.AWE_IN_WAND_MENU.getKey(), false);
        clientTick();
        assertEquals("circuit_compile", AweInWandClientController.mode().id());
        KeyMapping.set(SynaxisKeyMappings.AWE_IN_WAND_MENU.getKey(), true);
        clientTick();
        scroll(-1); // wraps past the last mode
        KeyMapping.set(SynaxisKeyMappings.AWE_IN_WAND_MENU.getKey(), false);
        clientTick();
        assertEquals("connect", AweInWandClientController.mode().id());
    }

    @Test
    void wandConnectModeLinksTheClickedOutputPortToTheClickedInputPort() {
        CimulinkEndpointBlockEntity constant = place(0, "cimulink_constant", CimulinkEndpointBlockEntity.class);
        CimulinkEndpointBlockEntity output = place(3, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        command(constant.getBlockPos(), ScalarKinds.SET_CONSTANT_REAL_VALUE, 9.6);
        game.tick();
        LocalPlayer player = joinClient();
        player.setPos(0.5, 66.0, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SynaxisItems.AWE_IN_WAND.get()));
        clientTick();
        // The nearby port view, as CimulinkClientViewController asks for it while the wand shows ports.
        SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, player.blockPosition());
        CimulinkViewSnapshot view = ClientCimulinkViewStore.snapshot(ViewScope.NEARBY).orElseThrow();
        click(player, view, output, "in"); // input first: the link still runs output -> input
        assertTrue(AweInWandClientController.sourceSelection().isPresent());
        click(player, view, constant, "out");
        assertTrue(AweInWandClientController.sourceSelection().isEmpty());
        game.run("tick 3");
        assertEquals(new SignalValue.Real(9.6), cimulink().input(output.id(), "in").orElseThrow());
    }

    private static void click(LocalPlayer player, CimulinkViewSnapshot view, CimulinkEndpointBlockEntity endpoint, String port) {
        Vec3 at = ClientCimulinkViewStore.worldPosition(view, endpoint.id(), port).orElseThrow();
        SynaxisItems.AWE_IN_WAND.get().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(at, Direction.UP, endpoint.getBlockPos(), false)));
    }

    @Test
    void goggleTooltipOfAnEndpointOnTheClientShowsItsPortValuesFromTheView() {
        CimulinkEndpointBlockEntity constant = place(0, "cimulink_constant", CimulinkEndpointBlockEntity.class);
        command(constant.getBlockPos(), ScalarKinds.SET_CONSTANT_REAL_VALUE, 9.6);
        game.run("tick 3");
        joinClient().setPos(0.5, 66.0, 0.5);
        // The block reaches the client with its update tag, as its chunk does.
        mc.level.setBlock(constant.getBlockPos(), constant.getBlockState(), Block.UPDATE_ALL);
        var seen = (CimulinkEndpointBlockEntity) mc.level.getBlockEntity(constant.getBlockPos());
        seen.handleUpdateTag(constant.getUpdateTag(game.level.registryAccess()), game.level.registryAccess());
        assertEquals(constant.id(), seen.id());
        SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, constant.getBlockPos());
        List<Component> lines = new ArrayList<>();
        assertTrue(seen.addToGoggleTooltip(lines, false));
        String text = lines.stream().map(Component::getString).collect(Collectors.joining("\n"));
        assertTrue(text.startsWith("    Cimulink Constant\n") && text.contains("    out out = 9.600"), text);
    }
}
