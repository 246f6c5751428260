// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * The bodies of a server level, with its physics system and the storage of unloaded bodies.
 * Bodies that join are put in the physics pipeline; bodies that leave are taken out of it, and an
 * unloaded body is stored under the chunk its position was in.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap;

    /** A container whose stored bodies lie in the level's folder, under sublevels. */
    public ServerSubLevelContainer(ServerLevel level) {
        this(level, level.getFolder().resolve("sublevels"));
    }

    public ServerSubLevelContainer(ServerLevel level, Path storageFolder) {
        this.level = level;
        this.holdingChunkMap = new SubLevelHoldingChunkMap(new SubLevelStorage(storageFolder));
        this.physicsSystem = new SubLevelPhysicsSystem(this);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /** A new empty body on a free plot, at the pose. */
    public ServerSubLevel allocateNewSubLevel(Pose3dc pose) {
        return allocateSubLevel(UUID.randomUUID(), pose);
    }

    public ServerSubLevel allocateSubLevel(UUID id, Pose3dc pose) {
        ServerSubLevel subLevel = new ServerSubLevel(level, id, allocatePlot(), pose == null ? new Pose3d() : pose);
        add(subLevel);
        return subLevel;
    }

    @Override
    protected void add(SubLevel subLevel) {
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            physicsSystem.getPipeline().addBody(serverSubLevel);
        }
        super.add(subLevel);
    }

    @Override
    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
            return;
        }
        physicsSystem.getPipeline().removeBody(serverSubLevel);
        if (reason == SubLevelRemovalReason.UNLOADED) {
            store(serverSubLevel);
        }
    }

    /** Stores the body (id, plot, pose and blocks) under the chunk its position is in. */
    private void store(ServerSubLevel body) {
        holdingChunkMap.getStorage().save(holdingChunkOf(body.logicalPose()), new SubLevelData(body.getUniqueId(),
                body.getPlot().getX(), body.getPlot().getZ(), body.logicalPose(), body.getPlot().getBlocks()));
    }

    public boolean unloadSubLevel(ServerSubLevel subLevel) {
        return removeSubLevel(subLevel, SubLevelRemovalReason.UNLOADED);
    }

    /** Brings a stored body back; null when nothing is stored there or its plot is taken. */
    @Nullable
    public ServerSubLevel loadSubLevel(ChunkPos chunk, SavedSubLevelPointer pointer) {
        SubLevelStorage storage = holdingChunkMap.getStorage();
        SubLevelData data = storage.attemptLoadSubLevel(chunk, pointer);
        if (data == null || getSubLevel(data.plotX(), data.plotZ()) != null || getSubLevel(data.uuid()) != null) {
            return null;
        }
        ServerSubLevel subLevel = new ServerSubLevel(level, data.uuid(), new LevelPlot(data.plotX(), data.plotZ()), data.pose());
        for (BlockPos pos : data.blocks()) {
            subLevel.getPlot().addBlock(pos);
        }
        subLevel.getMassTracker().recompute(subLevel.getPlot().cells());
        storage.remove(chunk, data.uuid());
        add(subLevel);
        return subLevel;
    }

    /** Stores every body held now (id, plot, pose and blocks) under the chunk its position is in; they stay loaded. */
    public void saveSubLevels() {
        for (SubLevel subLevel : getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel body && !body.isRemoved()) {
                store(body);
            }
        }
    }

    /** Loads every stored body back, holding chunk by holding chunk, as their chunks load; each is announced to the observers. */
    public void loadSubLevels() {
        for (SubLevelHoldingChunk holding : holdingChunkMap.getStorage().holdingChunks()) {
            for (SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
                loadSubLevel(holding.getPos(), pointer);
            }
        }
    }

    /** One server tick of the level's physics. */
    public void tick() {
        physicsSystem.tick();
    }

    private static ChunkPos holdingChunkOf(Pose3dc pose) {
        return new ChunkPos((int) Math.floor(pose.position().x() / 16.0), (int) Math.floor(pose.position().z() / 16.0));
    }
}
