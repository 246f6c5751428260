// Stand-in for Create's com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation: a plain replacement written from this program's callers.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A block entity that adds lines to the goggles overlay. */
public interface IHaveGoggleInformation {

    /** Adds lines to the tooltip; returns true when something was added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }
}
