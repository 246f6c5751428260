// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a plain replacement written from this program's callers.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModLoader;

/** A creative inventory tab: title, icon, placement and the items it lists. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;
    private final List<ResourceLocation> tabsAfter;
    private ItemStack iconItemStack;
    private Collection<ItemStack> displayItems = List.of();
    private Set<ItemStack> displayItemsSearchTab = Set.of();

    CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
        this.tabsAfter = List.copyOf(builder.tabsAfter);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        if (iconItemStack == null) {
            iconItemStack = iconGenerator.get();
        }
        return iconItemStack;
    }

    public List<ResourceLocation> tabsBefore() {
        return tabsBefore;
    }

    public List<ResourceLocation> tabsAfter() {
        return tabsAfter;
    }

    /**
     * Runs the tab's item generator, then (as NeoForge's hook does) posts BuildCreativeModeTabContentsEvent for a
     * registered tab, and keeps what both list.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> tab = new ArrayList<>();
        // The search set goes by ItemStack identity, because this stub's ItemStack does not
        // override equals; vanilla merges search entries that have the same item and components.
        Set<ItemStack> search = new LinkedHashSet<>();
        Output output = (stack, visibility) -> {
            // Every stack is taken as given. Vanilla throws on a count other than one and on the
            // same stack added twice to the tab, and it skips items not enabled by the feature
            // flags.
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) {
                tab.add(stack);
            }
            if (visibility != TabVisibility.PARENT_TAB_ONLY) {
                search.add(stack);
            }
        };
        displayItemsGenerator.accept(parameters, output);
        BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).ifPresent(key ->
                ModLoader.buildCreativeTabContents(this, key).getEntries().forEach(entry -> output.accept(entry.stack(), entry.visibility())));
        this.displayItems = List.copyOf(tab);
        // Set.copyOf does not keep insertion order, so the search list loses the order the items
        // were added in; vanilla's linked set keeps that order.
        this.displayItemsSearchTab = Set.copyOf(search);
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return displayItemsSearchTab;
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            for (ResourceKey<CreativeModeTab> tab : tabs) {
                tabsBefore.add(tab.location());
            }
            return this;
        }

        public Builder withTabsBefore(ResourceLocation... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        @SafeVarargs
        public final Builder withTabsAfter(ResourceKey<CreativeModeTab>... tabs) {
            for (ResourceKey<CreativeModeTab> tab : tabs) {
                tabsAfter.add(tab.location());
            }
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }

    /** Where an item listed by a tab shows up. */
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    /** What the item generator is given (no feature flags or registries here). */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item, TabVisibility visibility) {
            accept(new ItemStack(item), visibility);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) {
            stacks.forEach(stack -> accept(stack, visibility));
        }

        default void acceptAll(Collection<ItemStack> stacks) {
            acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
