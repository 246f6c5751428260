// Stand-in for Simple Tomb's com.lothrazar.simpletomb.event.PlayerTombEvents: a plain replacement written from this program's callers.
package com.lothrazar.simpletomb.event;

import com.lothrazar.simpletomb.ModTomb;
import com.lothrazar.simpletomb.data.PlayerTombRecords;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Keeps each player's grave records and writes them next to the player's save as "uuid.mctomb". */
public class PlayerTombEvents {
    public final Map<UUID, PlayerTombRecords> grv = new ConcurrentHashMap<>();

    public PlayerTombRecords records(UUID playerId) {
        return grv.computeIfAbsent(playerId, PlayerTombRecords::new);
    }

    public void onSaveFile(PlayerEvent.SaveToFile event) {
        Player player = event.getEntity();
        UUID playerId = player.getUUID();
        PlayerTombRecords records = grv.get(playerId);
        if (records == null) {
            return;
        }
        try {
            NbtIo.writeCompressed(records.write(), new File(event.getPlayerDirectory(), playerId + ".mctomb").toPath());
        } catch (IOException e) {
            ModTomb.LOGGER.error("IO", e);
        }
    }
}
