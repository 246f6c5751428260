/*
 * Drives a started game through Synaxis's links with Sable. Constraints set through SynaxisPhysics
 * are checked against the handles in Sable's physics pipeline, and a mirrored constraint is
 * checked to survive a save and a reload of its body. Blueprints saved and placed with
 * SableBlueprints are checked for endpoint ids, Cimulink links and no-contact pairs. Removing a
 * body is checked to tombstone its endpoints and links. Bodies come from the inherited helpers,
 * and the Cimulink tests share linkedPairOnABody, which returns only after the link has had three
 * ticks to take effect.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.NoContactConstraintService;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecordState;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BodyConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprints;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The constraint mirror, Sable blueprints of Synaxis blocks, and Cimulink endpoints on a body, in a started game. */
class SynaxisCompatWorldTest extends SynaxisGameTest {
    /**
     * The level's sub-level container, through which the tests unload, reload and remove bodies
     * directly.
     */
    ServerSubLevelContainer container() {
        return SubLevelContainer.getContainer(game.level);
    }

    /** A constant (9.6) linked to an output port, both on one body; returns the body. */
    ServerSubLevel linkedPairOnABody() {
        constant(0, 9.6);
        place(1, "cimulink_output_port", CimulinkEndpointBlockEntity.class);
        // Assembly moves the blocks into the body's plot: block 0 lands on the plot's centre and
        // block 1 east of it, so endpoints are found there rather than at (0, 64, 0) and (1, 64,
        // 0).
        ServerSubLevel body = assemble(new BlockPos(0, 64, 0), new BlockPos(1, 64, 0));
        SynaxisPackets.connectCimulink(endpoint(body.getPlot().getCenterBlock()).id(), "out", endpoint(body.getPlot().getCenterBlock().east()).id(), "in");
        // Three ticks let the connection register, so the output port's "in" already reads 9.6
        // when this returns.
        game.run("tick 3");
        return body;
    }

    CimulinkEndpointBlockEntity endpoint(BlockPos pos) {
        // The cast fails with ClassCastException if another kind of block entity sits at pos; an
        // empty position gives null.
        return (CimulinkEndpointBlockEntity) game.level.getBlockEntity(pos);
    }

    @Test
    void clearingTheContactSettingOfALiveConstraintPutsItsContactsBackToTheDefault() {
        ServerSubLevel a = stoneBody(0);
        ServerSubLevel b = stoneBody(3);
        ConstraintKey key = new ConstraintKey(new BodyConstraintOwner(id(b), Synaxis.id("test")), Synaxis.id("test/fixed"));
        // The anchors meet in world x: body a at x 0 plus 1 gives 1, and body b at x 3 minus 2
        // gives 1. Contacts are switched on explicitly so the later reset has something to undo.
        SynaxisPhysics.constraints().replace(key, new FixedConstraintSpec(id(a), id(b), new Vector3d(1, 0, 0), new Vector3d(-2, 0, 0), new Quaterniond()),
                ConstraintConfiguration.EMPTY.withContactsEnabled(true));
        // Taking get(0) relies on this replace having made the level's only native constraint.
        assertTrue(nativeConstraints(game).get(0).contactsEnabled());

        SynaxisPhysics.constraints().configure(key, ConstraintConfiguration.EMPTY);
        // The size stays 1, so configure changes the live constraint in place and does not add a
        // second handle.
        assertEquals(1, nativeConstraints(game).size());
        assertFalse(nativeConstraints(game).get(0).contactsEnabled(), "as a constraint made without the setting");
    }

    @Test
    void mirroredConstraintIsSavedAndRecreatedWhenItsBodyLoadsAgain() {
        ServerSubLevel a = stoneBody(0);
        ServerSubLevel b = stoneBody(3);
        ConstraintKey key = new ConstraintKey(new BodyConstraintOwner(id(b), Synaxis.id("test")), Synaxis.id("test/fixed"));
        SynaxisPhysics.constraints().replace(key, new FixedConstraintSpec(id(a), id(b), new Vector3d(1, 0, 0), new Vector3d(-2, 0, 0), new Quaterniond()));
        // Forcing the write lets the saved tag be read back right away rather than at the next
        // autosave.
        game.level.getDataStorage().save();
        // In NBT, list type 10 means compound entries, one per mirrored constraint record.
        assertEquals(1, game.level.getDataStorage().getSavedTag("synaxis_constraint_mirror").getCompound("data").getList("records", 10).size());

        // Floor division keeps negative coordinates right: x = -0.5 maps to chunk -1, whereas an
        // int cast would give 0. The chunk is taken before the unload, from where the body stood.
        ChunkPos holding = new ChunkPos((int) Math.floor(b.logicalPose().position().x() / 16), (int) Math.floor(b.logicalPose().position().z() / 16));
        container().unloadSubLevel(b);
        assertFalse(SynaxisPhysics.constraints().isActive(key), "waits for its body");
        assertTrue(SynaxisPhysics.constraints().spec(key).isPresent(), "the record is kept");

        // The pointer names the body by its unique id, so the same body comes back, not a copy.
        container().loadSubLevel(holding, new SavedSubLevelPointer(b.getUniqueId()));
        // Two ticks give the mirror time to notice the returning body and rebuild its native
        // constraint.
        game.run("tick 2");
        assertTrue(SynaxisPhysics.constraints().isActive(key), "recreated once the body is back");
        assertEquals(1, nativeConstraints(game).size());
    }

    @Test
    void blueprintCarriesEndpointStateAndLinksToFreshEndpoints() {
        ServerSubLevel body = linkedPairOnABody();
        CimulinkEndpointBlockEntity constant = endpoint(body.getPlot().getCenterBlock());
        // Proves the live block entity saves its own id, so the absence checked in the blueprint
        // below means something.
        assertTrue(constant.saveWithoutMetadata(game.level.registryAccess()).toString().contains("cimulink/endpoint_uuid"));

        SableBlueprint blueprint = SableBlueprints.save(game.level, List.of(body));
        List<SableBlueprint.BlockEntry> blocks = blueprint.subLevels().get(0).blocks();
        assertTrue(blocks.stream().noneMatch(block -> block.blockEntityData().toString().contains("cimulink/endpoint_uuid")),
                "the mapper drops the endpoint's own id");
        BlueprintPlaceSession placed = SableBlueprints.place(game.level, blueprint, new Vector3d(0, 0, 10));
        game.run("tick 3");

        // This relies on the blueprint listing the constant first and the output port second.
        BlockPos newConstant = placed.mapBlock(new BlueprintBlockRef(0, blocks.get(0).localPos()));
        BlockPos newOutput = placed.mapBlock(new BlueprintBlockRef(0, blocks.get(1).localPos()));
        // A placed copy gets a fresh endpoint id, yet below it still drives the placed port.
        assertNotEquals(constant.id(), endpoint(newConstant).id());
        assertEquals(new SignalValue.Real(9.6), cimulink().input(endpoint(newOutput).id(), "in").orElseThrow(),
                "the placed constant kept its value and its link to the placed port");
    }

    @Test
    void blueprintCarriesNoContactPairsBetweenItsOwnBodiesOnly() {
        // Three separate one-block bodies at x 0, 3 and 6.
        ServerSubLevel[] bodies = {stoneBody(0), stoneBody(3), stoneBody(6)};
        NoContactConstraintService.restore(game.level, id(bodies[0]), id(bodies[1]));
        NoContactConstraintService.restore(game.level, id(bodies[0]), id(bodies[2])); // reaches out of the blueprint
        // Only the first two bodies are saved, so the pair with bodies[2] has one end outside the
        // blueprint.
        BlueprintPlaceSession placed = SableBlueprints.place(game.level, SableBlueprints.save(game.level, List.of(bodies[0], bodies[1])), new Vector3d(0, 0, 10));
        game.tick();
        // Each relation becomes an unordered set of two ids, so which body is A and which is B
        // does not matter.
        Set<Set<UUID>> pairs = NoContactConstraintService.relations(game.level).stream()
                .map(relation -> Set.of(relation.bodyA().id(), relation.bodyB().id())).collect(Collectors.toSet());
        // The two original pairs stay, and exactly one new pair joins the two placed copies; no
        // copy of the pair reaching bodies[2] may appear.
        assertEquals(Set.of(Set.of(bodies[0].getUniqueId(), bodies[1].getUniqueId()), Set.of(bodies[0].getUniqueId(), bodies[2].getUniqueId()),
                Set.of(placed.placedSubLevel(0).getUniqueId(), placed.placedSubLevel(1).getUniqueId())), pairs);
    }

    @Test
    void removingABodyTombstonesItsEndpoints() {
        ServerSubLevel body = linkedPairOnABody();
        CimulinkEndpointBlockEntity constant = endpoint(body.getPlot().getCenterBlock());
        CimulinkEndpointBlockEntity output = endpoint(body.getPlot().getCenterBlock().east());
        assertTrue(cimulink().networkContaining(constant.id()).isPresent(), "the linked pair runs as one network on the body");
        assertEquals(new SignalValue.Real(9.6), cimulink().input(output.id(), "in").orElseThrow());
        // Exactly one link record exists before removal, so the tombstone check below is not
        // vacuous at this point.
        assertEquals(1, cimulink().savedGraph().linkRecords().size());

        container().removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        // (No tick after: the stand-in leaves a removed body's blocks in place, where they would register again.)
        for (CimulinkEndpointBlockEntity endpoint : List.of(constant, output)) {
            // Passes when the record is gone or is tombstoned; any other state fails.
            assertTrue(cimulink().savedGraph().endpoint(endpoint.id()).filter(r -> r.state() != EndpointRecordState.TOMBSTONED).isEmpty(),
                    "tombstoned (or already pruned)");
            assertTrue(cimulink().endpoints().get(endpoint.id()).isEmpty(), "no longer live");
        }
        // allMatch is also true on an empty list, so links already pruned pass as well.
        assertTrue(cimulink().savedGraph().linkRecords().stream().allMatch(link -> link.state() == LinkState.TOMBSTONED));
    }
}
