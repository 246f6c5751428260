/*
 * Tests what client start-up builds from synaxis' registrations: that the flap contraption entity
 * and the camera block entity get their renderers, and that every creative tab lists each item
 * only once, with fixed item counts checked for two tabs.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.HashSet;
import java.util.List;

import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRenderer;
import com.brabefen.synaxis.content.blocks.flap.FlapContraptionEntityRenderer;
import com.brabefen.synaxis.registry.SynaxisCreativeTabs;
import com.brabefen.synaxis.registry.SynaxisEntities;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** What the client start-up makes of synaxis' registrations: the renderers the game draws with, and the tab contents. */
class SynaxisClientStartTest extends SynaxisClientGameTest {
    @Test
    void flapContraptionAndBlockEntitiesGetTheirRenderers() {
        assertInstanceOf(FlapContraptionEntityRenderer.class,
                mc.getEntityRenderDispatcher().getRenderer(SynaxisEntities.FLAP_CONTRAPTION.create(game.level)));
        // A camera placed in the level supplies the block entity whose renderer is looked up.
        assertInstanceOf(CameraRenderer.class, mc.getBlockEntityRenderDispatcher().getRenderer(place(0, "camera", CameraBlockEntity.class)));
    }

    @Test
    void eachTabListsEachItemOnce() {
        // Runs over all registered tabs, not only synaxis' own, so a duplicate in any tab fails
        // the test.
        for (ResourceKey<CreativeModeTab> key : BuiltInRegistries.CREATIVE_MODE_TAB.registryKeySet()) {
            List<Item> items = BuiltInRegistries.CREATIVE_MODE_TAB.get(key).getDisplayItems().stream().map(ItemStack::getItem).toList();
            // The set drops repeats, so its size equals the list's only when no item appears
            // twice.
            assertEquals(new HashSet<>(items).size(), items.size(), key + " " + items);
            if (key.equals(SynaxisCreativeTabs.MAIN.getKey())) {
                // The main tab must hold exactly 14 items.
                assertEquals(14, items.size(), "what SynaxisCreativeTabs.addItems puts in, no more");
            }
            if (key.location().toString().equals("c6c:c6c")) {
                assertEquals(1, items.size(), "the recall potion, from the tab's own item generator");
            }
        }
    }
}
