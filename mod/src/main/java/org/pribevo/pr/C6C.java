/*
 * Creates and registers the mod's content and event hooks at load time. Items and the creative tab
 * are declared as deferred entries in static fields, and the constructor attaches those registers
 * to the mod event bus. The constructor also adds attachment and data component registries,
 * game-bus listeners, configs, recipe types, loot functions, tags and sounds. Common setup then
 * adds the elytra as a Curios item, and id() builds every "c6c"-namespaced location used across
 * the mod.
 */
package org.pribevo.pr;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.pribevo.pr.Content.AdvancementReward.RewardRegistries;
import org.pribevo.pr.Content.Affixs.LootFunctions.LootFunctionRegistry;
import org.pribevo.pr.Content.Client.lootbeam.BeamRenderer;
import org.pribevo.pr.Content.Compact.Create.ContraptionFix.ContraptionInClientLevel;
import org.pribevo.pr.Content.Compact.Create.RecipeTypes;
import org.pribevo.pr.Content.Compact.DH.DHClientEvents;
import org.pribevo.pr.Content.Compact.DH.DHInit;
import org.pribevo.pr.Content.Compact.Sable.SableEvents;
import org.pribevo.pr.Content.Items.Curios.CuriosElytra;
import org.pribevo.pr.Content.Items.RecallPotionItem;
import org.pribevo.pr.Content.LowerArmorHurt;
import org.pribevo.pr.Content.ModAttachments;
import org.pribevo.pr.Content.Optimizations.SmoothChunkSave;
import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;

@Mod(C6C.MODID)
public class C6C {
    public static final String MODID = "c6c";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registers only collect entries here; nothing reaches the game registries until
     * register(modEventBus) is called on them in the constructor.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The recall potion leaves a glass bottle behind when used as a crafting ingredient and stacks
     * up to 16 per slot.
     */
    public static final DeferredItem<Item> RECALL_POTION = ITEMS.registerItem(
            "recall_potion", RecallPotionItem::new, new Item.Properties()
                    .craftRemainder(Items.GLASS_BOTTLE)
                    .stacksTo(16));

    /**
     * The tab is placed after the vanilla combat tab, and its only entry is the recall potion.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> C6C_TAB = CREATIVE_MODE_TABS.register(
            "c6c", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.c6c"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> RECALL_POTION.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        output.accept((ItemLike) RECALL_POTION.get());
                    }).build());

    /**
     * The mod loader passes the mod's own event bus and container here; registries and setup hooks
     * go on that bus, while gameplay listeners go on NeoForge.EVENT_BUS.
     */
    public C6C(IEventBus modEventBus, ModContainer modContainer) {
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        ModAttachments.DATA_COMPONENT_TYPES.register(modEventBus);
        modEventBus.addListener(RewardRegistries::registerDatapackRegistries);
        NeoForge.EVENT_BUS.register(ContraptionInClientLevel.class);
        NeoForge.EVENT_BUS.register(LowerArmorHurt.class);
        NeoForge.EVENT_BUS.register(SmoothChunkSave.class);
        NeoForge.EVENT_BUS.addListener(BeamRenderer::onMobDrops);
        // Optional integrations: the DH client events are added only when DHInit.isDHExist is
        // true, and the Sable events only when a mod file with id "sable" is in the loading list.
        if (DHInit.isDHExist) NeoForge.EVENT_BUS.register(DHClientEvents.class);
        if (LoadingModList.get().getModFileById("sable") != null) NeoForge.EVENT_BUS.register(SableEvents.class);
        RecipeTypes.register(modEventBus);
        LootFunctionRegistry.register(modEventBus);
        modEventBus.addListener(this::commonSetup);
        // Config.SPEC backs the COMMON config file and ClientConfig.SPEC backs the CLIENT file.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        ITEMS.register(modEventBus);
        // Calling this empty method loads C6CTags, so its static tag keys are created during
        // construction.
        C6CTags.register();
        C6CSounds.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
    }

    /**
     * Runs on the mod bus after registration; it makes the vanilla elytra usable as a Curios item,
     * with CuriosElytra supplying its behaviour.
     */
    public void commonSetup(final FMLCommonSetupEvent event) {
        CuriosApi.registerCurio(Items.ELYTRA, new CuriosElytra());
    }

    /**
     * Example: id("recall_potion") gives c6c:recall_potion.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
