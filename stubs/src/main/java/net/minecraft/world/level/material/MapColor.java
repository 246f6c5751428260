// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: a plain replacement written from this program's callers.
package net.minecraft.world.level.material;

/** A map colour: an id and an RGB value. */
public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    /**
     * An id outside 0..63 gives NONE in this stub, unlike Minecraft, which throws.
     */
    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? NONE : color;
    }
}
