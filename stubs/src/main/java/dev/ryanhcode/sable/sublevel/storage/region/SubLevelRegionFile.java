// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.region;

/** A region of SIDE_LENGTH x SIDE_LENGTH holding chunks, stored as one file "r.X.Z.slvlr". */
public final class SubLevelRegionFile {
    public static final int SIDE_LENGTH = 32;
    public static final String EXTENSION = ".slvlr";

    private SubLevelRegionFile() {
    }

    public static int regionOf(int chunk) {
        return Math.floorDiv(chunk, SIDE_LENGTH);
    }

    public static String fileName(int regionX, int regionZ) {
        return "r." + regionX + "." + regionZ + EXTENSION;
    }
}
