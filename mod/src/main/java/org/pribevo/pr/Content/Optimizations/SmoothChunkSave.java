/*
 * Spreads chunk saving across server ticks. After each tick it picks one online player and asks
 * that level's chunk map to save one nearby chunk if needed. Players take turns every 25 ticks.
 * Over those 25 ticks, each chunk in the 5x5 area centred on the player is visited once.
 */
package org.pribevo.pr.Content.Optimizations;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.pribevo.pr.mixin.Optimizations.ChunkSave.ChunkMapAccessor;

@EventBusSubscriber(modid = "c6c")
public class SmoothChunkSave {
    @SubscribeEvent
    static void onServerTickPost(ServerTickEvent.Post event){
        MinecraftServer server = event.getServer();
        if(!server.isRunning()) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // An empty list returns here, which also keeps the modulo by players.size() below from
        // dividing by zero.
        if(players.isEmpty()) return;
        int tickCount = server.getTickCount();
        // Each player gets 25 consecutive ticks, one chunk of their surrounding 5x5 area per tick
        ServerPlayer player = players.get((tickCount / 25) % players.size());
        ServerLevel level = (ServerLevel) player.level();

        ChunkPos base = player.chunkPosition();
        int index = tickCount % 25;
        // The index runs 0 to 24 and maps row by row onto offsets -2..2. For tick 57, index 7
        // gives dx 0 and dz -1.
        int dx = (index % 5) - 2;
        int dz = (index / 5) - 2;
        int chunkX = base.x + dx;
        int chunkZ = base.z + dz;
        long posLong = ChunkPos.asLong(chunkX,chunkZ);
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        // Only chunks the chunk map already holds are considered. A null holder means nothing is
        // saved this tick.
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(posLong);
        if(holder != null) ((ChunkMapAccessor)chunkMap).invokeSaveChunkIfNeeded(holder);
    }


}
