// Stand-in for Create's com.simibubi.create.content.contraptions.IControlContraption: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;

/** A block entity that drives a controlled contraption entity. */
public interface IControlContraption {

    boolean isAttachedTo(AbstractContraptionEntity contraption);

    void attach(ControlledContraptionEntity contraption);

    void onStall();

    boolean isValid();

    BlockPos getBlockPosition();
}
