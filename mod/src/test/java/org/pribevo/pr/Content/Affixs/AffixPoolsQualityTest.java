/*
 * Checks how AffixPools.setQuality turns a quality value into the mod's gear rarity component and
 * the vanilla rarity on a stack. The paired arrays sample the band edges: each lower edge is
 * inclusive, as 0.1, 0.25, 0.5, 0.85 and 1.0 each move up a band, while 0.849 stays EPIC. Values
 * above 1.0 stay MYTHIC, and vanilla rarity stops at EPIC for both LEGENDARY and MYTHIC.
 */
package org.pribevo.pr.Content.Affixs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;

/**
 * The loot job rolls a quality and hands it to AffixPools; the quality's band decides the gear
 * rarity stored on the stack, and the vanilla rarity stops at EPIC.
 */
class AffixPoolsQualityTest {
    @Test
    void qualityBandsPickGearRarityAndCapVanillaRarity() {
        IEventBus modBus = BusBuilder.builder().build();
        ModAttachments.DATA_COMPONENT_TYPES.register(modBus);
        // The data component types must be registered before setQuality stores components on a
        // stack.
        modBus.post(new RegisterEvent(Registries.DATA_COMPONENT_TYPE, GameRegistries.get(Registries.DATA_COMPONENT_TYPE)));

        float[] qualities = {0.05f, 0.1f, 0.15f, 0.25f, 0.5f, 0.849f, 0.85f, 0.99f, 1.0f, 1.2f};
        GearRarity[] gear = {GearRarity.COMMON, GearRarity.UNCOMMON, GearRarity.UNCOMMON, GearRarity.RARE, GearRarity.EPIC,
                GearRarity.EPIC, GearRarity.LEGENDARY, GearRarity.LEGENDARY, GearRarity.MYTHIC, GearRarity.MYTHIC};
        Rarity[] vanilla = {Rarity.COMMON, Rarity.UNCOMMON, Rarity.UNCOMMON, Rarity.RARE, Rarity.EPIC,
                Rarity.EPIC, Rarity.EPIC, Rarity.EPIC, Rarity.EPIC, Rarity.EPIC};
        for (int i = 0; i < qualities.length; i++) {
            // A fresh item and stack on every pass, so no component from an earlier quality can
            // carry over.
            ItemStack stack = new ItemStack(new Item(new Item.Properties()));
            AffixPools.setQuality(stack, qualities[i]);
            assertEquals(Optional.of(gear[i]), GearRarity.getRawRarity(stack), "quality " + qualities[i]);
            assertEquals(vanilla[i], stack.get(DataComponents.RARITY), "quality " + qualities[i]);
        }
    }
}
