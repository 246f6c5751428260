// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** What is kept of an unloaded body: its id, plot, pose and block set (plot coordinates). */
public record SubLevelData(UUID uuid, int plotX, int plotZ, Pose3dc pose, List<BlockPos> blocks) {
    public SubLevelData {
        pose = new Pose3d(pose);
        blocks = List.copyOf(blocks);
    }
}
