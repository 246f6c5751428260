/*
 * Rolls random attribute affixes onto an item and stamps it with a gear rarity derived from a
 * quality value. applyRandomAffixes picks one PRIMARY spec and a random number of SECONDARY specs,
 * and feeds each through addOne. addOne resolves the attribute from the loot context's registries
 * and appends a scaled modifier to an immutable ItemAttributeModifiers value, returning a new one
 * each time. The finished list goes into the mod's own AFFIX_MODIFIERS component, not the vanilla
 * attribute component. setQuality then maps the same quality onto GearRarity and the vanilla
 * Rarity.
 */
package org.pribevo.pr.Content.Affixs;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.storage.loot.LootContext;

import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;

/**
 * 通用词缀池与抽取逻辑（无 Curios 依赖）
 */
public final class AffixPools {

    /**
     * Describes one affix: which attribute it targets, how the modifier combines, and the value it
     * reaches at full scale.
     */
    public static final class AffixSpec {
        public final ResourceLocation attributeId;
        public final String name;
        public final AttributeModifier.Operation operation;
        public final float max;

        public AffixSpec(String attributeId, String name, AttributeModifier.Operation operation, float max) {
            // tryParse gives null rather than throwing on a malformed id.
            this.attributeId = ResourceLocation.tryParse(attributeId);
            // Lowercased with the default locale.
            this.name = name.toLowerCase();
            this.operation = operation;
            // Upper scale for the rolled amount; addOne multiplies it by quality-based and random
            // factors.
            this.max = max;
        }
    }

    // 主词缀
    public static final List<AffixSpec> PRIMARY = List.of(
            new AffixSpec("minecraft:generic.attack_damage", "Primary_AD",AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 1.50f),
            new AffixSpec("irons_spellbooks:spell_power", "Primary_SpellPower", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 0.75f),
            new AffixSpec("minecraft:generic.max_health", "Primary_MaxHealth", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 1.50f),
            new AffixSpec("irons_spellbooks:spell_resist", "Primary_SpellResist", AttributeModifier.Operation.ADD_VALUE, 0.10f),
            new AffixSpec("minecraft:player.mining_efficiency", "Primary_MiningEff", AttributeModifier.Operation.ADD_VALUE, 5.0f)
    );

    // 副词缀
    public static final List<AffixSpec> SECONDARY = List.of(
            new AffixSpec("apothic_attributes:armor_pierce", "Sec_ArmorPierce", AttributeModifier.Operation.ADD_VALUE, 3.0f),
            new AffixSpec("apothic_attributes:armor_shred", "Sec_ArmorShred", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 0.15f),

            new AffixSpec("apothic_attributes:healing_received", "Sec_HealingRecv", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 0.5f),
            new AffixSpec("apothic_attributes:life_steal", "Sec_LifeSteal", AttributeModifier.Operation.ADD_VALUE, 0.1f),
            new AffixSpec("apothic_attributes:overheal", "Sec_Overheal", AttributeModifier.Operation.ADD_VALUE, 0.1f),

            new AffixSpec("irons_spellbooks:max_mana", "Sec_MaxMana", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 0.2f),
            new AffixSpec("irons_spellbooks:mana_regen", "Sec_ManaRegen", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 0.2f),
            new AffixSpec("irons_spellbooks:fire_spell_power", "Sec_FirePower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f),
            new AffixSpec("irons_spellbooks:ice_spell_power", "Sec_IcePower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f),
            new AffixSpec("irons_spellbooks:lightning_spell_power", "Sec_LightningPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f),
            new AffixSpec("irons_spellbooks:holy_spell_power", "Sec_HolyPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
            ,new AffixSpec("irons_spellbooks:ender_spell_power", "Sec_EnderPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
            ,new AffixSpec("irons_spellbooks:blood_spell_power", "Sec_BloodPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
            ,new AffixSpec("irons_spellbooks:evocation_spell_power", "Sec_EvocationPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
            ,new AffixSpec("irons_spellbooks:nature_spell_power", "Sec_NaturePower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
            ,new AffixSpec("irons_spellbooks:eldritch_spell_power", "Sec_EldritchPower", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 1.0f)
    );

    /**
     * Holds only static pools and helpers, so it is never instantiated.
     */
    private AffixPools() {}

    /**
     * 依据品质，把词缀写入 AFFIX_MODIFIERS，并设置品质与稀有度。
     * @param stack       目标物品
     * @param ctx         LootContext: 用于解析 Registry 与随机
     * @param quality     品质
     * @param minSecondaries 副词缀数量最小值（含）
     * @param maxSecondaries 副词缀数量最大值（含），即 rand 范围 [min, max]
     */
    public static void applyRandomAffixes(ItemStack stack,
                                          LootContext ctx,
                                          float quality,
                                          int minSecondaries,
                                          int maxSecondaries) {
        // At near-zero quality the method returns before touching the stack, so neither affixes
        // nor rarity components are written.
        if (quality <= 0.01f) return;

        RandomSource rand = ctx.getRandom();
        HolderGetter.Provider resolver = ctx.getResolver();
        // Throws if the context's registries have no attribute registry; a single missing
        // attribute is handled later in addOne.
        HolderGetter<Attribute> attrLookup = resolver.lookupOrThrow(Registries.ATTRIBUTE);

        // 1) 选择并应用 1 条主词缀
        ItemAttributeModifiers mods = new ItemAttributeModifiers(List.of(), true);
        // Exactly one of the 5 primary specs is drawn, each equally likely.
        AffixSpec primary = PRIMARY.get(rand.nextInt(PRIMARY.size()));
        // Returns the previous value unchanged when the attribute is not registered, so an item
        // can end up with no primary affix.
        mods = addOne(mods, primary, quality, attrLookup, stack, rand);

        // 2) 随机抽取 min..max 条副词缀
        int secCount = rand.nextInt( maxSecondaries - minSecondaries + 1) + minSecondaries;
        // nextInt needs a positive bound, so maxSecondaries must be at least minSecondaries; the
        // result is then capped at the pool's 16 entries.
        secCount = Math.min(secCount, SECONDARY.size()); // 不允许溢出边界

        for (int i = 0; i < secCount; i++) {
            // Draws with replacement, so the same secondary can appear twice; each copy gets its
            // own random modifier id and is stored separately.
            AffixSpec spec = SECONDARY.get(rand.nextInt(SECONDARY.size()));
            mods = addOne(mods, spec, quality, attrLookup, stack, rand);
        }
        // Written once after all rolls, replacing any affix list already on the stack.
        stack.set(ModAttachments.AFFIX_MODIFIERS, mods);
        // Rarity is set even if every attribute lookup failed and the stored list is empty.
        setQuality(stack, quality);
    }

    /**
     * 将单条词缀按品质折算为数值，加入修饰符列表并返回。
     * val = spec.max * (quality + 0.03) * (0.3 + 0.70 * U(0,1))
     */
    private static ItemAttributeModifiers addOne(ItemAttributeModifiers mods, AffixSpec spec, float quality,
                                                 HolderGetter<Attribute> attrLookup,
                                                 ItemStack stack,
                                                 RandomSource randomSource) {
        // 1) 解析 Attribute
        ResourceKey<Attribute> key = ResourceKey.create(Registries.ATTRIBUTE, spec.attributeId);
        // Attributes from other mods are looked up at runtime and are absent when that mod is not
        // loaded.
        Optional<Holder.Reference<Attribute>> attr = attrLookup.get(key);
        if (attr.isEmpty()) return mods; // 属性不可用则跳过

        // 2) 计算随机缩放
        double scale = quality + 0.03;
        // nextFloat is in [0,1), so mix lies in [0.3, 1.0) and a roll never falls below 30% of the
        // quality-scaled maximum.
        double mix = 0.3 + 0.7 * randomSource.nextFloat();
        // Example: max 1.5, quality 0.5 gives scale 0.53; with nextFloat 0.5, mix is 0.65 and raw
        // is 1.5 × 0.53 × 0.65 = 0.51675.
        double raw = spec.max * scale * mix;
        // Multiplying by 100000, rounding and dividing back keeps five decimal places.
        double amount = Math.round(raw * 100000d) / 100000d; // 保留 5 位小数
        // A fresh random UUID path makes every modifier id distinct, so repeated specs never
        // collide.
        ResourceLocation  modifierId = ResourceLocation.fromNamespaceAndPath("c6c", UUID.randomUUID().toString());
        // The operation decides how the amount combines: ADD_VALUE adds it directly, while the
        // multiplied variants treat 0.51675 as +51.675%.
        AttributeModifier mod = new AttributeModifier(modifierId, amount, spec.operation);
        // 3) 加入修饰符列表（护甲槽位）
        mods = mods.withModifierAdded(attr.get(), mod, EquipmentSlotGroup.ARMOR);

        // Callers must use this returned value, because withModifierAdded builds a new object
        // instead of changing mods.
        return mods;
    }

    /**
     * Bands: below 0.1 COMMON, below 0.2 UNCOMMON, below 0.3 RARE, below 0.85 EPIC, below 1
     * LEGENDARY, otherwise MYTHIC; for example, 0.5 gives EPIC.
     */
    static void setQuality(ItemStack itemStack, float quality) {

        GearRarity gearRarity;
        // @formatter:off
        if(quality<0.1) gearRarity = GearRarity.COMMON;
        else if (quality<0.2) gearRarity = GearRarity.UNCOMMON;
        else if(quality<0.3) gearRarity = GearRarity.RARE;
        else if(quality<0.85) gearRarity = GearRarity.EPIC;
        else if(quality<1) gearRarity = GearRarity.LEGENDARY;
        else gearRarity = GearRarity.MYTHIC;
        itemStack.set(ModAttachments.GEAR_RARITY.get(), gearRarity);
        // Vanilla Rarity stops at EPIC, so the three top tiers all share it; for example, quality
        // 0.9 stores LEGENDARY here but EPIC in the vanilla component.
        Rarity mcRarity = switch(gearRarity){
            case COMMON -> Rarity.COMMON;
            case UNCOMMON -> Rarity.UNCOMMON;
            case RARE -> Rarity.RARE;
            case EPIC, LEGENDARY, MYTHIC -> Rarity.EPIC;
        };
        itemStack.set(DataComponents.RARITY,mcRarity);
        // @formatter:on


    }
}
