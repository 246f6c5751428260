/*
 * Exercises Synaxis's compatibility tools and companion joints on top of the SynaxisGameTest
 * setup. The motor and actuator assemble a front block into a companion body with their joint. The
 * weld tool applies a hinge between two bodies, and the no-contact area tool pairs the bodies
 * inside a box. A no-contact constraint stored directly must also survive the removal of an
 * unrelated body. Most checks read back SynaxisPhysics.constraints() for each key's spec, locked
 * axes and limits, and then look at the native handles.
 */
package example.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.NoContactToolActions;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAngularLimit;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisFrame;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldAxisSelection;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintMode;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.network.WeldConstraintApplyPayload;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration.AxisLimit;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.ui.Unit;

import dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions;
import dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Weld and no-contact blueprint tools, and the companion joints of the motor and actuator, in a started game. */
class SynaxisCompatTest extends SynaxisGameTest {
    /**
     * Returns every axis except the given one, which is the locked set of a one-degree-of-freedom
     * joint. For example, allBut(ANGULAR_X) leaves rotation about x free.
     */
    static Set<ConstraintAxis> allBut(ConstraintAxis free) {
        EnumSet<ConstraintAxis> locked = EnumSet.allOf(ConstraintAxis.class);
        locked.remove(free);
        return locked;
    }

    @Test
    void oneAssembleConnectsTheFrontBlockAsCompanionWithTheConfiguredJoint() {
        CompanionPhysicsBlockEntity motor = place(0, "dynamic_revolute_motor", CompanionPhysicsBlockEntity.class);
        HydraulicLinearActuatorBlockEntity actuator = place(4, "hydraulic_linear_actuator", HydraulicLinearActuatorBlockEntity.class);
        // The actuator's maximum extension is set before assembling, so its linear limit later
        // reads 0.0 to 3.0.
        command(actuator.getBlockPos(), HydraulicLinearActuatorBlockEntity.SET_MAX_EXTENSION, 3.0);
        for (CompanionPhysicsBlockEntity block : List.of(motor, actuator)) {
            put(block.getBlockPos().relative(block.getDirection()), Blocks.STONE);
            // Stone is placed at the block in front of each one, which is what assemble turns into
            // the companion body.
            command(block.getBlockPos(), AbstractCompanionJointedBlockEntity.ASSEMBLE_COMPANION, Unit.INSTANCE); // once
        }
        // Two ticks let both the new bodies and their constraints settle before the checks.
        game.run("tick 2");

        // The front block becomes a new body at once; the companion must be found in that same call.
        assertTrue(motor.hasConnectionIntent() && actuator.hasConnectionIntent(), "one assemble call connects the companion");
        ConstraintKey rotary = motor.constraintKey("rotary");
        // The rotary spec's second body must be the companion that the motor itself resolves.
        assertEquals(Optional.of(motor.resolveCompanionBodyId().orElseThrow()),
                SynaxisPhysics.constraints().spec(rotary).map(spec -> spec.bodyB()), "the motor joins its new companion body");
        assertTrue(SynaxisPhysics.constraints().isActive(rotary));
        // The motor frees only ANGULAR_X, and the actuator frees only LINEAR_X.
        assertEquals(allBut(ConstraintAxis.ANGULAR_X), ((GenericConstraintSpec) SynaxisPhysics.constraints().spec(rotary).orElseThrow()).lockedAxes());

        ConstraintKey linear = actuator.constraintKey("linear");
        assertTrue(SynaxisPhysics.constraints().isActive(linear), "the actuator joins its companion");
        assertEquals(allBut(ConstraintAxis.LINEAR_X), ((GenericConstraintSpec) SynaxisPhysics.constraints().spec(linear).orElseThrow()).lockedAxes());
        // The actuator's limit is taken from the SET_MAX_EXTENSION value of 3.0.
        assertEquals(new AxisLimit(0.0, 3.0), SynaxisPhysics.constraints().configuration(linear).orElseThrow().genericLimits().get(ConstraintAxis.LINEAR_X));
    }

    @Test
    void weldToolAppliesAHingeBetweenTwoBodiesAndSavesIt() {
        BodyId a = id(stoneBody(0));
        BodyId b = id(stoneBody(3));
        // The weld packets go through the player holding the blueprint tool.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SableSchematicApiItems.BLUEPRINT_TOOL.get()));
        // The gizmo starts from the east face of body a and the west face of body b.
        SynaxisPackets.requestWeldGizmoStart(point(a, Direction.EAST), point(b, Direction.WEST));
        // A hinge about body A's Y axis, limited to -π/4 to π/4, with the second anchor at b's
        // west face point. The true flag keeps contacts on.
        SynaxisPackets.sendWeldConstraintApply(new WeldConstraintApplyPayload(WeldConstraintMode.HINGE, true,
                WeldAxisFrame.BODY_A, new Vector3d(), new Vector3d(point(b, Direction.WEST).pointModel()), WeldAxisFrame.BODY_A, new Vector3d(),
                Optional.of(new WeldAxisSelection(WeldAxisFrame.BODY_A, WeldAxis.Y)),
                Optional.of(new WeldAngularLimit(-Math.PI / 4, Math.PI / 4, WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS)), Optional.empty()));

        var welds = WeldConstraintService.definitions(game.level);
        assertEquals(1, welds.size());
        // The service derives the physics constraint key from the stored weld definition.
        ConstraintKey key = WeldConstraintService.key(welds.get(0));
        assertEquals(List.of(a, b), List.of(welds.get(0).bodyA(), welds.get(0).bodyB()));
        assertTrue(SynaxisPhysics.constraints().isActive(key));
        // The Y axis picked in the weld frame shows up as ANGULAR_X free in the constraint, with
        // the same ±π/4 limit.
        assertEquals(allBut(ConstraintAxis.ANGULAR_X), ((GenericConstraintSpec) SynaxisPhysics.constraints().spec(key).orElseThrow()).lockedAxes());
        assertEquals(new AxisLimit(-Math.PI / 4, Math.PI / 4),
                SynaxisPhysics.constraints().configuration(key).orElseThrow().genericLimits().get(ConstraintAxis.ANGULAR_X));
        assertTrue(nativeConstraints(game).stream().anyMatch(PhysicsConstraintHandle::contactsEnabled), "contacts kept on, as chosen");

        // Saving the data storage is what lets the weld record be read back as an NBT tag.
        game.level.getDataStorage().save();
        CompoundTag saved = game.level.getDataStorage().getSavedTag("synaxis_weld_constraints").getCompound("data");
        // Entries are a list of compounds (tag type 10), and each one stores its mode by name.
        assertEquals("HINGE", saved.getList("entries", 10).getCompound(0).getString("mode"));
    }

    /** The centre of the body's block face, in model and world space. */
    WeldSelectionPoint point(BodyId body, Direction face) {
        // The body's plot centre block is taken as the selected block.
        BlockPos block = SubLevelContainer.getContainer(game.level).getSubLevel(body.id()).getPlot().getCenterBlock();
        Vector3d normal = new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());
        // Moves from the block centre by half a block along the face normal. For example, block
        // (8, 64, 8) with EAST gives (9.0, 64.5, 8.5).
        Vector3d model = new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5).fma(0.5, normal);
        // The world point is the same spot after the body's current transform.
        Vector3d world = SynaxisPhysics.spatialQueries().modelToWorld(game.level, body, model, new Vector3d()).orElseThrow();
        // The normal is passed for both normal arguments. The -1 is passed as given.
        return new WeldSelectionPoint(body, block, face, -1, world, model, normal, normal);
    }

    @Test
    void noContactAreaStopsTheBodiesInItFromColliding() {
        BodyId a = id(stoneBody(0));
        BodyId b = id(stoneBody(2));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SableSchematicApiItems.BLUEPRINT_TOOL.get()));
        // The two player positions, (-1, 63, -1) and (4, 66, 2), are the corners of the area,
        // which encloses the stone bodies at 0 and 2.
        game.player.setPos(-1.0, 63.0, -1.0);
        BlueprintToolServerActions.handle(game.player, NoContactToolActions.SELECT_AREA, new CompoundTag());
        game.player.setPos(4.0, 66.0, 2.0);
        BlueprintToolServerActions.handle(game.player, NoContactToolActions.SELECT_AREA, new CompoundTag());

        // One relation is expected, for the one pair of bodies found in the area.
        var relations = SynaxisPhysics.noContacts().relations(game.level);
        assertEquals(1, relations.size());
        assertEquals(Set.of(a, b), Set.of(relations.get(0).bodyA(), relations.get(0).bodyB()));
        assertTrue(relations.get(0).active());
        assertFalse(nativeConstraints(game).isEmpty());
        // Every native handle has contacts off, so the no-contact constraint is the only one in
        // place.
        assertTrue(nativeConstraints(game).stream().noneMatch(PhysicsConstraintHandle::contactsEnabled), "the pair no longer collides");
    }

    @Test
    void aNoContactPairStoredThroughTheConstraintsOutlivesTheRemovalOfAnotherBody() {
        BodyId a = id(stoneBody(0));
        BodyId b = id(stoneBody(2));
        // The third body is made only so that its removal can be tested against the pair.
        ServerSubLevel other = stoneBody(4);
        // No relation exists before the constraint is stored, so the one checked later comes from
        // it.
        assertTrue(SynaxisPhysics.noContacts().relations(game.level).isEmpty());
        ConstraintKey key = new ConstraintKey(WorldBlockPos.of(game.level, new BlockPos(9, 64, 9)), Synaxis.id("test/no_contact"));
        // The no-contact pair is stored as a constraint rather than through the area tool.
        SynaxisPhysics.constraints().replace(key, new NoContactConstraintSpec(a, b, new Vector3d(), new Vector3d(), new Quaterniond()));

        SubLevelContainer.getContainer(game.level).removeSubLevel(other, SubLevelRemovalReason.REMOVED);
        // Removing an unrelated body leaves the a–b relation in place.
        assertTrue(SynaxisPhysics.noContacts().exists(game.level, a, b));
    }
}
