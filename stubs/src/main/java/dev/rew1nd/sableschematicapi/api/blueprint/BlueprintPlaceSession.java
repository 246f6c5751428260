// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** A blueprint being placed: which new body and origin each saved sub-level got. */
public final class BlueprintPlaceSession {
    private final ServerLevel level;
    private final Map<Integer, ServerSubLevel> placed = new LinkedHashMap<>();
    private final Map<Integer, BlockPos> origins = new HashMap<>();
    private final Map<Integer, UUID> sources = new HashMap<>();
    private final Map<UUID, UUID> mappedUuids = new HashMap<>();

    public BlueprintPlaceSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    /** Records the body placed for a saved sub-level and the level position of its local origin. */
    public void addPlaced(int subLevelId, UUID sourceUuid, ServerSubLevel subLevel, BlockPos blocksOrigin) {
        placed.put(subLevelId, subLevel);
        origins.put(subLevelId, blocksOrigin.immutable());
        sources.put(subLevelId, sourceUuid);
        mappedUuids.put(sourceUuid, subLevel.getUniqueId());
    }

    @Nullable
    public ServerSubLevel placedSubLevel(int subLevelId) {
        return placed.get(subLevelId);
    }

    @Nullable
    public BlockPos placedBlockOrigin(int subLevelId) {
        return origins.get(subLevelId);
    }

    public Map<Integer, ServerSubLevel> placedSubLevels() {
        return Map.copyOf(placed);
    }

    /** Where a saved block now is, or null when its sub-level was not placed. */
    @Nullable
    public BlockPos mapBlock(BlueprintBlockRef ref) {
        BlockPos origin = ref == null ? null : origins.get(ref.subLevelId());
        return origin == null ? null : origin.offset(ref.localPos().getX(), ref.localPos().getY(), ref.localPos().getZ());
    }

    /** The id of the body placed for a saved sub-level, or null. */
    @Nullable
    public UUID mapSubLevel(BlueprintSubLevelRef ref) {
        if (ref == null) {
            return null;
        }
        ServerSubLevel subLevel = placed.get(ref.subLevelId());
        if (subLevel != null && (ref.sourceUuid() == null || ref.sourceUuid().equals(sources.get(ref.subLevelId())))) {
            return subLevel.getUniqueId();
        }
        return null;
    }

    /** A fresh id standing for a saved one; the same saved id always gets the same new id in this session. */
    public UUID allocateMappedUuid(UUID sourceUuid) {
        return mappedUuids.computeIfAbsent(sourceUuid, ignored -> UUID.randomUUID());
    }
}
