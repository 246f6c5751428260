/*
 * Links stacks to a terminal block when another mod provides the controller item. It checks
 * whether that mod is loaded and whether a stack is its controller item. storeLinkedTweakerminal
 * writes a block position into the stack's custom data, and linkedTweakerminal reads it back, so
 * both must keep the same root and key names.
 */
package com.brabefen.synaxis.foundation.input.tweak;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class TweakControllerCompat {
    /**
     * Checked against the mod list, and also used as the namespace of the controller's item id.
     */
    public static final String MOD_ID = "create_tweaked_controllers";

    private static final ResourceLocation TWEAKED_LINKED_CONTROLLER_ID =
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "tweaked_linked_controller");
    /**
     * Keeping the position inside this compound leaves the stack's other custom data entries
     * untouched.
     */
    private static final String ROOT_KEY = "SynaxisTweakerminal";
    private static final String POS_KEY = "Pos";

    private TweakControllerCompat() {
    }

    public static boolean isLoaded() {
        // Any RuntimeException from the mod list lookup counts as the mod being absent.
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isTweakedLinkedController(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isLoaded()) {
            return false;
        }

        return TWEAKED_LINKED_CONTROLLER_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static void storeLinkedTweakerminal(ItemStack stack, BlockPos pos) {
        if (stack == null || stack.isEmpty() || pos == null) {
            return;
        }

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> {
                    // A missing root, or a root key holding a non-compound tag, is replaced by a
                    // new compound; an existing compound keeps its other entries and only the
                    // position is overwritten.
                    CompoundTag root = tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)
                            ? tag.getCompound(ROOT_KEY)
                            : new CompoundTag();
                    // BlockPos.asLong packs the three coordinates into one long, and BlockPos.of
                    // unpacks it on read.
                    root.putLong(POS_KEY, pos.asLong());
                    tag.put(ROOT_KEY, root);
                }
        );
    }

    @Nullable
    public static BlockPos linkedTweakerminal(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return null;
        }

        CompoundTag root = tag.getCompound(ROOT_KEY);
        // The tag type is checked, so a position stored under any other type reads as no link.
        if (!root.contains(POS_KEY, Tag.TAG_LONG)) {
            return null;
        }

        return BlockPos.of(root.getLong(POS_KEY));
    }
}
