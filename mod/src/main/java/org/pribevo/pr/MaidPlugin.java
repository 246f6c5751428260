/*
 * Acts as the Touhou Little Maid extension entry point, found through its annotation. It hands the
 * maid task manager to MaidTaskManager.init and adds one MaidBrain instance as an extra maid
 * brain.
 */
package org.pribevo.pr;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import org.pribevo.pr.Content.Compact.Maid.MaidBrain;
import org.pribevo.pr.Content.Compact.Maid.MaidTaskManager;

@LittleMaidExtension
public final class MaidPlugin implements ILittleMaid {
    @Override
    public void addMaidTask(TaskManager manager) {
        MaidTaskManager.init(manager);
    }

    @Override
    public void addExtraMaidBrain(ExtraMaidBrainManager manager) {
        manager.addExtraMaidBrain(new MaidBrain());
    }
}
