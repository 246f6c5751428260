/*
 * Checks the c6c:gear_rarity data component and GearRarity's lookups. The component type is
 * registered once through a RegisterEvent, then each rarity is round-tripped through the NBT codec
 * and the network stream codec as a lowercase string. Another test repeats the network read under
 * a Turkish default locale. The last binds tags to bare items to see how getRarity falls back to
 * tags when a stack has no component.
 */
package org.pribevo.pr.Content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pribevo.pr.C6CTags;

/** c6c:gear_rarity as the mod registers it: saved and sent as the lowercase name; tags are a fallback for beamable items. */
class GearRarityTest {
    /**
     * The tests call ModAttachments.GEAR_RARITY.get(), so the deferred component types are
     * registered once up front by posting RegisterEvent to a fresh mod bus.
     */
    @BeforeAll
    static void registerComponents() {
        IEventBus modBus = BusBuilder.builder().build();
        ModAttachments.DATA_COMPONENT_TYPES.register(modBus);
        modBus.post(new RegisterEvent(Registries.DATA_COMPONENT_TYPE, GameRegistries.get(Registries.DATA_COMPONENT_TYPE)));
    }

    @Test
    void componentSavesAndSendsLowercaseNames() {
        DataComponentType<GearRarity> type = ModAttachments.GEAR_RARITY.get();
        for (GearRarity rarity : GearRarity.values()) {
            var saved = type.codec().encodeStart(NbtOps.INSTANCE, rarity).result().orElseThrow();
            assertEquals(StringTag.valueOf(rarity.name().toLowerCase()), saved);
            assertEquals(rarity, type.codec().parse(NbtOps.INSTANCE, saved).result().orElseThrow());

            // An empty buffer with no registries is enough, since the rarity travels as a plain
            // string.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            type.streamCodec().encode(buf, rarity);
            // Decoding from copy() leaves buf's reader index at the start, so the stream codec
            // below still reads the full string.
            assertEquals(rarity.name().toLowerCase(), ByteBufCodecs.STRING_UTF8.decode(buf.copy()));
            assertEquals(rarity, type.streamCodec().decode(buf));
        }
        RegistryFriendlyByteBuf bogus = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        ByteBufCodecs.STRING_UTF8.encode(bogus, "shiny");
        assertThrows(IllegalArgumentException.class, () -> type.streamCodec().decode(bogus));
    }

    @Test
    void namesAndKeysDoNotFollowATurkishDefaultLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            DataComponentType<GearRarity> type = ModAttachments.GEAR_RARITY.get();
            for (GearRarity rarity : GearRarity.values()) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
                ByteBufCodecs.STRING_UTF8.encode(buf, rarity.name().toLowerCase(Locale.ROOT));
                assertEquals(rarity, type.streamCodec().decode(buf), "as another game sends it");
            }
            assertEquals("c6c.gear_rarity.epic", GearRarity.EPIC.getTranslationKey());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    void componentWinsElseLowestRarityTagOfBeamableItems() {
        Item beamable = new Item(new Item.Properties());
        // beamable carries BEAMABLE_ITEMS plus three rarity tags. notBeamable has a rarity tag but
        // lacks BEAMABLE_ITEMS, and beamableNoRarity has only BEAMABLE_ITEMS, so the two show that
        // both kinds of tag are needed.
        beamable.bindTags(List.of(C6CTags.BEAMABLE_ITEMS, C6CTags.EPIC_ITEMS, C6CTags.RARE_ITEMS, C6CTags.MYTHIC_ITEMS));
        Item notBeamable = new Item(new Item.Properties());
        notBeamable.bindTags(List.of(C6CTags.RARE_ITEMS));
        Item beamableNoRarity = new Item(new Item.Properties());
        beamableNoRarity.bindTags(List.of(C6CTags.BEAMABLE_ITEMS));

        ItemStack tagged = new ItemStack(beamable);
        assertEquals(Optional.of(GearRarity.RARE), GearRarity.getRarity(tagged), "lowest of the item's rarity tags");
        assertEquals(Optional.empty(), GearRarity.getRawRarity(tagged), "raw rarity reads the component only");
        assertEquals(Optional.empty(), GearRarity.getRarity(new ItemStack(notBeamable)));
        assertEquals(Optional.empty(), GearRarity.getRarity(new ItemStack(beamableNoRarity)));

        tagged.set(ModAttachments.GEAR_RARITY, GearRarity.COMMON);
        assertEquals(Optional.of(GearRarity.COMMON), GearRarity.getRarity(tagged), "the component beats the tags");
        assertEquals(Optional.of(GearRarity.COMMON), GearRarity.getRawRarity(tagged));
    }
}
