/*
 * Tests two game-bus subscribers registered the way the loader registers @EventBusSubscriber
 * classes. One cuts server players' armor damage to 40 %, even after other listeners have changed
 * it. The other cancels incoming damage when the attacker is the deployer's fake player and the
 * target's entity type carries the INVULNERABLE_TO_DEPLOYER tag. Every test shares one server and
 * one overworld level.
 */
package org.pribevo.pr.Content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pribevo.pr.C6CTags;

/** The game-bus subscribers LowerArmorHurt and CombatEvents, registered as the loader registers @EventBusSubscriber classes. */
class CombatHandlersTest {
    /**
     * Static, so every test and helper shares the same server and level.
     */
    static final MinecraftServer server = new MinecraftServer();
    static final ServerLevel level = server.overworld();

    @BeforeAll
    static void subscribe() {
        // Registering the classes wires up their static listener methods on the global bus, and
        // they stay registered for every test.
        NeoForge.EVENT_BUS.register(LowerArmorHurt.class);
        NeoForge.EVENT_BUS.register(CombatEvents.class);
    }

    /**
     * Armor damage is set per slot: an elytra in the head and chest slots with the given amounts.
     * post hands back the same event, so the result can be read from it.
     */
    static ArmorHurtEvent armorHurt(LivingEntity wearer, float head, float chest) {
        Map<EquipmentSlot, ArmorHurtEvent.ArmorEntry> map = new EnumMap<>(EquipmentSlot.class);
        map.put(EquipmentSlot.HEAD, new ArmorHurtEvent.ArmorEntry(new ItemStack(Items.ELYTRA), head));
        map.put(EquipmentSlot.CHEST, new ArmorHurtEvent.ArmorEntry(new ItemStack(Items.ELYTRA), chest));
        return NeoForge.EVENT_BUS.post(new ArmorHurtEvent(map, wearer));
    }

    @Test
    void serverPlayersArmorTakesFortyPercentAfterOtherListeners() {
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "p");
        ArmorHurtEvent hurt = armorHurt(player, 5, 0);
        // 5 * 0.4 = 2.
        assertEquals(2.0f, hurt.getNewDamage(EquipmentSlot.HEAD), 1e-6);
        assertEquals(0.0f, hurt.getNewDamage(EquipmentSlot.CHEST), "no damage stays none");

        // A plain Player is not a ServerPlayer, so its damage stays 5.
        assertEquals(5.0f, armorHurt(new Player(level, UUID.randomUUID(), "client"), 5, 0).getNewDamage(EquipmentSlot.HEAD),
                "only server players");

        ServerPlayer boosted = new ServerPlayer(server, level, UUID.randomUUID(), "b");
        // The listener checks the entity's identity, so although it stays on the global bus it
        // affects only the boosted player.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ArmorHurtEvent.class, e -> {
            if (e.getEntity() == boosted) e.setNewDamage(EquipmentSlot.HEAD, 10);
        });
        // The NORMAL listener raises the damage to 10 first, then the cut applies: 10 * 0.4 = 4.
        assertEquals(4.0f, armorHurt(boosted, 5, 0).getNewDamage(EquipmentSlot.HEAD), 1e-6, "LOWEST: cuts what others set");
    }

    @Test
    void deployerFakePlayerCannotHurtTaggedEntityTypes() {
        EntityType<LivingEntity> guarded = new EntityType<>(null, MobCategory.MISC, 1, 1, "guarded");
        // Only the guarded type carries the tag; the plain type has no tags bound.
        guarded.bindTags(List.of(C6CTags.INVULNERABLE_TO_DEPLOYER));
        EntityType<LivingEntity> plain = new EntityType<>(null, MobCategory.MISC, 1, 1, "plain");
        FakePlayer deployer = new FakePlayer(server, level, DeployerFakePlayer.fallbackID, "[Deployer]");
        // This fake player differs from the deployer in both its UUID and its name.
        FakePlayer otherFake = new FakePlayer(server, level, UUID.randomUUID(), "[Miner]");

        assertTrue(hurt(guarded, deployer));
        assertFalse(hurt(plain, deployer), "untagged targets still take deployer damage");
        assertFalse(hurt(guarded, otherFake), "other fake players still hit");
        // A real server player is never blocked, even against a guarded target.
        assertFalse(hurt(guarded, new ServerPlayer(server, level, UUID.randomUUID(), "p")));
    }

    static boolean hurt(EntityType<LivingEntity> type, Player attacker) {
        LivingEntity target = new LivingEntity(type, level) {};
        // A canceled event means the damage was prevented, so true means the target was protected.
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, new DamageSource(attacker), 4)).isCanceled();
    }
}
