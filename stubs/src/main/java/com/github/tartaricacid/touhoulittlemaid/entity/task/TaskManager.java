// Stand-in for the mod com.github.tartaricacid: com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager, a plain placeholder written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

public class TaskManager {
}
