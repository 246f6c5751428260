/*
 * Extends the standard math library. After the parent builds the math table, several entries are
 * replaced or added with functions that call java.lang.Math. dpow_lib is overridden so the
 * library's power computation also uses Math.pow.
 */
package com.brabefen.synaxis.foundation.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.MathLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public class SynaxisLuaMathLib extends MathLib {

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        // Must run first: it creates and registers the math table that the lines below modify.
        super.call(modname, env);
        LuaValue math = env.get("math");
        // UnaryOp and BinaryOp check their arguments as numbers and pass the doubles on to the
        // call methods below.
        math.set("acos", new Acos());
        math.set("asin", new Asin());
        math.set("atan", new Atan());
        math.set("atan2", new Atan2());
        math.set("cosh", new Cosh());
        math.set("exp", new Exp());
        math.set("log", new Log());
        math.set("pow", new Pow());
        math.set("sinh", new Sinh());
        math.set("tanh", new Tanh());
        return math;
    }

    @Override
    public double dpow_lib(double a, double b) {
        return Math.pow(a, b);
    }

    private static final class Acos extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.acos(d);
        }
    }

    private static final class Asin extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.asin(d);
        }
    }

    private static final class Atan extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.atan(d);
        }
    }

    private static final class Atan2 extends BinaryOp {
        @Override
        protected double call(double y, double x) {
            // Arguments come as y then x, matching Math.atan2, so math.atan2(1, 0) is pi/2.
            return Math.atan2(y, x);
        }
    }

    private static final class Cosh extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.cosh(d);
        }
    }

    private static final class Exp extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.exp(d);
        }
    }

    private static final class Log extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            double x = args.checkdouble(1);
            // A missing or nil base gives the natural log, so math.log(8) is about 2.079.
            if (args.isnoneornil(2)) {
                return valueOf(Math.log(x));
            }
            double base = args.checkdouble(2);
            // Base 10 uses Math.log10 directly, so math.log(1000, 10) is 3.0. Any other base uses
            // a change-of-base quotient: math.log(8, 2) is ln 8 / ln 2, which is 3 up to rounding.
            return valueOf(base == 10.0 ? Math.log10(x) : Math.log(x) / Math.log(base));
        }
    }

    private static final class Pow extends BinaryOp {
        @Override
        protected double call(double x, double y) {
            return Math.pow(x, y);
        }
    }

    private static final class Sinh extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.sinh(d);
        }
    }

    private static final class Tanh extends UnaryOp {
        @Override
        protected double call(double d) {
            return Math.tanh(d);
        }
    }
}
