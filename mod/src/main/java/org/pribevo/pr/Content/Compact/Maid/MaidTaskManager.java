package org.pribevo.pr.Content.Compact.Maid;

import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

/**
 * MaidPlugin hands the maid mod's task manager here. This mod has no maid tasks of its own yet, so
 * nothing is added.
 */
public final class MaidTaskManager {
    private MaidTaskManager() {}

    public static void init(TaskManager manager) {
    }
}
