/*
 * Curios item behaviour that grants elytra flight through an attribute. getAttributeModifiers adds
 * a single +1 ADD_VALUE modifier to the Apothic Attributes elytra flight attribute, named by the
 * id that Curios passes in. canEquipFromUse allows equipping by use only when the chest-equip
 * config option is off.
 */
package org.pribevo.pr.Content.Items.Curios;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import dev.shadowsoffire.apothic_attributes.api.ALObjects;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import org.pribevo.pr.Config;
import org.jetbrains.annotations.NotNull;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class CuriosElytra implements ICurioItem {

    @Override
    public @NotNull Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext ctx, ResourceLocation uuid, ItemStack stack) {
        // A new multimap is built on each call and holds just this one entry.
        Multimap<Holder<Attribute>, AttributeModifier> map = LinkedHashMultimap.create();
        map.put(ALObjects.Attributes.ELYTRA_FLIGHT, new AttributeModifier(uuid, 1, AttributeModifier.Operation.ADD_VALUE));
        return map;
    }

    /**
     * Inverts the config value, so with ELYTRA_DEF_EQUIP_ON_CHEST set to true, using the item does
     * not equip it into a curio slot.
     */
    public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return !Config.ELYTRA_DEF_EQUIP_ON_CHEST.get();
    }
 }
