// Stand-in for Create's com.simibubi.create.content.redstone.link.IRedstoneLinkable: a plain replacement written from this program's callers.
package com.simibubi.create.content.redstone.link;

import net.createmod.catnip.data.Couple;

import net.minecraft.core.BlockPos;

/** A member of a wireless redstone network: it may transmit a strength and may listen. */
public interface IRedstoneLinkable {

    int getTransmittedStrength();

    void setReceivedStrength(int power);

    boolean isListening();

    boolean isAlive();

    /** The two frequency items that name the network. */
    Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey();

    BlockPos getLocation();
}
