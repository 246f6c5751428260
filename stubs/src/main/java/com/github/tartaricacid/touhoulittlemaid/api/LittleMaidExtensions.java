// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtensions: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

/** Runs plugins the way the mod does at start-up: tasks first, then brains. */
public final class LittleMaidExtensions {
    private LittleMaidExtensions() {
    }

    /** Calls each plugin whose class carries @LittleMaidExtension; others are skipped. */
    public static void load(Iterable<? extends ILittleMaid> plugins, TaskManager tasks, ExtraMaidBrainManager brains) {
        for (ILittleMaid plugin : plugins) {
            if (!plugin.getClass().isAnnotationPresent(LittleMaidExtension.class)) {
                continue;
            }
            plugin.addMaidTask(tasks);
            plugin.addExtraMaidBrain(brains);
        }
    }
}
