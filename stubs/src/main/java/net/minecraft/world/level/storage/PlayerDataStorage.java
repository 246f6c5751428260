// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;

/** Player data files: <uuid>.dat (gzip NBT) in one directory, the previous one kept as .dat_old. */
public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    public File getPlayerDir() {
        return playerDir;
    }

    public void save(Player player) {
        try {
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            Path dir = playerDir.toPath();
            Path tmp = Files.createTempFile(dir, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, tmp);
            Path dst = dir.resolve(player.getStringUUID() + ".dat");
            if (Files.exists(dst)) {
                Files.copy(dst, dir.resolve(player.getStringUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Failed to save player data for " + player.getStringUUID(), e);
        }
    }

    /** Reads the player's saved data into the player; empty when there is none. */
    public Optional<CompoundTag> load(Player player) {
        Path file = playerDir.toPath().resolve(player.getStringUUID() + ".dat");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return Optional.of(tag);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
