// Stand-in for Minecraft: net.minecraft.client.sounds.SoundManager, a plain placeholder written from this program's callers.
package net.minecraft.client.sounds;

public class SoundManager {
}
