/*
 * Converts attachment values to and from NBT compound tags. load also receives a schema version
 * number along with the registry lookup.
 */
package com.brabefen.synaxis.foundation.physics.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Portable persistence contract for attachment values. */
public interface PortableBodyAttachmentSerializer<T> {
    CompoundTag save(T value, HolderLookup.Provider registries);

    T load(CompoundTag tag, int schemaVersion, HolderLookup.Provider registries);
}
