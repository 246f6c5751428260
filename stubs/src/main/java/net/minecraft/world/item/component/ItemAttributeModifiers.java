// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: a plain replacement written from this program's callers.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers an item stack gives, each for a slot group. */
public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    /**
     * Only the object form with a modifiers list is read; Minecraft's codec also accepts a bare
     * list of entries.
     */
    public static final Codec<ItemAttributeModifiers> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().fieldOf("modifiers").forGetter(ItemAttributeModifiers::modifiers),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(ItemAttributeModifiers::showInTooltip)
    ).apply(instance, ItemAttributeModifiers::new));

    /**
     * Goes through the codec rather than Minecraft's entry-by-entry stream codec, so the network
     * form differs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemAttributeModifiers> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public ItemAttributeModifiers {
        modifiers = List.copyOf(modifiers);
    }

    /** A copy with the modifier added; one with the same id on the same attribute is replaced. */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> next = new ArrayList<>(modifiers.size() + 1);
        for (Entry entry : modifiers) {
            if (!(entry.attribute().equals(attribute) && entry.modifier().id().equals(modifier.id()))) {
                next.add(entry);
            }
        }
        next.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(next, showInTooltip);
    }

    public ItemAttributeModifiers withTooltip(boolean showInTooltip) {
        return new ItemAttributeModifiers(modifiers, showInTooltip);
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        /** An attribute written as its registry name (it must be registered). */
        private static final Codec<Holder<Attribute>> ATTRIBUTE_CODEC = ResourceLocation.CODEC.comapFlatMap(
                location -> BuiltInRegistries.ATTRIBUTE.getHolder(location)
                        .<DataResult<Holder<Attribute>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown attribute: " + location)),
                holder -> holder.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered attribute " + holder)).location());

        /**
         * The modifier is nested under "modifier" here; Minecraft writes its fields inline beside
         * "type" and "slot".
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ATTRIBUTE_CODEC.fieldOf("type").forGetter(Entry::attribute),
                AttributeModifier.CODEC.fieldOf("modifier").forGetter(Entry::modifier),
                EquipmentSlotGroup.CODEC.optionalFieldOf("slot", EquipmentSlotGroup.ANY).forGetter(Entry::slot)
        ).apply(instance, Entry::new));
    }
}
