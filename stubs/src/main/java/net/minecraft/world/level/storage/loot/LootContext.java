// Stand-in for Minecraft: net.minecraft.world.level.storage.loot.LootContext, a plain placeholder written from this program's callers.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
