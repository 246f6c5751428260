/*
 * Registers two creative tabs and fills them with the mod's blocks and items. REGISTER holds both
 * tab entries, and they reach the game only once register is given the mod event bus. addItems
 * handles the tab contents event: it compares the event's tab key with each tab's key and feeds
 * the listed stacks through accept, which drops empty stacks. CIMULINK is ordered by MAIN's key,
 * so MAIN must be declared first.
 */
package com.brabefen.synaxis.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SynaxisCreativeTabs {

    private static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "synaxis");

    /**
     * The builder lambda runs when the registry fills, not when this class loads. The icon is
     * passed as a method reference, so its stack is made on demand rather than here.
     * withTabsBefore places this tab after the spawn egg tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = REGISTER.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.synaxis.main"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(SynaxisBlocks.COMPACT_FLAP::asStack)
                    .build())
            ;

    /**
     * MAIN.getKey() is read while this field initializes, which works because MAIN is declared
     * above and its key is fixed by its name at register time; this places the tab after MAIN.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CIMULINK = REGISTER.register("cimulink", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.synaxis.cimulink"))
                    .withTabsBefore(MAIN.getKey())
                    .icon(SynaxisBlocks.CIMULINK_WEIGHTED_SUM::asStack)
                    .build()
    );


    private SynaxisCreativeTabs() {
    }

    /**
     * Called for every tab being built. The key comparison picks which list applies, and a tab
     * that matches neither key gets nothing. Stacks are added in the order of the accept calls,
     * which is the order they appear in the tab.
     */
    public static void addItems(BuildCreativeModeTabContentsEvent pEvent) {
        if ( pEvent.getTabKey().equals(MAIN.getKey())){
            accept(pEvent, SynaxisBlocks.ANCHOR.asStack());
            accept(pEvent, SynaxisBlocks.COMPACT_FLAP.asStack());
            accept(pEvent, SynaxisBlocks.JET.asStack());
            accept(pEvent, SynaxisBlocks.JET_RUDDER.asStack());
            accept(pEvent, SynaxisBlocks.PROPELLER.asStack());
            accept(pEvent, SynaxisBlocks.PROPELLER_BLADE.asStack());
            accept(pEvent, SynaxisBlocks.CONTROL_CHAIR.asStack());
            accept(pEvent, SynaxisBlocks.CAMERA.asStack());
            accept(pEvent, SynaxisBlocks.TWEAKERMINAL.asStack());
            accept(pEvent, SynaxisBlocks.DYNAMIC_REVOLUTE_MOTOR.asStack());
            accept(pEvent, SynaxisBlocks.DYNAMIC_JOINT_MOTOR.asStack());
            accept(pEvent, SynaxisBlocks.HYDRAULIC_LINEAR_ACTUATOR.asStack());
            accept(pEvent, SynaxisBlocks.KINETIC_RESISTOR.asStack());
            // The cable is registered as an item, not a block, so its stack is built directly from
            // the item entry.
            accept(pEvent, new ItemStack(SynaxisItems.CONTROLLER_WIRE_CABLE.get()));
            // Once MAIN has matched there is nothing more to add, so the CIMULINK check is
            // skipped.
            return;
        }
        if( pEvent.getTabKey().equals(CIMULINK.getKey())){
            accept(pEvent, SynaxisBlocks.CIMULINK_CONSTANT.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_INPUT_PORT.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_OUTPUT_PORT.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_WEIGHTED_SUM.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_FUNCTION_DISPATCH.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_REAL_COMPARATOR.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_FLEXIBLE_BOOLEAN.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_FLIP_FLOP.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_SHIFTER.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_MUX2.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_BUS.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_PLANT_PROXY.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_LUACUIT.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_IMU.asStack());
            accept(pEvent, SynaxisBlocks.CIRCUIT.asStack());
            accept(pEvent, SynaxisBlocks.CIRCUIT_DIAGRAM.asStack());
            accept(pEvent, SynaxisBlocks.CIMULINK_VECTOR_ADAPTER.asStack());
            accept(pEvent, new ItemStack(SynaxisItems.AWE_IN_WAND.get()));
        }
    }

    /**
     * Must be called with the mod event bus before registry events fire; until then neither tab is
     * registered and MAIN and CIMULINK cannot resolve.
     */
    public static void register(IEventBus pModEventBus) {
        REGISTER.register(pModEventBus);
    }

    /**
     * Skips empty stacks so nothing blank is offered to the tab. PARENT_TAB_ONLY shows the stack
     * in its own tab but keeps it out of the search tab.
     */
    private static void accept(final BuildCreativeModeTabContentsEvent pEvent, final ItemStack pItemStack) {
        if (!pItemStack.isEmpty())
            pEvent.accept(pItemStack, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
    }
}
