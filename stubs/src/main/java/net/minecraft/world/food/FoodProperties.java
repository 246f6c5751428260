// Stand-in for Minecraft: net.minecraft.world.food.FoodProperties, a plain placeholder written from this program's callers.
package net.minecraft.world.food;

public class FoodProperties {
}
