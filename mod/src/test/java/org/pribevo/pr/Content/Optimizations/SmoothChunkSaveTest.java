package org.pribevo.pr.Content.Optimizations;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/**
 * SmoothChunkSave on the game bus, registered as C6C registers it. No mixin is applied here, so the
 * ChunkMap is no ChunkMapAccessor: the save of a chosen chunk shows as the ClassCastException of
 * that cast, and a tick whose chunk has no holder passes quietly.
 */
class SmoothChunkSaveTest {
    static boolean savesAChunk(MinecraftServer server) {
        try {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            return false;
        } catch (ClassCastException e) {
            return true;
        }
    }

    static ServerPlayer playerAtChunk(MinecraftServer server, ServerLevel level, int cx, int cz) {
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "p" + cx);
        player.setPos(cx * 16 + 8, 64, cz * 16 + 8);
        server.getPlayerList().addPlayer(player);
        return player;
    }

    @Test
    void playersTakeTurnsOf25TicksOverTheir5x5Chunks() {
        NeoForge.EVENT_BUS.register(SmoothChunkSave.class);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        playerAtChunk(server, level, 0, 0);
        playerAtChunk(server, level, 100, 100);
        // Index 7 is chunk offset (0, -1) and index 12 offset (0, 0): a holder near A at index 7 and one at B's own chunk.
        level.getChunkSource().chunkMap.getOrCreateHolder(new ChunkPos(0, -1));
        level.getChunkSource().chunkMap.getOrCreateHolder(new ChunkPos(100, 100));

        List<Integer> savingTicks = new ArrayList<>();
        for (int tick = 0; tick < 75; tick++) {
            assertEquals(tick, server.getTickCount());
            if (savesAChunk(server)) savingTicks.add(tick);
            server.tickServer();
        }
        assertEquals(List.of(7, 37, 57), savingTicks, "A: ticks 0-24 and 50-74, B: ticks 25-49");
    }

    @Test
    void stoppedOrEmptyServerSavesNothing() {
        NeoForge.EVENT_BUS.register(SmoothChunkSave.class);
        MinecraftServer empty = new MinecraftServer();
        assertDoesNotThrow(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, empty)));

        MinecraftServer stopping = new MinecraftServer();
        ServerLevel level = stopping.overworld();
        playerAtChunk(stopping, level, 0, 0);
        level.getChunkSource().chunkMap.getOrCreateHolder(new ChunkPos(-2, -2));
        assertTrue(savesAChunk(stopping), "tick 0 is chunk offset (-2, -2)");
        stopping.halt(false);
        assertFalse(savesAChunk(stopping), "a stopping server saves nothing");
    }
}
