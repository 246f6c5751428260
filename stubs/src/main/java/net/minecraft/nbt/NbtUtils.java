// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + tag);
        }
        int[] a = array.getAsArray();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** A block position as an int array [x, y, z]. */
    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    /** A block state as {Name: block id, Properties: {name: value}} (no Properties when the block has none). */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                properties.putString(entry.getKey().getName(), valueName(entry.getKey(), entry.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** Reads what writeBlockState wrote: air for an unknown block, the default value for an unknown property value. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.get().value().getStateDefinition().getProperty(name);
            if (property != null) {
                state = withValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    /**
     * Gives only the compound's plain SNBT text; Minecraft's version first packs the structure's
     * block palette into a compact form and pretty-prints it.
     */
    public static String structureToSnbt(CompoundTag tag) {
        return tag.toString();
    }

    /**
     * Only parses the text; Minecraft's version also unpacks the packed structure form that its
     * structureToSnbt writes, so packed files read differently here.
     */
    public static CompoundTag snbtToStructure(String text) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return TagParser.parseTag(text);
    }
}
