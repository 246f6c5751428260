/*
 * Tests the renderer-free rules of the loot beam: beam height by rarity and age, colour blending,
 * the look-at test for the name tag, and how a mob's drop is marked on a dedicated server. The
 * look-at cases use a player at z = -5 and an item at the origin, and vary the capsule height, the
 * item's offset, the player's yaw and the item's visibility.
 */
package org.pribevo.pr.Content.Client.lootbeam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;
import org.pribevo.pr.C6C;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;

/** The loot beam's rules that need no renderer: its height, colour blend, the look-at capsule for the name tag, and the mark on a mob's rare drops. */
class BeamMathsTest {
    @Test
    void beamHeightByRarityGrowsOverEightTicks() {
        // h = 1.5 (0.75 + 0.2 r + (r >= 3 ? 0.12 (r - 2)^2 : 0)), scaled by clamp((age - start) / 8, 0, 1)
        assertEquals(1.125f, BeamRenderer.calcBeamHeight(0, 40, 20), 1e-5);
        assertEquals(1.725f, BeamRenderer.calcBeamHeight(2, 40, 20), 1e-5, "no square term below rarity 3");
        // Rarity 3 adds 0.12 * 1² to 0.75 + 0.6, giving 1.5 * 1.47 = 2.205.
        assertEquals(2.205f, BeamRenderer.calcBeamHeight(3, 40, 20), 1e-5);
        // Rarity 5: 1.5 * (0.75 + 1.0 + 0.12 * 9) = 1.5 * 2.83 = 4.245, and age 43 is 8 ticks
        // after start 35.
        assertEquals(4.245f, BeamRenderer.calcBeamHeight(5, 43, 35), 1e-5, "full height 8 ticks after start");
        assertEquals(4.245f / 2, BeamRenderer.calcBeamHeight(5, 39, 35), 1e-5, "half grown 4 ticks after start");
        // An age before the start clamps the growth factor to 0.
        assertEquals(0f, BeamRenderer.calcBeamHeight(5, 30, 35), 1e-6);
        // Linear interpolation: 0.2 + (1.0 - 0.2) * 0.3 = 0.44.
        assertEquals(0.44f, BeamRenderer.mixColor(0.2f, 1.0f, 0.3f), 1e-6);
    }

    @Test
    void lookingAtTheBeamCapsule() {
        ClientLevel level = new ClientLevel(null, Level.OVERWORLD, null);
        LocalPlayer player = new LocalPlayer(null, level, null, UUID.randomUUID(), "me");
        player.setPos(0, 0, -5); // eye at y 1.62, looking along +z at yaw 0
        ItemEntity item = new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY);

        assertTrue(NameTagRenderer.isLookingAt(player, item, 3f, 0.1f), "the ray meets the side");
        // A capsule top level with the 1.62 eye height still counts as hit.
        assertTrue(NameTagRenderer.isLookingAt(player, item, 1.62f, 0.1f), "the ray meets the top cap");
        // The eye-level ray passes above a capsule 1.4 high.
        assertFalse(NameTagRenderer.isLookingAt(player, item, 1.4f, 0.1f), "passes over the top");
        item.setPos(0.5, 0, 0);
        // Half a block sideways is well outside the 0.1 width, so the ray misses.
        assertFalse(NameTagRenderer.isLookingAt(player, item, 3f, 0.1f), "passes beside it");
        item.setPos(0, 0, 0);
        player.setYRot(180);
        // At yaw 180 the player faces -z, away from the item.
        assertFalse(NameTagRenderer.isLookingAt(player, item, 3f, 0.1f), "behind the eye");
        item.setInvisible(true);
        player.setYRot(0);
        // The yaw is restored so that only the invisible flag differs from the first hit.
        assertFalse(NameTagRenderer.isLookingAt(player, item, 3f, 0.1f), "invisible items");
    }

    @Test
    void aDedicatedServerMarksAMobsRareDrop() {
        // The dist is set before loading so that client-only subscribers are skipped and the
        // server-side handlers run alone.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER; // so the client's subscribers are not registered
        ModLoader.load(C6C.class);
        ServerLevel level = new MinecraftServer().overworld();
        ItemStack elytra = new ItemStack(Items.ELYTRA);
        // A LEGENDARY gear rarity makes this a rare drop.
        elytra.set(ModAttachments.GEAR_RARITY.get(), GearRarity.LEGENDARY);
        ItemEntity drop = new ItemEntity(level, 0.5, 64, 0.5, elytra);
        // The drop event is posted on the game bus with an anonymous mob as the source and the
        // single drop in its list.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(new Mob(null, level) {
        }, null, List.of(drop), true));
        assertTrue(drop.getData(ModAttachments.IS_MOB_DROP.get()), "the synced mark the client's flash and zing read");
    }
}
