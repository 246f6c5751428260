/*
 * Takes over player saving. Serialization happens on the calling thread into a copied tag. The
 * file write is handed to a NeoForge IO worker, and the player-saving event is then sent back to
 * the server thread. The write goes to a temporary file first, then replaces the player's .dat
 * file, keeping the previous file as .dat_old.
 */
package org.pribevo.pr.mixin.Optimizations;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.event.EventHooks;

import org.pribevo.pr.C6C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerDataStorage.class, remap = false, priority = 2001)
public abstract class PlayerDataStorageMixin {

    @Shadow public abstract File getPlayerDir();

    /**
     * require = 0 lets the game start even if this injection finds no target. When it applies, the
     * cancel is unconditional, so the original save body never runs.
     */
    @Inject(method = "save", at = @At("HEAD"), cancellable = true, require = 0)
    public void onSave(Player player, CallbackInfo ci) {
        ci.cancel(); // 彻底接管，阻断原版以及其他MOD的注入

        CompoundTag snapshot;
        try {
            // If serialization throws, the failure is logged and nothing is written, leaving the
            // last saved file in place.
            snapshot = player.saveWithoutId(new CompoundTag()).copy(); // 防止并发修改导致的并发崩溃
        } catch (Exception e) {
            C6C.LOGGER.warn("Failed to serialize player {}", player.getName().getString(), e);
            return;
        }

        UUID uuid = player.getUUID();
        File playerDir = this.getPlayerDir();
        // Both values come from the same directory: the Path builds the file names, and the File
        // is what the saving event receives.
        Path baseDir = this.getPlayerDir().toPath();

        // 获取服务器实例，用于在保存完成后安全抛回主线程触发事件
        MinecraftServer server = player.getServer();

        // Everything inside this lambda runs on the IO worker. That is why it reads only the
        // copied snapshot and the values captured above, and touches no live player state.
        IOUtilities.withIOWorker(() -> {
            try {
                // 创建临时文件
                Path tmp = Files.createTempFile(baseDir, uuid + "-", ".dat");
                // 写入并进行Gzip压缩
                IOUtilities.writeNbtCompressed(snapshot, tmp);
                // 安全地替换原文件 (防空档期玩家数据丢失)
                Path dst = baseDir.resolve(uuid + ".dat");
                Path bak = baseDir.resolve(uuid + ".dat_old");
                // The temporary file is written in full before this call. Util.safeReplaceFile
                // moves the current file to the .dat_old backup and then puts the temporary file
                // in its place.
                Util.safeReplaceFile(dst, tmp, bak);

                // 抛回主线程触发事件，以兼容其他原版/Mod机制
                if (server != null && !server.isShutdown() && !server.isStopped()) {
                    // The event runs on the server thread only after the write succeeds, and it is
                    // dropped if the server is gone or stopping.
                    server.execute(() -> {
                        EventHooks.firePlayerSavingEvent(player, playerDir, uuid.toString());
                    });
                }

            } catch (Exception e) {
                // Any I/O failure is logged here, and the event is not fired.
                C6C.LOGGER.warn("Async save failed for {}", uuid, e);
            }
        });
    }
}
