// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A blueprint being saved: the level and one frame per saved body. */
public final class BlueprintSaveSession {
    private final ServerLevel level;
    private final List<SubLevelSaveFrame> frames;
    private final Map<UUID, SubLevelSaveFrame> bySource = new LinkedHashMap<>();

    public BlueprintSaveSession(ServerLevel level, List<SubLevelSaveFrame> frames) {
        this.level = level;
        this.frames = List.copyOf(frames);
        for (SubLevelSaveFrame frame : this.frames) {
            bySource.put(frame.sourceUuid(), frame);
        }
    }

    public ServerLevel level() {
        return level;
    }

    public List<SubLevelSaveFrame> frames() {
        return frames;
    }

    /** The blueprint reference of a saved body, by the body's id. */
    public Optional<BlueprintSubLevelRef> subLevelRef(UUID sourceUuid) {
        SubLevelSaveFrame frame = sourceUuid == null ? null : bySource.get(sourceUuid);
        return frame == null ? Optional.empty() : Optional.of(new BlueprintSubLevelRef(frame.subLevelId(), frame.sourceUuid()));
    }

    /** The blueprint reference of the block at a level (storage) position, if a saved body holds it. */
    public Optional<BlueprintBlockRef> blockRef(BlockPos storagePos) {
        if (storagePos == null) {
            return Optional.empty();
        }
        for (SubLevelSaveFrame frame : frames) {
            if (frame.storageBounds().contains(storagePos.getX(), storagePos.getY(), storagePos.getZ())) {
                return Optional.of(new BlueprintBlockRef(frame.subLevelId(), frame.toLocal(storagePos)));
            }
        }
        return Optional.empty();
    }
}
