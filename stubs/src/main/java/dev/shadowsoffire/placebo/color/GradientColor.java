// Stand-in for Placebo's dev.shadowsoffire.placebo.color.GradientColor: a plain replacement written from this program's callers.
package dev.shadowsoffire.placebo.color;

import net.minecraft.network.chat.TextColor;

/** A text colour that walks through a list of colours over time (one step per game tick, 50 ms). */
public class GradientColor extends TextColor {
    public static final int[] RAINBOW_GRADIENT = {
            0xFF0000, 0xFF4000, 0xFF8000, 0xFFBF00, 0xFFFF00, 0xBFFF00, 0x80FF00, 0x40FF00,
            0x00FF00, 0x00FF40, 0x00FF80, 0x00FFBF, 0x00FFFF, 0x00BFFF, 0x0080FF, 0x0040FF,
            0x0000FF, 0x4000FF, 0x8000FF, 0xBF00FF, 0xFF00FF, 0xFF00BF, 0xFF0080, 0xFF0040
    };
    public static final GradientColor RAINBOW = new GradientColor(RAINBOW_GRADIENT, "rainbow");

    private final int[] gradient;

    public GradientColor(int[] gradient, String name) {
        super(gradient[0], name);
        this.gradient = gradient.clone();
    }

    public int[] getGradient() {
        return gradient.clone();
    }

    /** The colour at a step of the gradient (wrapping). */
    public int getValue(long step) {
        return gradient[(int) Math.floorMod(step, (long) gradient.length)];
    }

    @Override
    public int getValue() {
        return getValue(System.currentTimeMillis() / 50L);
    }
}
