// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

/** A plugin of the mod: it gets the mod's managers to add tasks and brain parts. */
public interface ILittleMaid {
    default void addMaidTask(TaskManager manager) {
    }

    default void addExtraMaidBrain(ExtraMaidBrainManager manager) {
    }
}
