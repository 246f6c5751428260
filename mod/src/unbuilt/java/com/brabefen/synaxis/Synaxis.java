/*
 * The mod's common entry point. Its constructor wires the shared registrate to the mod event bus,
 * adds generated English language entries, registers content, networking and subsystems, and
 * defers compatibility hooks to common setup. The registrate is created lazily on the first
 * getRegistrate call, which is the constructor's first statement, and every later caller gets that
 * same instance. id builds resource locations under this mod's namespace.
 */
package com.brabefen.synaxis;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateLangProvider;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.brabefen.synaxis.compat.create.SynaxisCreateCompat;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisSableBlueprintCompat;
import com.brabefen.synaxis.content.items.SynaxisItemTooltipSupport;
import com.brabefen.synaxis.datagen.SynaxisDataGenerators;
import com.brabefen.synaxis.datagen.SynaxisLangData;
import com.brabefen.synaxis.foundation.besiege.luajoint.LuaJointCommands;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;
import com.brabefen.synaxis.registry.SynaxisBlocks;
import com.brabefen.synaxis.registry.SynaxisCreativeTabs;
import com.brabefen.synaxis.registry.SynaxisEntities;
import com.brabefen.synaxis.registry.SynaxisItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(Synaxis.MOD_ID)
public final class Synaxis {
    public static final String MOD_ID = "synaxis";
    public static final String MOD_NAME = "Synaxis";
    public static final Logger LOGGER = LogUtils.getLogger();



    public Synaxis(IEventBus modEventBus, ModContainer modContainer) {
        // This callback runs only when the language provider runs during data generation, so the
        // getAll call inside it sees items registered further down this constructor.
        getRegistrate().addDataGenerator(ProviderType.LANG, dataProvider -> {
            RegistrateLangProvider provider = (RegistrateLangProvider) dataProvider;
            provider.add("itemGroup.synaxis.main", MOD_NAME);
            provider.add("key.categories.synaxis", MOD_NAME);
            provider.add("key.synaxis.control_chair.toggle_input", "Toggle Control Chair Input");
            provider.add("key.synaxis.control_chair.toggle_view_lock", "Toggle Control Chair View Lock");
            provider.add("key.synaxis.control_chair.reset_view", "Reset Control Chair View");
            provider.add("key.synaxis.control_chair.open_bindings", "Open Control Chair Bindings");
            provider.add("key.synaxis.camera.link_last", "Link Last Camera");
            provider.add("message.synaxis.camera.no_previous", "No previous camera.");
            // Each registered item gets a tooltip placeholder keyed by its description id; the
            // cast expects every entry under Registries.ITEM to yield an Item.
            getRegistrate().getAll(Registries.ITEM).forEach(entry -> SynaxisItemTooltipSupport.addLangPlaceholder(provider, ((Item) entry.get()).getDescriptionId()));
        });
        // Hooking the registrate to the mod bus lets its deferred registrations fire on the
        // registry events.
        getRegistrate().registerEventListeners(modEventBus);
        modEventBus.addListener(SynaxisDataGenerators::gatherData);
        modEventBus.addListener(Synaxis::commonSetup);
        SynaxisCreativeTabs.register(modEventBus);
        modEventBus.addListener(SynaxisCreativeTabs::addItems);
        // This is set before the content register calls because the registrate applies the current
        // creative tab to entries declared after it, so those entries land in MAIN.
        getRegistrate().setCreativeTab(SynaxisCreativeTabs.MAIN);
        SynaxisItems.register();
        SynaxisBlocks.register();
        SynaxisBlockEntities.register();
        SynaxisEntities.register();
        // This second language generator is added after the content registrations, alongside the
        // item and key entries above.
        getRegistrate().addDataGenerator(ProviderType.LANG, SynaxisLangData::addManualEnUsFallbacks);
        SynaxisPackets.register(modEventBus);
        SynaxisPhysics.register();
        CimulinkWorldRuntimes.register();
        LuaJointCommands.register();

        LOGGER.info("{} initialized", MOD_NAME);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the compatibility registration on the main thread after parallel setup,
        // not on the setup worker thread.
        event.enqueueWork(() -> {
            SynaxisSableBlueprintCompat.register();
            SynaxisCreateCompat.register();
        });
    }

    /**
     * For example, id("control_chair") yields synaxis:control_chair.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static final NonNullSupplier<CreateRegistrate> REGISTRATE =
            NonNullSupplier.lazy(() -> CreateRegistrate.create(MOD_ID));
    public static CreateRegistrate getRegistrate() { return REGISTRATE.get(); }
}
