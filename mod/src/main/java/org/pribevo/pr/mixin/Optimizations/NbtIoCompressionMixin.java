/*
 * Makes NBT's compressed output use GZIP at deflate level 1, the fastest setting, which trades
 * file size for speed.
 */
package org.pribevo.pr.mixin.Optimizations;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.NbtIo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NbtIo.class)
public abstract class NbtIoCompressionMixin {
    // GZIP 压缩等级改为 1
    @Redirect(
            method = "createCompressorStream",
            at = @At(value = "NEW", target = "java/util/zip/GZIPOutputStream")
    )
    private static GZIPOutputStream redirectGzip(OutputStream out) throws IOException {
        // The anonymous subclass's initializer runs after the GZIPOutputStream constructor, and it
        // sets the level on the inherited protected Deflater before any NBT data is deflated.
        return new GZIPOutputStream(out) {{
            this.def.setLevel(1);
        }};
    }
}
