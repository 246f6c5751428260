/*
 * Defines tag keys for fluids, items, damage types and entity types. Only the keys are created
 * here; which entries belong to each tag comes from data packs.
 */
package org.pribevo.pr;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public class C6CTags {
    /**
     * Every key except NO_INSTANCING uses the "c6c" namespace, through C6C.id.
     */
    public static final TagKey<Fluid> WATER_LIKE_FLUID = FluidTags.create(C6C.id("water_like_fluid"));
    public static final TagKey<Item> UNCOMMON_ITEMS = ItemTags.create(C6C.id("uncommon_items"));
    public static final TagKey<Item> RARE_ITEMS = ItemTags.create(C6C.id("rare_items"));
    public static final TagKey<Item> EPIC_ITEMS = ItemTags.create(C6C.id("epic_items"));
    public static final TagKey<Item> LEGENDARY_ITEMS = ItemTags.create(C6C.id("legendary_items"));
    public static final TagKey<Item> MYTHIC_ITEMS = ItemTags.create(C6C.id("mythic_items"));
    public static final TagKey<Item> BEAMABLE_ITEMS = ItemTags.create(C6C.id("beamable_items"));
    public static final TagKey<Item> ZOMBIE_DONT_PICKUP = ItemTags.create(C6C.id("zombie_dont_pickup"));
    /**
     * This key uses the "vanillin" namespace, so it matches that namespace's no_instancing tag
     * rather than one under c6c.
     */
    public static final TagKey<Item> NO_INSTANCING = ItemTags.create(ResourceLocation.fromNamespaceAndPath("vanillin", "no_instancing"));
    public static final TagKey<DamageType> BYPASS_DIVINITY = TagKey.create(Registries.DAMAGE_TYPE, C6C.id("bypass_divinity"));
    public static final TagKey<EntityType<?>> APPLY_L2_HOSTILITY = TagKey.create(Registries.ENTITY_TYPE, C6C.id("apply_l2_hostility"));
    public static final TagKey<EntityType<?>> INVULNERABLE_TO_DEPLOYER = TagKey.create(Registries.ENTITY_TYPE, C6C.id("invulnerable_to_deployer"));
    public static final TagKey<EntityType<?>> RESIST_TO_WRATH = TagKey.create(Registries.ENTITY_TYPE, C6C.id("resist_to_wrath"));

    /**
     * The method is empty on purpose. Calling it forces Java to initialise the class, which
     * creates all the static keys above at a known point during mod construction.
     */
    public static void register() {}
}
