// Stand-in for NeoForge's net.neoforged.neoforge.entity.IEntityWithComplexSpawn: a plain replacement written from this program's callers.
package net.neoforged.neoforge.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * An entity that sends a client more than its type, id, position and rotation when it spawns there.
 */
public interface IEntityWithComplexSpawn {
    /** Server side: writes what the client's copy needs. */
    void writeSpawnData(RegistryFriendlyByteBuf buffer);

    /** Client side: reads what writeSpawnData wrote into the client's copy. */
    void readSpawnData(RegistryFriendlyByteBuf additionalData);
}
