/*
 * Tests two stages. LuaJointProgramRunner runs a script into console lines and joint intents.
 * LuaJointIntentCompiler then resolves each intent's frame addresses against a level's anchor
 * registry and turns it into a constraint spec. The anchor helper fills a fresh ServerLevel's
 * registry before anything is compiled.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorPose;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class LuaJointIntentCompilerTest {
    private static final String SCRIPT = """
            local mount = frame("hull:mount", {p = {0, 1, 0}})
            local root = frame("arm:root")
            joint.hinge("Elbow A", mount, root, {contacts = true})
            joint.generic("slide", mount, root, {locked = {"linear-y", "ANGULAR_X"}})
            print("joints", 2)
            """;

    /**
     * Uses a random body id under the given alias, with identity axes, so any frame offset adds
     * straight onto the origin. It also asserts that the anchor really registered.
     */
    private static BodyId anchor(BesiegeAnchorRegistry registry, String alias, String localId, BlockPos pos, Vector3d origin) {
        BodyId body = new BodyId(Level.OVERWORLD, UUID.randomUUID());
        registry.setBodyAlias(body, alias);
        BesiegeAnchorPose pose = BesiegeAnchorPose.of(origin, new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1));
        assertTrue(registry.upsertAnchor(new BesiegeAnchorRecord(new WorldBlockPos(Level.OVERWORLD, pos), body, localId, pose, 0L)).registered());
        return body;
    }

    @Test
    void aScriptsFramesAndJointsCompileToConstraintSpecsBetweenAnchors() {
        LuaJointProgramResult program = new LuaJointProgramRunner().collect(SCRIPT, "arm.lua");
        // print joins its arguments with a tab.
        assertEquals(List.of("joints\t2"), program.console());
        assertEquals(List.of(LuaJointKind.HINGE, LuaJointKind.GENERIC), program.intents().stream().map(LuaJointIntent::kind).toList());
        LuaJointIntent hinge = program.intents().get(0);
        // The hinge's owner is the address of its first frame.
        assertEquals(BesiegeAnchorAddress.require("hull:mount"), hinge.owner());
        assertTrue(hinge.contactsEnabled());

        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        BesiegeAnchorRegistry registry = BesiegeAnchorRegistries.forLevel(level);
        // The anchor origins (2, 0, 0) and (0, 0, 3) are what the spec anchors below are built
        // from.
        BodyId hull = anchor(registry, "hull", "mount", new BlockPos(0, 64, 0), new Vector3d(2, 0, 0));
        BodyId arm = anchor(registry, "arm", "root", new BlockPos(5, 64, 0), new Vector3d(0, 0, 3));

        LuaJointIntentCompiler compiler = new LuaJointIntentCompiler();
        LuaJointCompiledIntent compiledHinge = compiler.compile(level, hinge);
        // Here "Elbow A" is lowercased with its space turned into an underscore under
        // synaxis:luajoint/.
        assertEquals("synaxis:luajoint/elbow_a", compiledHinge.key().name().toString());
        GenericConstraintSpec hingeSpec = assertInstanceOf(GenericConstraintSpec.class, compiledHinge.spec());
        assertEquals(List.of(hull, arm), List.of(hingeSpec.bodyA(), hingeSpec.bodyB()));
        // The frame offset p is added along the anchor's model axes.
        assertEquals(new Vector3d(2, 1, 0), new Vector3d(hingeSpec.anchorA()));
        // The arm frame has no p, so its anchor is the bare origin.
        assertEquals(new Vector3d(0, 0, 3), new Vector3d(hingeSpec.anchorB()));
        // A hinge frees only rotation about the frame x axis.
        assertEquals(EnumSet.complementOf(EnumSet.of(ConstraintAxis.ANGULAR_X)), hingeSpec.lockedAxes());

        // The generic joint locks exactly the two listed axes and nothing more.
        GenericConstraintSpec generic = assertInstanceOf(GenericConstraintSpec.class, compiler.compile(level, program.intents().get(1)).spec());
        assertEquals(Set.of(ConstraintAxis.LINEAR_Y, ConstraintAxis.ANGULAR_X), generic.lockedAxes());
    }

    @Test
    void badScriptsAndUnknownAnchorsAreReported() {
        LuaJointProgramRunner runner = new LuaJointProgramRunner();
        // An unknown axis name fails while the script is collected, before any compile, and the
        // message quotes the bad name.
        LuaError badAxis = assertThrows(LuaError.class, () -> runner.collect(
                "joint.generic('j', frame('a:b'), frame('c:d'), {locked = 'sideways'})", "bad.lua"));
        assertTrue(badAxis.getMessage().contains("Unknown locked axis 'sideways'"), badAxis.getMessage());
        // A plain table passed where a frame is expected fails, and the error message mentions
        // userdata.
        LuaError notAFrame = assertThrows(LuaError.class, () -> runner.collect("joint.fixed('j', {}, {})", "bad.lua"));
        assertTrue(notAFrame.getMessage().contains("userdata"), notAFrame.getMessage());

        // Collecting succeeds even though the anchors do not exist. Addresses are only looked up
        // by compile.
        LuaJointIntent orphan = runner.collect("joint.fixed('j', frame('ghost:one'), frame('ghost:two'))", "orphan.lua").intents().getFirst();
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        // The fresh level has no anchors, and the owner frame ghost:one is the one reported.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> new LuaJointIntentCompiler().compile(level, orphan));
        assertEquals("Unknown anchor ghost:one", unknown.getMessage());
    }
}
