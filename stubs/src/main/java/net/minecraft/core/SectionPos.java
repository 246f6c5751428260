// Stand-in for Minecraft's net.minecraft.core.SectionPos: a plain replacement written from this program's callers.
package net.minecraft.core;

/** A 16x16x16 section of blocks. */
public class SectionPos extends Vec3i {
    public static final int SECTION_BITS = 4;
    public static final int SECTION_SIZE = 16;
    public static final int SECTION_MASK = 15;

    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> SECTION_BITS;
    }

    public static int blockToSectionCoord(double coord) {
        return (int) Math.floor(coord) >> SECTION_BITS;
    }

    public static int sectionRelative(int coord) {
        return coord & SECTION_MASK;
    }

    public static int sectionToBlockCoord(int section) {
        return section << SECTION_BITS;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return sectionToBlockCoord(section) + offset;
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    public int minBlockX() {
        return sectionToBlockCoord(getX());
    }

    public int minBlockY() {
        return sectionToBlockCoord(getY());
    }

    public int minBlockZ() {
        return sectionToBlockCoord(getZ());
    }

    public BlockPos origin() {
        return new BlockPos(minBlockX(), minBlockY(), minBlockZ());
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }
}
