// Stand-in for Minecraft: net.minecraft.sounds.SoundSource, a plain placeholder written from this program's callers.
package net.minecraft.sounds;

public class SoundSource {
}
