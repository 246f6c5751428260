// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * A level run by a server: knows its server and its players. Its files lie in its folder of the
 * server's world folder: its chunks (see ChunkMap) and its saved data (data/<name>.dat). Made, it
 * loads the chunks saved there; save() writes them back.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final net.minecraft.world.level.StructureManager structureManager = null;
    private final Path folder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
        this.folder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, null);
        server.addLevel(this);
        chunkSource.chunkMap.loadAllChunks();
    }

    /** This level's folder in the world folder. */
    public Path getFolder() {
        return folder;
    }

    @Override
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Saves the level: LevelEvent.Save is posted, then every changed chunk and every changed saved data are written. */
    public void save() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Save(this));
        chunkSource.chunkMap.saveAllChunks();
        dataStorage.save();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Tells the clients that see the block, through the chunk source, that it changed. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                out.add(player);
            }
        }
        return out;
    }

    public ServerPlayer getPlayerByUUID(UUID uuid) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        return player != null && player.level() == this ? player : null;
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    public long getSeed() {
        return 0L;
    }

    private net.minecraft.core.BlockPos sharedSpawnPos = net.minecraft.core.BlockPos.ZERO;

    /** The world spawn, where players without a respawn point appear. */
    public net.minecraft.core.BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public void setDefaultSpawnPos(net.minecraft.core.BlockPos pos, float angle) {
        sharedSpawnPos = pos;
    }

    /** Sets the block. There is no terrain here: the chunk loads (gets its holder) when a block is first set in it. */
    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        chunkSource.chunkMap.getOrCreateHolder(new net.minecraft.world.level.ChunkPos(pos));
        return super.setBlock(pos, state, flags);
    }

    /** The signal read as every level does it; Drive By Wire overrides it here on server levels, as this does. */
    @Override
    public int getSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return super.getSignal(pos, direction);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
