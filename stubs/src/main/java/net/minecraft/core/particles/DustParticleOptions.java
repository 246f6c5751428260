// Stand-in for Minecraft: net.minecraft.core.particles.DustParticleOptions, a plain placeholder written from this program's callers.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
