/*
 * Takes over the tomb records' per-player save handler so that the disk write happens off the
 * event's thread. The original onSaveFile body is always cancelled at its head. If the shared grv
 * map holds a record for the saving player, that record is turned into an NBT tag at once, and
 * only the file write is handed to IOUtilities.withIOWorker. A player with no record gets no file
 * written.
 */
package org.pribevo.pr.mixin.Optimizations.SimpleTomb;

import com.lothrazar.simpletomb.ModTomb;
import com.lothrazar.simpletomb.data.PlayerTombRecords;
import com.lothrazar.simpletomb.event.PlayerTombEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerTombEvents.class, remap = false)
public abstract class PlayerTombEventsMixin {
    @Shadow
    @Final
    public Map<UUID, PlayerTombRecords> grv;

    @Inject(at = @At("HEAD"), method = "onSaveFile", cancellable = true)
    public void onOnSaveFile(PlayerEvent.SaveToFile event, CallbackInfo ci) {
        ci.cancel();
        Player player = event.getEntity();
        UUID playerUUID = player.getUUID();
        if (this.grv.containsKey(playerUUID)) {
            PlayerTombRecords dataToSave = this.grv.get(playerUUID);
            // write() runs here, on the thread firing the event. The lambda below captures only
            // the finished tag, the directory and the UUID.
            CompoundTag data = dataToSave.write();
            File playerDir = event.getPlayerDirectory();
            IOUtilities.withIOWorker(() -> {
                try {
                    // The target is <player directory>/<uuid>.mctomb. FileOutputStream creates or
                    // truncates it, and the try-with-resources closes it.
                    File mctomb = new File(playerDir, playerUUID + ".mctomb");
                    try (FileOutputStream fileoutputstream = new FileOutputStream(mctomb)) {
                        NbtIo.writeCompressed(data, fileoutputstream);
                    }
                }
                catch (IOException e) {
                    // Failures are only logged, because the event handler may already have
                    // returned and there is no caller to report to.
                    ModTomb.LOGGER.error("IO", e);
                }
            });
        }
    }
}
