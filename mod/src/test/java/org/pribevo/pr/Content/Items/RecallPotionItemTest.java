/*
 * Creates a server with an overworld and a nether, and a recall potion that leaves a glass bottle
 * and stacks to 16. finishUsingItem is called three times. The first is from the nether with only
 * a world spawn, the second from the overworld with a nether respawn point, and the third for a
 * player that is not a ServerPlayer.
 */
package org.pribevo.pr.Content.Items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Drinking a recall potion (the item C6C registers with RecallPotionItem::new) sends a server player home and leaves a bottle. */
class RecallPotionItemTest {
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel overworld = server.overworld();
    final ServerLevel nether = server.createLevel(Level.NETHER);
    final Item potion = new RecallPotionItem(new Item.Properties().craftRemainder(Items.GLASS_BOTTLE).stacksTo(16));

    @Test
    void drinkingTeleportsToRespawnPointElseWorldSpawnAndLeavesABottle() {
        overworld.setDefaultSpawnPos(new BlockPos(10, 70, -4), 0);
        ServerPlayer player = new ServerPlayer(server, nether, UUID.randomUUID(), "p");
        player.setPos(1, 2, 3);
        ItemStack two = new ItemStack(potion, 2);

        ItemStack left = potion.finishUsingItem(two, nether, player);
        assertSame(overworld, player.level(), "no respawn point: world spawn, across dimensions");
        // The spawn block (10, 70, -4) becomes the centre of its column, with 0.5 added on x and z
        // and y kept, giving (10.5, 70, -3.5).
        assertEquals(new Vec3(10.5, 70, -3.5), player.position());
        assertEquals(1, left.getCount());
        assertTrue(player.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE)), "the bottle goes to the inventory");

        // The respawn point now takes priority over the world spawn, so (5, 40, 5) yields (5.5,
        // 40, 5.5) in the nether.
        player.setRespawnPosition(Level.NETHER, new BlockPos(5, 40, 5), 0, true, false);
        ItemStack bottle = potion.finishUsingItem(left, overworld, player);
        assertSame(nether, player.level());
        assertEquals(new Vec3(5.5, 40, 5.5), player.position());
        assertSame(Items.GLASS_BOTTLE, bottle.getItem(), "the last potion turns into the bottle");

        // A plain Player, even standing in a server level, gets the same stack back with its count
        // unchanged.
        Player clientSide = new Player(nether, UUID.randomUUID(), "c");
        ItemStack one = new ItemStack(potion);
        assertSame(one, potion.finishUsingItem(one, nether, clientSide));
        assertEquals(1, one.getCount(), "nothing happens off the server");
    }
}
