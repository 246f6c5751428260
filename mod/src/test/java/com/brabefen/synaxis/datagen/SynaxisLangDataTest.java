/*
 * Registers the items and blocks, adds the manual en_us fallbacks as a lang generator, runs the
 * lang providers, and checks one generated block name and three manual keys. Registration must
 * come before runDataGenerators, or the block entry would be missing.
 */
package com.brabefen.synaxis.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.registry.SynaxisBlocks;
import com.brabefen.synaxis.registry.SynaxisItems;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateLangProvider;

import org.junit.jupiter.api.Test;

class SynaxisLangDataTest {

    @Test
    void langGenerationNamesBlocksAndAddsTheManualEntriesWithoutClashingKeys() {
        SynaxisItems.register();
        SynaxisBlocks.register();
        Synaxis.getRegistrate().addDataGenerator(ProviderType.LANG, SynaxisLangData::addManualEnUsFallbacks);

        RegistrateLangProvider lang = Synaxis.getRegistrate().runDataGenerators(ProviderType.LANG);

        // This name is generated from the registry name compact_flap.
        assertEquals("Compact Flap", lang.getEntries().get("block.synaxis.compact_flap"));
        // These three keys come from addManualEnUsFallbacks, one each from the key and gui
        // namespaces plus a deeper option key.
        assertEquals("Wand Menu", lang.getEntries().get("key.synaxis.awe_in_wand.menu"));
        assertEquals("Angle", lang.getEntries().get("gui.synaxis.compact_flap.field.angle"));
        assertEquals("Minimum", lang.getEntries().get("gui.synaxis.cimulink.function_dispatch.option.kind.min"));
    }
}
