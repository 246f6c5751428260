/*
 * Declares the mod's deferred registries and the types placed in them: a boolean entity attachment
 * and two item data components. Nothing exists until the registries are attached to the mod event
 * bus; the holders resolve only after registration.
 */
package org.pribevo.pr.Content;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModAttachments {

    /**
     * Registers under the "c6c" namespace, the same one used by the event subscribers.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES,"c6c");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "c6c");
    /**
     * Defaults to false, is saved with a boolean codec, and is synced to the client.
     */
    public static final Supplier<AttachmentType<Boolean>> IS_MOB_DROP = ATTACHMENT_TYPES.register("is_mob_drop", () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).sync(ByteBufCodecs.BOOL).build());

    /**
     * Stores the tier by its lowercase name on disk and over the network; AffixPools and
     * GearRarity read and write it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GearRarity>> GEAR_RARITY = register("gear_rarity",
            x -> x.persistent(GearRarity.CODEC).networkSynchronized(GearRarity.STREAM_CODEC).cacheEncoding());
    /**
     * Kept apart from the vanilla attribute component and filled by AffixPools.applyRandomAffixes.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemAttributeModifiers>> AFFIX_MODIFIERS = register("affix_modifiers",
            x -> x.persistent(ItemAttributeModifiers.CODEC).networkSynchronized(ItemAttributeModifiers.STREAM_CODEC).cacheEncoding());


    /**
     * Wraps the builder customisation in a supplier so that each component type is built only when
     * the registry fires.
     */
    private static <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> register(String name, UnaryOperator<DataComponentType.Builder<T>> builderOperator) {
        return DATA_COMPONENT_TYPES.register(name, () -> builderOperator.apply(DataComponentType.builder()).build());
    }
}
