/*
 * Drives the registered c6c:random_affixes loot function end to end. Its parameters are encoded as
 * NBT and parsed by the registered type's codec, and the function is applied to a stack in a loot
 * context. That context has a fixed random source and an attribute registry holding only the ids
 * the caller gives. The tests trace the rolled quality through the modifier amounts, the number of
 * secondaries and the rarity. They also cover the cases where nothing is applied, where the
 * secondary count is capped, and where attributes absent from the lookup are skipped.
 */
package org.pribevo.pr.Content.Affixs.LootFunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pribevo.pr.Content.Affixs.AffixPools;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;

/**
 * A loot table names c6c:random_affixes; the registered type's codec reads the function, which rolls
 * a quality and hands it to AffixPools.applyRandomAffixes.
 */
class RandomAffixFunctionTest {
    /** nextFloat is always 0.2 and nextInt(bound) always bound - 1: the last primary, the last secondary, max secondaries. */
    static final class TopRandom implements RandomSource {
        /**
         * With nextFloat fixed at 0.2, a quality range of 0.4..0.9 rolls 0.5, and the amount
         * factor 0.3 + 0.7 * 0.2 comes to 0.44.
         */
        @Override public float nextFloat() { return 0.2f; }
        /**
         * Returning bound - 1 always picks the highest index, so counts land on their maximum and
         * choices land on the last entry of a pool.
         */
        @Override public int nextInt(int bound) { return bound - 1; }
        @Override public void setSeed(long seed) {}
        @Override public int nextInt() { return 0; }
        @Override public long nextLong() { return 0; }
        @Override public boolean nextBoolean() { return false; }
        @Override public double nextDouble() { return 0.2; }
        @Override public double nextGaussian() { return 0; }
    }

    @BeforeAll
    static void registerAsTheModDoes() {
        IEventBus modBus = BusBuilder.builder().build();
        ModAttachments.DATA_COMPONENT_TYPES.register(modBus);
        LootFunctionRegistry.register(modBus);
        modBus.post(new RegisterEvent(Registries.DATA_COMPONENT_TYPE, GameRegistries.get(Registries.DATA_COMPONENT_TYPE)));
        modBus.post(new RegisterEvent(Registries.LOOT_FUNCTION_TYPE, GameRegistries.get(Registries.LOOT_FUNCTION_TYPE)));
    }

    /**
     * Builds the function's parameters as an NBT compound, so the same codec the registry uses
     * reads them.
     */
    static ItemStack roll(float minQ, float maxQ, int minSec, int maxSec, String... attributeIds) {
        CompoundTag json = new CompoundTag();
        json.putFloat("min_quality", minQ);
        json.putFloat("max_quality", maxQ);
        json.putInt("min_secondaries", minSec);
        json.putInt("max_secondaries", maxSec);
        LootItemFunctionType<?> type = GameRegistries.get(Registries.LOOT_FUNCTION_TYPE).get(ResourceLocation.parse("c6c:random_affixes"));
        // codec() returns the type's map codec, and its codec() adapts it so it can parse a
        // standalone compound tag.
        LootItemFunction function = type.codec().codec().parse(NbtOps.INSTANCE, json).result().orElseThrow();

        // A fresh registry holding only the given ids, so any attribute not named here is absent
        // from the lookup.
        Registry<Attribute> attributes = new MappedRegistry<>(Registries.ATTRIBUTE);
        // Each attribute is an anonymous subclass that uses its id as the description key and has
        // a default of 0.
        for (String id : attributeIds) Registry.register(attributes, ResourceLocation.parse(id), new Attribute(id, 0) {});
        // The loot params carry no level; the function gets its randomness and its attribute
        // lookup only from this context.
        LootContext ctx = new LootContext(new LootParams.Builder(null).create(), new TopRandom(),
                HolderLookup.Provider.create(Stream.of(attributes.asLookup())));
        ItemStack stack = new ItemStack(new Item(new Item.Properties()));
        // Pre-sets an empty modifier list with the tooltip flag false, so a stack the function
        // leaves alone can be told apart by that flag.
        stack.set(ModAttachments.AFFIX_MODIFIERS, new ItemAttributeModifiers(List.of(), false));
        return function.apply(stack, ctx);
    }

    @Test
    void rollsOnePrimaryAndMaxSecondariesWithScaledRoundedAmounts() {
        // quality = 0.4 + (0.9 - 0.4) * 0.2 = 0.5: EPIC. amount = max * (q + 0.03) * (0.3 + 0.7 * 0.2), 5 decimals.
        ItemStack stack = roll(0.4f, 0.9f, 1, 3, "minecraft:player.mining_efficiency", "irons_spellbooks:eldritch_spell_power");
        List<ItemAttributeModifiers.Entry> entries = stack.get(ModAttachments.AFFIX_MODIFIERS).modifiers();
        // TopRandom pushes the secondary count to max_secondaries, which is 3, so with the primary
        // there are 4 entries.
        assertEquals(4, entries.size(), "one primary then max_secondaries (inclusive) secondaries");

        ItemAttributeModifiers.Entry primary = entries.get(0);
        assertEquals("minecraft:player.mining_efficiency", primary.attribute().unwrapKey().orElseThrow().location().toString());
        assertEquals(Operation.ADD_VALUE, primary.modifier().operation());
        // 0.5 + 0.03 = 0.53 and 5 * 0.53 * 0.44 = 1.166; the rounding to 5 decimals is what allows
        // an exact comparison despite float error in the quality.
        assertEquals(1.166, primary.modifier().amount(), 0.0, "5 * 0.53 * 0.44 rounded to 5 decimals");
        for (ItemAttributeModifiers.Entry secondary : entries.subList(1, 4)) {
            assertEquals("irons_spellbooks:eldritch_spell_power", secondary.attribute().unwrapKey().orElseThrow().location().toString());
            assertEquals(Operation.ADD_MULTIPLIED_TOTAL, secondary.modifier().operation());
            // 0.53 * 0.44 = 0.2332, which is the same factors with a maximum of 1.
            assertEquals(0.2332, secondary.modifier().amount(), 0.0);
        }
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (ItemAttributeModifiers.Entry e : entries) {
            assertEquals("c6c", e.modifier().id().getNamespace());
            assertEquals(EquipmentSlotGroup.ARMOR, e.slot());
            ids.add(e.modifier().id());
        }
        // All four ids are distinct, even among the three identical secondaries.
        assertEquals(4, ids.size(), "repeated secondaries get their own ids, so they stack");
        assertEquals(Optional.of(GearRarity.EPIC), GearRarity.getRawRarity(stack));
        assertEquals(Rarity.EPIC, stack.get(DataComponents.RARITY));
    }

    @Test
    void lowQualityUntouchedSecondariesCappedUnknownAttributesSkipped() {
        ItemStack low = roll(0.01f, 0.01f, 1, 3, "minecraft:player.mining_efficiency", "irons_spellbooks:eldritch_spell_power");
        // The untouched flag shows the function left the pre-set component as it was.
        assertFalse(low.get(ModAttachments.AFFIX_MODIFIERS).showInTooltip(), "quality 0.01 leaves the old component");
        assertTrue(GearRarity.getRawRarity(low).isEmpty());

        ItemStack many = roll(0.5f, 0.5f, 20, 20, "minecraft:player.mining_efficiency", "irons_spellbooks:eldritch_spell_power");
        // Asking for 20 secondaries yields only as many as the SECONDARY pool holds, plus the
        // primary.
        assertEquals(1 + AffixPools.SECONDARY.size(), many.get(ModAttachments.AFFIX_MODIFIERS).modifiers().size(),
                "no more secondaries than the pool holds (16)");

        ItemStack onlyPrimary = roll(0.5f, 0.5f, 3, 3, "minecraft:player.mining_efficiency");
        // Only the primary's attribute is registered, so every secondary is dropped and just the
        // primary remains.
        assertEquals(1, onlyPrimary.get(ModAttachments.AFFIX_MODIFIERS).modifiers().size(), "secondaries of absent mods are skipped");
    }
}
