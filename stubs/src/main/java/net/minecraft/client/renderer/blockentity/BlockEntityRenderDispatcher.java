// Stand-in for Minecraft: net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Holds one renderer per block entity type, made anew on each resource reload; draws nothing. */
public class BlockEntityRenderDispatcher {
    private final Font font;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    public BlockEntityRenderDispatcher(Font font) {
        this.font = font;
    }

    /** Makes the renderers from the registered providers (no resources are loaded here). */
    public void onResourceManagerReload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(font));
    }

    /** The renderer for the block entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
