// Stand-in for Minecraft: net.minecraft.client.renderer.texture.OverlayTexture, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.texture;

/** Packs overlay coordinates: u in the low 16 bits, v in the high 16 bits. */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int u(float value) {
        return (int) (value * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }
}
