/*
 * Exposes a rigid-body physics snapshot to Lua scripts as a table of zero-argument getter
 * functions, and converts JOML vectors, quaternions and 3x3 matrices into Lua values. Each getter
 * asks a supplier for a snapshot when the script calls it, not when the table is built. A null
 * snapshot becomes LuacuitPhysSnapshot.EMPTY. The converters prefer a constructor the script has
 * placed in its globals (Vector3d, Quaterniond, Matrix3d) and otherwise build a plain table with
 * named fields.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.ZeroArgFunction;

import java.util.function.Supplier;

import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class LuacuitPhysApi {

    private LuacuitPhysApi() {
    }

    /**
     * Wraps a fixed snapshot in a constant supplier, so every getter in the returned table reports
     * the same values for the table's whole lifetime.
     */
    public static LuaTable table(Globals globals, LuacuitPhysSnapshot snapshot) {
        LuacuitPhysSnapshot safeSnapshot = snapshot == null ? LuacuitPhysSnapshot.EMPTY : snapshot;
        return table(globals, () -> safeSnapshot);
    }

    /**
     * The returned table holds no snapshot itself; every getter calls the supplier on each
     * invocation. A supplier that returns a fresh snapshot each time therefore gives the script
     * current values without rebuilding the table. A null supplier behaves as one that always
     * returns EMPTY.
     */
    public static LuaTable table(Globals globals, Supplier<LuacuitPhysSnapshot> snapshotSupplier) {
        Supplier<LuacuitPhysSnapshot> supplier = snapshotSupplier == null ? () -> LuacuitPhysSnapshot.EMPTY : snapshotSupplier;
        LuaTable phys = new LuaTable();
        phys.set("position", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // globals is captured so conversion uses whatever Vector3d the script has defined
                // at call time, not at table-build time.
                return toLuaVec(globals, snapshot(supplier).position());
            }
        });
        phys.set("positionCenterModel", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, snapshot(supplier).positionCenterModel());
            }
        });
        phys.set("positionCenter", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, snapshot(supplier).positionCenter());
            }
        });
        phys.set("velocity", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, snapshot(supplier).velocity());
            }
        });
        phys.set("angularVelocity", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaVec(globals, snapshot(supplier).angularVelocity());
            }
        });
        phys.set("quaternionToWorld", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return toLuaQuat(globals, snapshot(supplier).quaternionToWorld());
            }
        });
        phys.set("mass", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(snapshot(supplier).mass());
            }
        });
        phys.set("inertia", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(snapshot(supplier).inertia());
            }
        });
        phys.set("inertiaTensor", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // The tensor is read from the snapshot's body() rather than from the snapshot
                // itself, unlike the scalar inertia() above.
                return toLuaMatrix(globals, snapshot(supplier).body().inertiaTensor());
            }
        });
        return phys;
    }

    /**
     * Guards against suppliers that return null, so the getters can dereference the result without
     * a null check of their own.
     */
    private static LuacuitPhysSnapshot snapshot(Supplier<LuacuitPhysSnapshot> supplier) {
        LuacuitPhysSnapshot snapshot = supplier.get();
        return snapshot == null ? LuacuitPhysSnapshot.EMPTY : snapshot;
    }

    /**
     * A null vector maps to Lua nil. Otherwise the order is: a Vector3d table with a function new,
     * then a callable Vector3d, then a plain table {x, y, z}.
     */
    public static LuaValue toLuaVec(Globals globals, Vector3dc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        LuaValue vector = globals.get("Vector3d");
        if (!vector.isnil()) {
            // When Vector3d is a table, new receives the table itself as its first argument, as a
            // colon call Vector3d:new(x, y, z) would. A table whose new is not a function falls
            // through to the plain table.
            LuaValue ctor = vector.istable() ? vector.get("new") : LuaValue.NIL;
            if (ctor.isfunction()) {
                // Only the first return value of the constructor is kept.
                return ctor.invoke(LuaValue.varargsOf(new LuaValue[]{
                        vector,
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z())
                })).arg1();
            }
            if (vector.isfunction()) {
                // A callable Vector3d gets just x, y and z, with no self argument.
                return vector.call(LuaValue.valueOf(value.x()), LuaValue.valueOf(value.y()), LuaValue.valueOf(value.z()));
            }
        }
        // Fallback used when no usable Vector3d exists in globals.
        LuaTable table = new LuaTable();
        table.set("x", LuaValue.valueOf(value.x()));
        table.set("y", LuaValue.valueOf(value.y()));
        table.set("z", LuaValue.valueOf(value.z()));
        return table;
    }

    public static LuaValue toLuaQuat(Globals globals, Quaterniondc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        // Same preference order as toLuaVec, with w passed as a fourth component after x, y, z. A
        // missing Quaterniond yields a table {x, y, z, w}.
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
            // A callable Quaterniond is called with x, y, z, w only, without itself as the first
            // argument.
            if (quaternion.isfunction()) {
                return quaternion.invoke(LuaValue.varargsOf(new LuaValue[]{
                        LuaValue.valueOf(value.x()),
                        LuaValue.valueOf(value.y()),
                        LuaValue.valueOf(value.z()),
                        LuaValue.valueOf(value.w())
                })).arg1();
            }
        }
        LuaTable table = new LuaTable();
        table.set("x", LuaValue.valueOf(value.x()));
        table.set("y", LuaValue.valueOf(value.y()));
        table.set("z", LuaValue.valueOf(value.z()));
        table.set("w", LuaValue.valueOf(value.w()));
        return table;
    }

    /**
     * Unlike the vector and quaternion converters, this has no callable-global branch. Only
     * Matrix3d.new is tried before falling back to a table.
     */
    public static LuaValue toLuaMatrix(Globals globals, Matrix3dc value) {
        if (value == null) {
            return LuaValue.NIL;
        }
        LuaValue matrix = globals.get("Matrix3d");
        if (!matrix.isnil()) {
            LuaValue ctor = matrix.get("new");
            if (ctor.isfunction()) {
                // The nine elements are passed in the order m00, m01, m02, m10, m11, m12, m20,
                // m21, m22, after the Matrix3d table itself as self.
                return ctor.invoke(LuaValue.varargsOf(new LuaValue[]{
                        matrix,
                        LuaValue.valueOf(value.m00()),
                        LuaValue.valueOf(value.m01()),
                        LuaValue.valueOf(value.m02()),
                        LuaValue.valueOf(value.m10()),
                        LuaValue.valueOf(value.m11()),
                        LuaValue.valueOf(value.m12()),
                        LuaValue.valueOf(value.m20()),
                        LuaValue.valueOf(value.m21()),
                        LuaValue.valueOf(value.m22())
                })).arg1();
            }
        }
        // The fallback keys use JOML's element names, so a script reads tensor.m12 for
        // value.m12().
        LuaTable table = new LuaTable();
        table.set("m00", LuaValue.valueOf(value.m00()));
        table.set("m01", LuaValue.valueOf(value.m01()));
        table.set("m02", LuaValue.valueOf(value.m02()));
        table.set("m10", LuaValue.valueOf(value.m10()));
        table.set("m11", LuaValue.valueOf(value.m11()));
        table.set("m12", LuaValue.valueOf(value.m12()));
        table.set("m20", LuaValue.valueOf(value.m20()));
        table.set("m21", LuaValue.valueOf(value.m21()));
        table.set("m22", LuaValue.valueOf(value.m22()));
        return table;
    }
}
