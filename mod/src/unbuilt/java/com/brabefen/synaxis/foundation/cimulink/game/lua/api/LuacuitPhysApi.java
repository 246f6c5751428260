/*
 * Exposes a physics snapshot to Lua as a table of zero-argument getters, and converts JOML
 * vectors, quaternions and 3x3 matrices into Lua values. Each getter reads the snapshot at the
 * moment the script calls it and passes the result through toLuaVec, toLuaQuat or toLuaMatrix.
 * Those converters prefer a constructor global that the script can see (Vector3d, Quaterniond,
 * Matrix3d) and otherwise build a plain keyed table. A null value converts to nil.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.ZeroArgFunction;

import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class LuacuitPhysApi {
    private LuacuitPhysApi() {}

    public static LuaTable table(Globals globals, LuacuitPhysSnapshot snapshot) {
        // A null snapshot is swapped for EMPTY so that the getters never dereference null. The
        // getters keep this reference and read through it on every call.
        LuacuitPhysSnapshot safeSnapshot = snapshot == null ? LuacuitPhysSnapshot.EMPTY : snapshot;
        LuaTable phys = new LuaTable();
        // Getters are keyed by the names scripts use, as in phys.position(). As ZeroArgFunctions,
        // they drop any arguments passed to them.
        phys.set("position", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, safeSnapshot.position());
            }
        });
        phys.set("positionCenterModel", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, safeSnapshot.positionCenterModel());
            }
        });
        phys.set("positionCenter", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, safeSnapshot.positionCenter());
            }
        });
        phys.set("velocity", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, safeSnapshot.velocity());
            }
        });
        phys.set("angularVelocity", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, safeSnapshot.angularVelocity());
            }
        });
        phys.set("quaternionToWorld", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaQuat(globals, safeSnapshot.quaternionToWorld());
            }
        });
        phys.set("mass", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(safeSnapshot.mass());
            }
        });
        phys.set("inertia", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(safeSnapshot.inertia());
            }
        });
        // Unlike the other getters, this one reads the tensor from the snapshot's body() instead
        // of from a direct accessor.
        phys.set("inertiaTensor", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaMatrix(globals, safeSnapshot.body().inertiaTensor());
            }
        });

        return phys;
    }

    /**
     * Resolution order: if the global Vector3d is a table with a function field new, it is called
     * as Vector3d.new(Vector3d, x, y, z), the colon-call form, and its first result is returned.
     * Otherwise, if Vector3d is itself a function, it is called with x, y and z only. Any other
     * value falls through to a plain table.
     */
    public static LuaValue toLuaVec(Globals globals, Vector3dc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        LuaValue vector = globals.get("Vector3d");
        if (!vector.isnil()) {
            LuaValue ctor = vector.istable() ? vector.get("new") : LuaValue.NIL;
            if (ctor.isfunction()) {
                return ctor.invoke(LuaValue.varargsOf(new LuaValue[]{
                        vector,
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z())
                })).arg1();
            }
            if (vector.isfunction()) {
                // LuaValue.call returns only the first result of the callable.
                return vector.call(
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z())
                );
            }
        }

        // Fallback when Vector3d is undefined, or is neither a constructor table nor a function.
        // For example, (1, 2, 3) becomes {x = 1, y = 2, z = 3}.
        LuaTable table = new LuaTable();
        table.set("x", LuaValue.valueOf(value.x()));
        table.set("y", LuaValue.valueOf(value.y()));
        table.set("z", LuaValue.valueOf(value.z()));
        return table;
    }

    /**
     * Same fallback order as toLuaVec with components in JOML order x, y, z, w, so w comes last.
     * As in the vector case, the callable branch passes the components only, without itself.
     */
    public static LuaValue toLuaQuat(Globals globals, Quaterniondc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        LuaValue quaternion = globals.get("Quaterniond");
        if (!quaternion.isnil()) {
            LuaValue ctor = quaternion.istable() ? quaternion.get("new") : LuaValue.NIL;
            if (ctor.isfunction()) {
                return ctor.invoke(LuaValue.varargsOf(new LuaValue[]{
                        quaternion,
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z()),
                        LuaValue.valueOf(value.w())
                })).arg1();
            }
            if (quaternion.isfunction()) {
                return quaternion.invoke(LuaValue.varargsOf(new LuaValue[]{
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z()),
                        LuaValue.valueOf(value.w())
                })).arg1();
            }
        }

        // Example: the identity quaternion gives {x = 0, y = 0, z = 0, w = 1}.
        LuaTable table = new LuaTable();
        table.set("x", LuaValue.valueOf(value.x()));
        table.set("y", LuaValue.valueOf(value.y()));
        table.set("z", LuaValue.valueOf(value.z()));
        table.set("w", LuaValue.valueOf(value.w()));
        return table;
    }

    /**
     * Only the Matrix3d.new route is tried, with the global itself as the first argument. The nine
     * entries follow JOML accessor order: m00, m01, m02, m10, up to m22.
     */
    public static LuaValue toLuaMatrix(Globals globals, Matrix3dc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        LuaValue matrix = globals.get("Matrix3d");
        if (!matrix.isnil()) {
            LuaValue ctor = matrix.get("new");
            if (ctor.isfunction()) {
                return ctor.invoke(LuaValue.varargsOf(new LuaValue[]{
                        matrix,
                        LuaValue.valueOf(value.m00()), LuaValue.valueOf(value.m01()), LuaValue.valueOf(value.m02()),
                        LuaValue.valueOf(value.m10()), LuaValue.valueOf(value.m11()), LuaValue.valueOf(value.m12()),
                        LuaValue.valueOf(value.m20()), LuaValue.valueOf(value.m21()), LuaValue.valueOf(value.m22())
                })).arg1();
            }
        }

        // Fallback keys reuse the JOML accessor names, so a script reads t.m01 for the value of
        // m01().
        LuaTable table = new LuaTable();
        table.set("m00", LuaValue.valueOf(value.m00())); table.set("m01", LuaValue.valueOf(value.m01())); table.set("m02", LuaValue.valueOf(value.m02()));
        table.set("m10", LuaValue.valueOf(value.m10())); table.set("m11", LuaValue.valueOf(value.m11())); table.set("m12", LuaValue.valueOf(value.m12()));
        table.set("m20", LuaValue.valueOf(value.m20())); table.set("m21", LuaValue.valueOf(value.m21())); table.set("m22", LuaValue.valueOf(value.m22()));
        return table;
    }
}
