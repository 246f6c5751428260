// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.api.task;

import net.minecraft.resources.ResourceLocation;

/** A job a maid can be given; identified by its uid. */
public interface IMaidTask {
    ResourceLocation getUid();
}
