// Stand-in for Minecraft: net.minecraft.client.renderer.LevelRenderer, a plain replacement written from this program's callers.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Keeps which 16-block sections have been compiled; nothing is drawn. A section counts as compiled
 * once it is reported through setSectionCompiled.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final Set<Long> compiledSections = new HashSet<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long) (x >> 4) & 0x3FFFFFL) << 42 | ((long) (y >> 4) & 0xFFFFFL) << 22 | ((long) (z >> 4) & 0x3FFFFFL);
    }

    /** Block coordinates of any block in the section. */
    public void setSectionCompiled(int x, int y, int z, boolean compiled) {
        if (compiled) {
            compiledSections.add(sectionKey(x, y, z));
        } else {
            compiledSections.remove(sectionKey(x, y, z));
        }
    }

    public void setSectionCompiled(BlockPos pos, boolean compiled) {
        setSectionCompiled(pos.getX(), pos.getY(), pos.getZ(), compiled);
    }

    public boolean isSectionCompiled(int x, int y, int z) {
        return compiledSections.contains(sectionKey(x, y, z));
    }

    public boolean isSectionCompiled(BlockPos pos) {
        return isSectionCompiled(pos.getX(), pos.getY(), pos.getZ());
    }

    public void allChanged() {
        compiledSections.clear();
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
