/*
 * Defines six ordered gear rarity tiers and how they are saved, synced, coloured and named. Both
 * codecs use the lowercase enum name, so stored and networked values match. getRarity reads the
 * GEAR_RARITY component first and falls back to item tags; getRawRarity consults only the
 * component.
 */
package org.pribevo.pr.Content;

import com.mojang.serialization.Codec;

import dev.shadowsoffire.placebo.color.GradientColor;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

import org.pribevo.pr.C6CTags;
import org.jetbrains.annotations.NotNull;

public enum GearRarity implements StringRepresentable {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC;

    /**
     * Disk codec keyed on getSerializedName, that is the lowercase constant name.
     */
    public static final Codec<GearRarity> CODEC = StringRepresentable.fromEnum(GearRarity::values);
    /**
     * Network codec sends the lowercase name and uppercases it on receipt for valueOf; an unknown
     * string throws IllegalArgumentException.
     */
    public static final StreamCodec<ByteBuf, GearRarity> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(x -> valueOf(x.toUpperCase(Locale.ROOT)), GearRarity::getSerializedName);

    @NotNull
    public String getSerializedName() {
        // Locale.ROOT keeps the name stable regardless of the system locale.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * MYTHIC returns a gradient colour from Placebo instead of a fixed RGB value.
     */
    public TextColor toTextColor(){
        return switch (this){
            case COMMON -> TextColor.fromRgb(0xFFFFFF);
            case UNCOMMON -> TextColor.fromRgb(0x1EFF00);
            case RARE -> TextColor.fromRgb(0x70DD);
            case EPIC -> TextColor.fromRgb(0xA335EE);
            case LEGENDARY -> TextColor.fromRgb(0xFFAA00);
            case MYTHIC -> GradientColor.RAINBOW;
        };
    }

    /**
     * Example: LEGENDARY yields "c6c.gear_rarity.legendary".
     */
    public String getTranslationKey(){
        return "c6c.gear_rarity."+this.getSerializedName();
    }

    /**
     * A stored component always takes precedence, even over tags.
     */
    public static Optional<GearRarity> getRarity(ItemStack stack){
        if(stack.has(ModAttachments.GEAR_RARITY)){
            GearRarity gearRarity = stack.get(ModAttachments.GEAR_RARITY);
            return Optional.ofNullable(gearRarity);
        }

        // The tag fallback applies only to BEAMABLE_ITEMS, and the tiers are tested from UNCOMMON
        // upward, so the lowest matching tag wins; COMMON is never returned from tags.
        if (stack.is(C6CTags.BEAMABLE_ITEMS)){
            if(stack.is(C6CTags.UNCOMMON_ITEMS)) return Optional.of(UNCOMMON);
            if(stack.is(C6CTags.RARE_ITEMS)) return Optional.of(RARE);
            if(stack.is(C6CTags.EPIC_ITEMS)) return Optional.of(EPIC);
            if(stack.is(C6CTags.LEGENDARY_ITEMS)) return Optional.of(LEGENDARY);
            if(stack.is(C6CTags.MYTHIC_ITEMS)) return Optional.of(MYTHIC);
        }

        return Optional.empty();
    }

    /**
     * Unlike getRarity, this ignores tags, so untagged and unrolled items both give empty.
     */
    public static Optional<GearRarity> getRawRarity(ItemStack stack){
        if(stack.has(ModAttachments.GEAR_RARITY)){
            GearRarity gearRarity = stack.get(ModAttachments.GEAR_RARITY);
            return Optional.ofNullable(gearRarity);
        }
        return Optional.empty();
    }
}
