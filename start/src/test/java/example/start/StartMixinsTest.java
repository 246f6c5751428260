/*
 * Checks mod features that run through mixins applied by the start: MixinAgent's report of which
 * listed mixins took, a controller wire giving redstone into a propeller, chunk files written near
 * the player after ticks, and the rare-drop zing played while a drop's name tag is drawn.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.mojang.blaze3d.vertex.PoseStack;

import example.start.mixin.MixinAgent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;
import org.pribevo.pr.Content.GearRarity;
import org.pribevo.pr.Content.ModAttachments;
import org.pribevo.pr.mixin.Accessors.EntityAccessor;

/** The jobs that work through the mods' mixins, with the mixins applied as the start applies them. */
class StartMixinsTest extends SynaxisGameTest {
    @Test
    void mixinAppliesEveryListedMixinButThoseForOptionalModsThatAreAbsent() {
        // The report has one line per mixin config in this order; only the two drivebywire compat
        // mixins of synaxis are left out.
        assertEquals(List.of("synaxis.mixins.json: 16 of 18 mixins applied; not applied: "
                        + "compat.drivebywire.MixinDbwaServerLevelSignal, compat.drivebywire.MixinWireRedstoneCompat",
                "c6c.mixins.json: 31 of 31 mixins applied"), MixinAgent.report());
    }

    @Test
    void controllerWireChannelGivesRedstoneAtTheSinkFace() {
        PropellerBlockEntity propeller = place(0, "propeller", PropellerBlockEntity.class);
        // The propeller's target_speed slot takes its east-side redstone, mapped onto 0 to 30.
        game.run("data merge block 0 64 0 {synaxis_redstone:{slots:{target_speed:{channel_0:{active:1b,side:{enabled:1b,side:\"EAST\",min:0.0d,max:30.0d}}}}}}");
        BlockPos chair = new BlockPos(3, 64, 0);
        game.run("setblock 3 64 0 synaxis:control_chair");
        // The wire runs from the chair to the propeller's east face on channel yaw+.
        assertEquals(ControllerWireNetworkManager.ConnectionResult.OK,
                ControllerWireNetworkManager.createConnection(game.level, chair, propeller.getBlockPos(), Direction.EAST, "yaw+"));

        ControllerWireNetworkManager.setSignal(game.level, chair, "yaw+", 15);
        // The level must report 15 at x 1, the propeller's east side, and 0 at x -1 on its west.
        assertEquals(15, game.level.getSignal(new BlockPos(1, 64, 0), Direction.EAST), "the east face of the sink");
        assertEquals(0, game.level.getSignal(new BlockPos(-1, 64, 0), Direction.WEST));
        assertEquals(30.0, propeller.targetSpeed(), 1e-9, "15 of 15 over [0, 30]");
    }

    @Test
    void smoothChunkSaveWritesTheLoadedChunksNearThePlayer() {
        put(new BlockPos(0, 64, 0), Blocks.STONE); // the player's chunk, (0, 0)
        put(new BlockPos(40, 64, -20), Blocks.STONE); // (2, -2): at the edge of the player's 5x5
        put(new BlockPos(48, 64, 0), Blocks.STONE); // (3, 0): beyond it

        assertEquals("Ticked 25 times (server tick 25)\n", game.run("tick 25"));
        Path chunks = game.level.getFolder().resolve("chunks");
        // Chunk files are named c.<chunk x>.<chunk z>.dat; block (40, -20) lies in chunk (2, -2)
        // because 40 / 16 and -20 / 16 floor to 2 and -2.
        assertTrue(Files.exists(chunks.resolve("c.0.0.dat")) && Files.exists(chunks.resolve("c.2.-2.dat")));
        assertFalse(Files.exists(chunks.resolve("c.3.0.dat")), "beyond the player's 5x5");
    }

    @Test
    void aMobsRareDropPlaysTheZingOnce() {
        ItemStack elytra = new ItemStack(Items.ELYTRA);
        // The rarity is set directly as legendary rather than rolled.
        elytra.set(ModAttachments.GEAR_RARITY.get(), GearRarity.LEGENDARY);
        ItemEntity drop = new ItemEntity(game.level, 0.5, 64, 0.5, elytra);
        // Mob is abstract, so an empty anonymous subclass with a null entity type is built only to
        // post the event.
        Mob mob = new Mob(null, game.level) {
        };
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, null, List.of(drop), true));

        // Two frames draw the drop's name tag; the zing plays on the first.
        for (int frame = 0; frame < 2; frame++) {
            NeoForge.EVENT_BUS.post(new RenderNameTagEvent(drop, drop.getName(), new PoseStack(),
                    new MultiBufferSource.BufferSource(), 0xF000F0, 0f));
        }
        // The accessor's last crystal sound tick must be 1 after both frames, so the second frame
        // did not play it again.
        assertEquals(1, ((EntityAccessor) drop).getLastCrystalSoundPlayTick());
    }
}
