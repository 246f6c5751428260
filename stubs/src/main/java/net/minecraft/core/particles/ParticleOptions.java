// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: a plain replacement written from this program's callers.
package net.minecraft.core.particles;

/** What a particle looks like. Particles are not drawn here. */
public interface ParticleOptions {
}
