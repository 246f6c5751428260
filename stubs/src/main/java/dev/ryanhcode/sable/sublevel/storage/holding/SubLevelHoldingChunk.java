// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** A level chunk that holds unloaded bodies (those whose position was in it when they unloaded). */
public class SubLevelHoldingChunk {
    private final ChunkPos pos;
    private final List<SavedSubLevelPointer> pointers = new ArrayList<>();

    public SubLevelHoldingChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public List<SavedSubLevelPointer> getSubLevelPointers() {
        return List.copyOf(pointers);
    }

    public void add(SavedSubLevelPointer pointer) {
        pointers.removeIf(p -> p.uuid().equals(pointer.uuid()));
        pointers.add(pointer);
    }

    public boolean remove(UUID uuid) {
        return pointers.removeIf(p -> p.uuid().equals(uuid));
    }

    public boolean isEmpty() {
        return pointers.isEmpty();
    }
}
