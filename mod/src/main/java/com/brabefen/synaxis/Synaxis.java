/*
 * Entry point for the common side of the mod, built by the mod loader with the mod event bus and
 * container. The constructor registers the server config and language data, then the creative tab,
 * content registries, packets, physics, lifecycle hooks and commands, and finally sets up a
 * common-setup listener that installs the compat layers. One shared CreateRegistrate instance
 * carries the content registration, the language data generators and the default creative tab.
 */
package com.brabefen.synaxis;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.brabefen.synaxis.compat.create.SynaxisCreateCompat;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisSableBlueprintCompat;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.brabefen.synaxis.compat.simulated.SynaxisSimulatedCompat;
import com.brabefen.synaxis.content.items.SynaxisItemTooltipSupport;
import com.brabefen.synaxis.datagen.SynaxisDataGenerators;
import com.brabefen.synaxis.datagen.SynaxisLangData;
import com.brabefen.synaxis.foundation.besiege.luajoint.LuaJointCommands;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkBodyLifecycleHooks;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGraphCommands;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.config.SynaxisServerConfig;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireLifecycleHooks;
import com.brabefen.synaxis.foundation.gizmo.server.EngageGizmoServerSessions;
import com.brabefen.synaxis.foundation.input.ControlChairServerEvents;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.sable.SableConstraintDiagnosticsCommands;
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
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(Synaxis.MOD_ID)
public final class Synaxis {
    public static final String MOD_ID = "synaxis";
    public static final String MOD_NAME = "Synaxis";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Lazily built on the first getRegistrate call, so every caller after that gets the same
     * registrate bound to the synaxis namespace.
     */
    private static final NonNullSupplier<CreateRegistrate> REGISTRATE =
            NonNullSupplier.lazy(() -> CreateRegistrate.create(MOD_ID));

    /**
     * The loader calls this once with the mod event bus. Every listener and registry it sets up
     * must be attached here, before that bus begins firing registration events.
     */
    public Synaxis(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, SynaxisServerConfig.SPEC);
        // The lambda runs only when the language provider is generated, not now. So the
        // getAll(Registries.ITEM) call inside it also sees the items that SynaxisItems.register()
        // adds further down this constructor.
        getRegistrate().addDataGenerator(ProviderType.LANG, provider -> {
            provider.add("itemGroup." + MOD_ID + ".main", MOD_NAME);
            provider.add("key.categories." + MOD_ID, MOD_NAME);
            provider.add("key.synaxis.control_chair.toggle_input", "Toggle Control Chair Input");
            provider.add("key.synaxis.control_chair.toggle_view_lock", "Toggle Control Chair View Lock");
            provider.add("key.synaxis.control_chair.reset_view", "Reset Control Chair View");
            provider.add("key.synaxis.control_chair.open_bindings", "Open Control Chair Bindings");
            provider.add("key.synaxis.camera.link_last", "Link Last Camera");
            provider.add("message.synaxis.camera.no_previous", "No previous camera.");
            // Gives every item entry in this registrate a tooltip placeholder under its
            // description id. The cast works because these entries come from the item registry.
            getRegistrate().getAll(Registries.ITEM)
                    .forEach(entry -> SynaxisItemTooltipSupport.addLangPlaceholder(provider, ((Item) entry.get()).getDescriptionId()));
        });
        // Hooks the registrate's own registration and data-gen handlers into the mod bus, so the
        // entries it holds get registered when the loader fires its registry events.
        getRegistrate().registerEventListeners(modEventBus);
        modEventBus.addListener(SynaxisDataGenerators::gatherData);
        modEventBus.addListener(Synaxis::commonSetup);

        // The tab is registered and its item listener is added before setCreativeTab. The
        // registrate then uses MAIN as the default tab for the item and block registrations that
        // follow.
        SynaxisCreativeTabs.register(modEventBus);
        modEventBus.addListener(SynaxisCreativeTabs::addItems);
        getRegistrate().setCreativeTab(SynaxisCreativeTabs.MAIN);

        SynaxisItems.register();
        SynaxisBlocks.register();
        SynaxisBlockEntities.register();
        SynaxisEntities.register();
        // A second language provider hook. It runs alongside the generated entries above and adds
        // the hand-written en_us fallbacks from SynaxisLangData.
        getRegistrate().addDataGenerator(ProviderType.LANG, SynaxisLangData::addManualEnUsFallbacks);
        SynaxisPackets.register(modEventBus);
        SynaxisPhysics.register();
        ControllerWireLifecycleHooks.register();
        ControlChairServerEvents.register();
        EngageGizmoServerSessions.register();
        WeldConstraintService.register();
        CimulinkWorldRuntimes.register();
        CimulinkBodyLifecycleHooks.register();
        CimulinkGraphCommands.register();
        LuaJointCommands.register();
        SableConstraintDiagnosticsCommands.register();

        LOGGER.info("{} initialized", MOD_NAME);
    }

    /**
     * Common setup can run in parallel with other mods. enqueueWork moves the three compat
     * registrations onto the main thread, where they run one after another in the order shown.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            SynaxisSableBlueprintCompat.register();
            SynaxisCreateCompat.register();
            SynaxisSimulatedCompat.register();
        });
    }

    /**
     * Builds an identifier in this mod's namespace, so id("foo") gives synaxis:foo.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public static CreateRegistrate getRegistrate() {
        return REGISTRATE.get();
    }
}
