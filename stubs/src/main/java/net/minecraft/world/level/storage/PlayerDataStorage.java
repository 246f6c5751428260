// Stand-in for Minecraft: net.minecraft.world.level.storage.PlayerDataStorage, a plain placeholder written from this program's callers.
package net.minecraft.world.level.storage;

public class PlayerDataStorage {
}
