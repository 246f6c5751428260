/*
 * Extends the Lua math library. It first installs the stock functions, then overwrites or adds
 * entries in the same math table. Trig, hyperbolic, exp, log and pow are backed by java.lang.Math,
 * and clamp, saturate, lerp, sign and angle wrapping are added. One- and two-argument functions
 * reuse the library's UnaryOp and BinaryOp argument handling, while those needing three or
 * optional arguments use VarArgFunction. wrapPi and angleDiff share one helper that returns angles
 * in [-pi, pi).
 */
package com.brabefen.synaxis.foundation.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.MathLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public class SynaxisLuaMathLib extends MathLib {

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        // super.call fills env's math table, which the lines below read back and modify.
        super.call(modname, env);
        LuaValue math = env.get("math");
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
        math.set("clamp", new Clamp());
        math.set("saturate", new Saturate());
        math.set("lerp", new Lerp());
        math.set("sign", new Sign());
        math.set("wrapPi", new WrapPi());
        math.set("angleDiff", new AngleDiff());
        return math;
    }

    @Override
    public double dpow_lib(double a, double b) {
        return Math.pow(a, b);
    }

    private static final class Acos extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.acos(d);
        }
    }

    private static final class Asin extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.asin(d);
        }
    }

    private static final class Atan extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.atan(d);
        }
    }

    private static final class Atan2 extends MathLib.BinaryOp {
        @Override
        protected double call(double y, double x) {
            return Math.atan2(y, x);
        }
    }

    private static final class Cosh extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.cosh(d);
        }
    }

    private static final class Exp extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.exp(d);
        }
    }

    private static final class Log extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            double x = args.checkdouble(1);
            // With no base the natural log is returned. A base of exactly 10 uses log10, which
            // gives exactly n for 10^n, whereas the division could be off by a rounding step. Any
            // other base uses change of base, so log(8, 2) is ln 8 / ln 2, about 3.
            if (args.isnoneornil(2)) {
                return valueOf(Math.log(x));
            }
            double base = args.checkdouble(2);
            return valueOf(base == 10.0 ? Math.log10(x) : Math.log(x) / Math.log(base));
        }
    }

    private static final class Pow extends MathLib.BinaryOp {
        @Override
        protected double call(double x, double y) {
            return Math.pow(x, y);
        }
    }

    private static final class Sinh extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.sinh(d);
        }
    }

    private static final class Tanh extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return Math.tanh(d);
        }
    }

    private static final class Clamp extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            double value = args.checkdouble(1);
            double min = args.checkdouble(2);
            double max = args.checkdouble(3);
            // Reversed bounds are swapped, so clamp(5, 10, 0) returns 5; without the swap it would
            // return 10. A NaN value comes back as NaN.
            if (min > max) {
                double tmp = min;
                min = max;
                max = tmp;
            }
            return valueOf(Math.max(min, Math.min(max, value)));
        }
    }

    private static final class Saturate extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            // For example 1.5 gives 1 and -0.2 gives 0; NaN stays NaN.
            return Math.max(0.0, Math.min(1.0, d));
        }
    }

    private static final class Lerp extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            double a = args.checkdouble(1);
            double b = args.checkdouble(2);
            double t = args.checkdouble(3);
            // t is not clamped, so values outside [0, 1] extrapolate: lerp(0, 10, 1.5) is 15.
            return valueOf(a + (b - a) * t);
        }
    }

    private static final class Sign extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            // Zero, negative zero and NaN all give 0, because both comparisons are false for them.
            return d > 0.0 ? 1.0 : d < 0.0 ? -1.0 : 0.0;
        }
    }

    private static final class WrapPi extends MathLib.UnaryOp {
        @Override
        protected double call(double d) {
            return wrapPi(d);
        }
    }

    private static final class AngleDiff extends MathLib.BinaryOp {
        @Override
        protected double call(double target, double current) {
            // Gives the shortest signed turn from current to target. For target 3.0 and current
            // -3.0, the difference 6.0 wraps to 6.0 - 2pi, about -0.283.
            return wrapPi(target - current);
        }
    }

    private static double wrapPi(double value) {
        double twoPi = Math.PI * 2.0;
        // Java's % keeps the sign of the dividend, so the remainder lies in (-2pi, 2pi) and at
        // most one correction brings it into [-pi, pi). For example, 4.0 becomes about -2.283,
        // -4.0 becomes about 2.283, and exactly pi maps to -pi.
        double wrapped = value % twoPi;
        if (wrapped >= Math.PI) {
            wrapped -= twoPi;
        }
        if (wrapped < -Math.PI) {
            wrapped += twoPi;
        }
        return wrapped;
    }
}
