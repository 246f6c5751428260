// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.blueprint.SableBlueprint: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A saved group of bodies: per sub-level its blocks (local positions), its pose (the rotation
 * point in local coordinates) and the data each blueprint event wrote.
 */
public record SableBlueprint(List<SubLevelEntry> subLevels, Map<ResourceLocation, CompoundTag> eventData) {
    public SableBlueprint {
        subLevels = List.copyOf(subLevels);
        eventData = Map.copyOf(eventData);
    }

    public record SubLevelEntry(int subLevelId, UUID sourceUuid, Pose3dc pose, List<BlockEntry> blocks) {
        public SubLevelEntry {
            pose = new Pose3d(pose);
            blocks = List.copyOf(blocks);
        }
    }

    public record BlockEntry(BlockPos localPos, BlockState state, @Nullable CompoundTag blockEntityData) {
    }
}
