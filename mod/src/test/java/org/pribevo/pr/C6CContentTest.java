/*
 * Registers the c6c items, sounds and creative tab on a standalone event bus. It then posts one
 * RegisterEvent per registry, the way the loader would, and checks what each entry holds once it
 * is in the built-in registries.
 */
package org.pribevo.pr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** The mod's registers (items, sounds, creative tab) on a real mod bus: what each c6c entry holds once registered. */
class C6CContentTest {
    @Test
    void potionSoundAndTabAsRegistered() {
        IEventBus modBus = BusBuilder.builder().build();
        // The deferred registers are attached first, because they fill the registries only when a
        // RegisterEvent for their registry is posted below.
        C6C.ITEMS.register(modBus);
        C6CSounds.register(modBus);
        C6C.CREATIVE_MODE_TABS.register(modBus);
        modBus.post(new RegisterEvent(Registries.ITEM, GameRegistries.get(Registries.ITEM)));
        modBus.post(new RegisterEvent(Registries.SOUND_EVENT, GameRegistries.get(Registries.SOUND_EVENT)));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, GameRegistries.get(Registries.CREATIVE_MODE_TAB)));

        // The potion stacks to 16 and leaves a glass bottle behind when used in crafting.
        Item potion = BuiltInRegistries.ITEM.get(C6C.id("recall_potion"));
        assertEquals(16, potion.getDefaultMaxStackSize());
        assertSame(Items.GLASS_BOTTLE, potion.getCraftingRemainingItem());

        assertSame(C6CSounds.ZING.get(), BuiltInRegistries.SOUND_EVENT.get(C6C.id("zing")));
        // The sound event's location is the same id it is registered under.
        assertEquals(C6C.id("zing"), C6CSounds.ZING.get().getLocation());

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(C6C.id("c6c"));
        assertEquals(Component.translatable("itemGroup.c6c"), tab.getDisplayName());
        // tabsBefore lists the tabs this one must follow, so the tab sorts after Combat.
        assertEquals(List.of(CreativeModeTabs.COMBAT.location()), tab.tabsBefore(), "placed after Combat");
        assertSame(potion, tab.getIconItem().getItem());
        // The display items stay empty until buildContents has run with display parameters.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(List.of(potion), tab.getDisplayItems().stream().map(ItemStack::getItem).toList(), "the potion is the only entry");
    }
}
