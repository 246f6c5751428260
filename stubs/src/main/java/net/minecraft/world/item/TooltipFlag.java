// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: a plain replacement written from this program's callers.
package net.minecraft.world.item;

/** Whether a tooltip is shown with advanced details. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

    default boolean isCreative() {
        return false;
    }
}
