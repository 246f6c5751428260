// Stand-in for Minecraft: net.minecraft.world.level.saveddata.SavedData, a plain placeholder written from this program's callers.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
