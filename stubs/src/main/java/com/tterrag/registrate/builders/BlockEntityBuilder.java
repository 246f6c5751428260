// Stand-in for Registrate's com.tterrag.registrate.builders.BlockEntityBuilder: a plain replacement written from this program's callers.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateTagsProvider;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityBuilder<T extends BlockEntity, P>
        extends AbstractBuilder<BlockEntityType<?>, BlockEntityType<T>, P, BlockEntityBuilder<T, P>, BlockEntityEntry<T>> {

    /**
     * Makes a block entity of the registered type. The type parameter is given as a wildcard so
     * that a constructor reference (even one of several constructors) fixes T.
     */
    @FunctionalInterface
    public interface BlockEntityFactory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    private final BlockEntityFactory<T> factory;
    private final List<NonNullSupplier<? extends Block>> validBlocks = new ArrayList<>();
    private NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer;
    private NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visualFactory;
    private boolean renderNormally = true;

    public BlockEntityBuilder(AbstractRegistrate<?> owner, P parent, String name, BlockEntityFactory<T> factory) {
        super(owner, parent, name, Registries.BLOCK_ENTITY_TYPE);
        this.factory = factory;
    }

    @SafeVarargs
    public final BlockEntityBuilder<T, P> validBlocks(NonNullSupplier<? extends Block>... blocks) {
        validBlocks.addAll(List.of(blocks));
        return this;
    }

    public BlockEntityBuilder<T, P> validBlock(NonNullSupplier<? extends Block> block) {
        validBlocks.add(block);
        return this;
    }

    public BlockEntityBuilder<T, P> renderer(
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        this.renderer = renderer;
        return this;
    }

    public BlockEntityBuilder<T, P> visual(NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visualFactory) {
        return visual(visualFactory, true);
    }

    public BlockEntityBuilder<T, P> visual(NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visualFactory, boolean renderNormally) {
        this.visualFactory = visualFactory;
        this.renderNormally = renderNormally;
        return this;
    }

    public NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> getRenderer() {
        return renderer;
    }

    public NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> getVisualFactory() {
        return visualFactory;
    }

    public boolean rendersNormally() {
        return renderNormally;
    }

    @Override
    protected void onRegister(BlockEntityEntry<T> entry) {
        if (renderer != null) {
            getOwner().addBlockEntityRenderer(entry, renderer);
        }
    }

    @Override
    protected BlockEntityType<T> createEntry() {
        Set<Block> blocks = new LinkedHashSet<>();
        for (NonNullSupplier<? extends Block> block : validBlocks) {
            blocks.add(block.get());
        }
        BlockEntityType<T>[] holder = newHolder();
        holder[0] = new BlockEntityType<>((pos, state) -> factory.create(holder[0], pos, state), blocks);
        return holder[0];
    }

    @SuppressWarnings("unchecked")
    private BlockEntityType<T>[] newHolder() {
        return (BlockEntityType<T>[]) new BlockEntityType<?>[1];
    }

    @Override
    protected BlockEntityEntry<T> createEntryWrapper(AbstractRegistrate<?> owner, ResourceLocation id) {
        return new BlockEntityEntry<>(owner, Registries.BLOCK_ENTITY_TYPE, id, this::build0);
    }

    @Override
    protected ProviderType<RegistrateTagsProvider> tagProviderType() {
        return ProviderType.BLOCK_TAGS;
    }

    @Override
    protected String descriptionKind() {
        return "block_entity_type";
    }
}
