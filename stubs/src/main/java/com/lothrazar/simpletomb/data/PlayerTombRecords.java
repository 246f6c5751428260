// Stand-in for Simple Tomb's com.lothrazar.simpletomb.data.PlayerTombRecords: a plain replacement written from this program's callers.
package com.lothrazar.simpletomb.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The graves of one player, each kept as a tag, oldest first. */
public class PlayerTombRecords {
    private final UUID playerId;
    private final List<CompoundTag> graves = new ArrayList<>();

    public PlayerTombRecords(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public void add(CompoundTag grave) {
        graves.add(grave.copy());
    }

    public List<CompoundTag> getGraves() {
        return List.copyOf(graves);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("player", playerId);
        ListTag list = new ListTag();
        for (CompoundTag grave : graves) {
            list.add(grave.copy());
        }
        tag.put("graves", list);
        return tag;
    }

    public static PlayerTombRecords read(CompoundTag tag) {
        PlayerTombRecords records = new PlayerTombRecords(tag.getUUID("player"));
        ListTag list = tag.getList("graves", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            records.graves.add(list.getCompound(i).copy());
        }
        return records;
    }
}
