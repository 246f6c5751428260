// Stand-in for Minecraft: net.minecraft.client.resources.sounds.AbstractTickableSoundInstance, a plain placeholder written from this program's callers.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
