/*
 * Defines the Lua globals a joint script sees. frame builds a frame from an anchor address and an
 * optional table; joint.fixed, hinge, slider and generic each take a name, two frames and options
 * and record a LuaJointIntent in the session; print sends tab-separated text to the session
 * console. Frames pass between calls as userdata wrapping LuaJointFrameIntent, which requireFrame
 * unwraps, so joint functions accept only values made by frame. Nothing here installs a
 * constraint; the session just gathers intents in call order, and bad arguments reach the script
 * as Lua errors.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

import java.util.Set;

import org.joml.Vector3d;

public final class LuaJointApiInstaller {
    private LuaJointApiInstaller() {
    }

    public static void install(Globals globals, LuaJointAssemblySession session) {
        globals.set("frame", frameApi());
        globals.set("joint", jointApi(session));
        // Replacing print sends script output to the session console instead of standard output.
        globals.set("print", printApi(session));
    }

    private static LuaValue frameApi() {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Argument 1 must be a string or checkjstring raises a Lua error; with options nil
                // or omitted the frame sits at the origin with x axis (1,0,0), y axis (0,1,0) and
                // zero roll.
                String address = args.checkjstring(1);
                LuaValue options = args.arg(2);
                Vector3d position = new Vector3d();
                Vector3d xAxis = new Vector3d(1.0D, 0.0D, 0.0D);
                Vector3d yAxis = new Vector3d(0.0D, 1.0D, 0.0D);
                double roll = 0.0D;
                if (!options.isnil()) {
                    // A second argument that is neither nil nor a table raises a Lua error here.
                    LuaTable table = options.checktable();
                    // Each field is read with the current default passed in as its fallback value.
                    position = LuaJointLuaValues.vector(table.get("p"), position, "frame.p");
                    xAxis = LuaJointLuaValues.direction(table.get("x"), xAxis, "frame.x");
                    yAxis = LuaJointLuaValues.direction(table.get("y"), yAxis, "frame.y");
                    roll = LuaJointLuaValues.optionalDouble(table.get("roll"), roll, "frame.roll");
                }
                // Wrapping the intent as userdata lets the joint functions recognise frames by
                // their Java type.
                return LuaValue.userdataOf(new LuaJointFrameIntent(
                    BesiegeAnchorAddress.require(address),
                    position,
                    xAxis,
                    yAxis,
                    roll
                ));
            }
        };
    }

    private static LuaTable jointApi(LuaJointAssemblySession session) {
        LuaTable table = new LuaTable();
        // The four functions differ only in the kind they record and in whether the locked option
        // is read.
        table.set("fixed", jointFunction(session, LuaJointKind.FIXED));
        table.set("hinge", jointFunction(session, LuaJointKind.HINGE));
        table.set("slider", jointFunction(session, LuaJointKind.SLIDER));
        table.set("generic", jointFunction(session, LuaJointKind.GENERIC));
        return table;
    }

    private static LuaValue jointFunction(LuaJointAssemblySession session, LuaJointKind kind) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String name = args.checkjstring(1);
                // Both frames are checked before the options, so a bad frame fails even when the
                // options are valid.
                LuaJointFrameIntent frameA = requireFrame(args.arg(2), "frameA");
                LuaJointFrameIntent frameB = requireFrame(args.arg(3), "frameB");
                LuaValue options = args.arg(4);
                // The owner defaults to frameA's anchor; options.owner overrides it as an address
                // string, with the current owner's text form as fallback.
                BesiegeAnchorAddress owner = frameA.address();
                boolean contacts = false;
                Set<ConstraintAxis> lockedAxes = Set.of();
                if (!options.isnil()) {
                    LuaTable table = options.checktable();
                    owner = BesiegeAnchorAddress.require(LuaJointLuaValues.optionalString(
                        table.get("owner"),
                        owner.toString()
                    ));
                    contacts = LuaJointLuaValues.optionalBoolean(table.get("contacts"), contacts);
                    // Only generic joints read locked axes; for the other kinds a locked field is
                    // ignored and the set stays empty.
                    if (kind == LuaJointKind.GENERIC) {
                        lockedAxes = LuaJointLuaValues.lockedAxes(table.get("locked"));
                    }
                }
                // The intent is only queued, and nil is returned, so scripts get no handle back.
                session.addIntent(new LuaJointIntent(name, kind, frameA, frameB, owner, contacts, lockedAxes));
                return LuaValue.NIL;
            }
        };
    }

    private static LuaValue printApi(LuaJointAssemblySession session) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.print(args);
                return LuaValue.NIL;
            }
        };
    }

    private static LuaJointFrameIntent requireFrame(LuaValue value, String role) {
        // checkuserdata raises a Lua error for non-userdata values; userdata of another Java type
        // reaches the LuaError below, e.g. "frameB must be created with frame(address, options)".
        Object object = value.checkuserdata();
        if (object instanceof LuaJointFrameIntent frame) {
            return frame;
        }
        throw new LuaError(role + " must be created with frame(address, options)");
    }
}
