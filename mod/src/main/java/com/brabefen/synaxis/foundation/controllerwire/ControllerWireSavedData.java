/*
 * Persists the controller-wire connections of one server level as saved data. get asks the level's
 * data storage for the entry under DATA_NAME, which either loads it through load or builds an
 * empty one, and returns only its manager; save passes the tag to that manager.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ControllerWireSavedData extends SavedData {

    private static final String DATA_NAME = "synaxis_controller_wire";

    /**
     * Every change the manager reports marks this data dirty, so the level writes it on its next
     * save.
     */
    private final ControllerWireNetworkManager manager = new ControllerWireNetworkManager(this::setDirty);

    private ControllerWireSavedData() {
    }

    public static SavedData.Factory<ControllerWireSavedData> factory() {
        return new SavedData.Factory<>(ControllerWireSavedData::new, ControllerWireSavedData::load);
    }

    public static ControllerWireNetworkManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME).manager;
    }

    private static ControllerWireSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ControllerWireSavedData data = new ControllerWireSavedData();
        data.manager.load(tag);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return manager.save(tag);
    }
}
