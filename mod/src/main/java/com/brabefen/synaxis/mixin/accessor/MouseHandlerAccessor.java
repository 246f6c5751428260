/*
 * Exposes MouseHandler internals through a mixin accessor: setters for the left, middle and right
 * pressed flags and getters for the cursor position, used by casting a MouseHandler instance to
 * this interface.
 */
package com.brabefen.synaxis.mixin.accessor;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    @Accessor("isLeftPressed")
    void synaxis$setLeftPressed(boolean leftPressed);

    @Accessor("isMiddlePressed")
    void synaxis$setMiddlePressed(boolean middlePressed);

    @Accessor("isRightPressed")
    void synaxis$setRightPressed(boolean rightPressed);

    @Accessor("xpos")
    double synaxis$getXpos();

    @Accessor("ypos")
    double synaxis$getYpos();
}
