// Stand-in for Minecraft: net.minecraft.client.renderer.MultiBufferSource, a plain replacement written from this program's callers.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate() {
        return new BufferSource();
    }

    /** Keeps one BufferBuilder per render type until a batch is ended. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return builders.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode(), type.format()));
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = builders.remove(renderType);
            if (builder != null) {
                MeshData mesh = builder.build();
                if (mesh != null) {
                    renderType.setupRenderState();
                    BufferUploader.drawWithShader(mesh);
                    renderType.clearRenderState();
                }
            }
        }

        public void endBatch() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) {
                endBatch(type);
            }
        }

        /**
         * Ends every open batch, whereas Minecraft's endLastBatch ends only the batch of the last
         * shared render type and leaves fixed buffers open.
         */
        public void endLastBatch() {
            endBatch();
        }
    }
}
