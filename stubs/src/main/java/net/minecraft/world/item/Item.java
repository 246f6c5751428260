// Stand-in for Minecraft's net.minecraft.world.item.Item: a plain replacement written from this program's callers.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** An item kind: its stack size, remainder, default data components and use hooks. */
public class Item implements ItemLike {
    /** The item placed by each block (filled by BlockItem). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final Item craftingRemainingItem;
    private final Map<DataComponentType<?>, Object> components;
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.components = Map.copyOf(properties.components);
    }

    /** The item of a block, or AIR when the block has none. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Whether the item is in the tag (tags are bound with bindTags, as a tag loader would). */
    public boolean is(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    public Set<TagKey<Item>> getTags() {
        return Set.copyOf(tags);
    }

    public void bindTags(Collection<TagKey<Item>> boundTags) {
        tags.clear();
        tags.addAll(boundTags);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    /** The default value of a data component on stacks of this item, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getDefaultComponent(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            // as Util.makeDescriptionId("item", key) forms it from the item's registry id
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = key == null ? "item." + getClass().getSimpleName() : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** NeoForge's IItemExtension hook, called before the block is used; a result other than PASS ends the use. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Ticks of use before finishUsingItem runs; 0 for items that are not used over time. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Runs when the use time is up; returns what is left in hand. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    /** Settings an item is made with. */
    public static class Properties {
        int maxStackSize = 64;
        Item craftingRemainingItem;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxStackSize = 1;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }

    /** What a tooltip is built with (no registries here). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
