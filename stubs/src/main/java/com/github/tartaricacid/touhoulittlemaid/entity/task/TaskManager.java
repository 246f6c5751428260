// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The maid tasks by uid, in the order added. */
public class TaskManager {
    private final Map<ResourceLocation, IMaidTask> tasks = new LinkedHashMap<>();

    public void add(IMaidTask task) {
        if (tasks.containsKey(task.getUid())) {
            throw new IllegalArgumentException("Maid task " + task.getUid() + " is already added");
        }
        tasks.put(task.getUid(), task);
    }

    public Optional<IMaidTask> getTask(ResourceLocation uid) {
        return Optional.ofNullable(tasks.get(uid));
    }

    public List<IMaidTask> getTasks() {
        return List.copyOf(tasks.values());
    }
}
