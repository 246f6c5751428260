/*
 * Boots a game before each test and checks c6c's features in it. roll decodes the
 * c6c:random_affixes loot function from an NBT compound through its registered codec and applies
 * it to an elytra with a seeded random, so seed 0 gives the same gear to the rarity, name tag and
 * lang checks. Other tests send commands and ticks to the game, post render events on NeoForge's
 * bus, or set Sable's static flag around a spawn.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pribevo.pr.C6C;
import org.pribevo.pr.C6CSounds;
import org.pribevo.pr.Content.Client.lootbeam.NameTagRenderer;
import org.pribevo.pr.Content.Compact.Sable.SableEvents;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;

/** c6c's rolled gear, its loot name tag, the Sable drop suppression, its lang and sound, and the recall potion's drink, through the started game. */
class C6CGameTest {
    Start.Game game;

    @BeforeEach
    void boot() {
        game = Start.boot();
    }

    /** An elytra through c6c:random_affixes (quality 0.5: epic, no secondaries), as a loot table in this level runs it. */
    ItemStack roll(long seed) {
        // The settings go in an NBT compound because the codec below parses with NbtOps; equal
        // bounds pin quality at 0.5 and secondaries at 0, so only the seed varies a roll.
        CompoundTag json = new CompoundTag();
        json.putFloat("min_quality", 0.5f);
        json.putFloat("max_quality", 0.5f);
        json.putInt("min_secondaries", 0);
        json.putInt("max_secondaries", 0);
        // The registered function type's codec decodes the compound, and orElseThrow fails the
        // test when it does not decode.
        LootItemFunction function = game.level.registryAccess().registryOrThrow(Registries.LOOT_FUNCTION_TYPE)
                .get(ResourceLocation.parse("c6c:random_affixes")).codec().codec().parse(NbtOps.INSTANCE, json).result().orElseThrow();
        // The LootParams carry no parameters; a RandomSource seeded from the argument makes each
        // seed roll the same result on every run.
        LootContext context = new LootContext(new LootParams.Builder(game.level).create(), RandomSource.create(seed), game.level.registryAccess());
        return function.apply(new ItemStack(Items.ELYTRA), context);
    }

    @Test
    void rolledGearCarriesItsVanillaAttributeModifiers() {
        Set<String> rolled = new TreeSet<>();
        // Thirty seeds collect the attributes that rolls at this quality produce; the TreeSet
        // drops repeats, and equality with Set.of compares only contents.
        for (long seed = 0; seed < 30; seed++) {
            for (ItemAttributeModifiers.Entry entry : roll(seed).get(ModAttachments.AFFIX_MODIFIERS).modifiers()) {
                rolled.add(entry.attribute().unwrapKey().orElseThrow().location().toString());
            }
        }
        // The primaries of irons_spellbooks, which is not loaded, stay unresolved and are skipped.
        assertEquals(Set.of("minecraft:generic.attack_damage", "minecraft:generic.max_health", "minecraft:player.mining_efficiency"), rolled);
    }

    @Test
    void nameTagDrawsForARareDropThePlayerLooksAt() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.setPos(0, 64, -5); // the eye, 1.62 up, looks along +z into the grown beam
        ItemStack stack = roll(0);
        ItemEntity drop = new ItemEntity(mc.level, 0, 64, 0, stack);
        // Forty ticks age the drop before its name tag is drawn.
        for (int i = 0; i < 40; i++) {
            drop.tick();
        }
        // Posting the event as a render frame would lets NameTagRenderer's listener run; the check
        // then compares its hover name with the item's own name, not the stack's hover name.
        NeoForge.EVENT_BUS.post(new RenderNameTagEvent(drop, stack.getHoverName(), new PoseStack(), MultiBufferSource.immediate(), 0xF000F0, 0f));
        assertEquals(stack.getItem().getName(stack).getString(), NameTagRenderer.getHoverName(stack).getString());
    }

    @Test
    void drinkingARecallPotionTakesItsUseTimeThenLeavesThePlayerAtSpawnWithABottle() {
        game.player.setPos(40, 70, -12);
        game.run("hold c6c:recall_potion");
        // The click's reply names each side's result, and both must be CONSUME.
        assertEquals("Clicked air: client CONSUME, server CONSUME\n", game.run("click air"));
        // Ten ticks in, the position is unchanged; thirty more make forty in all, after which the
        // player must stand at spawn.
        game.run("tick 10");
        assertEquals(new Vec3(40, 70, -12), game.player.position(), "still drinking");
        game.run("tick 30");
        // atBottomCenterOf adds 0.5 to x and z, so a spawn at (0, 64, 0) would give (0.5, 64,
        // 0.5).
        assertEquals(Vec3.atBottomCenterOf(game.level.getSharedSpawnPos()), game.player.position());
        assertEquals(game.player.position(), Minecraft.getInstance().player.position());
        assertSame(Items.GLASS_BOTTLE, game.player.getMainHandItem().getItem());
    }

    @Test
    void c6cTextsReadFromItsLangAndZingNamesItsSound() {
        // roll(0) yields epic at quality 0.5, and the rarity's translation key must resolve
        // through the shipped lang.
        assertEquals("Epic", Component.translatable(GearRarity.getRarity(roll(0)).orElseThrow().getTranslationKey()).getString());
        assertEquals("C6C", C6C.C6C_TAB.get().getDisplayName().getString());
        assertEquals("Recall Potion", C6C.C6C_TAB.get().getIconItem().getHoverName().getString());
        ClassLoader loader = getClass().getClassLoader();
        // sounds.json is read from the test classpath; a missing file gives a null stream, and the
        // reader's constructor throws.
        JsonObject sounds = JsonParser.parseReader(new InputStreamReader(loader.getResourceAsStream("assets/c6c/sounds.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // The entry is keyed by the path of ZING's id, and its first sound must name c6c:zing.
        assertEquals("c6c:zing", sounds.getAsJsonObject(C6CSounds.ZING.getId().getPath()).getAsJsonArray("sounds").get(0).getAsString());
        assertNotNull(loader.getResource("assets/c6c/sounds/zing.ogg"));
    }

    @Test
    void dropsStayOutOfTheLevelWhileSableMovesBlocks() {
        ItemEntity drop = new ItemEntity(game.level, 0, 64, 0, new ItemStack(Items.GLASS_BOTTLE));
        SableEvents.prevent_item_entity = true; // as the assembly mixin sets it while blocks move
        // The flag is static, so finally clears it even when the assertion fails, and later adds
        // in this game are unaffected.
        try {
            assertFalse(game.level.addFreshEntity(drop));
        } finally {
            SableEvents.prevent_item_entity = false;
        }
        assertNull(game.level.getEntity(drop.getUUID()));
        assertTrue(game.level.addFreshEntity(drop), "joins once the flag is cleared");
    }
}
