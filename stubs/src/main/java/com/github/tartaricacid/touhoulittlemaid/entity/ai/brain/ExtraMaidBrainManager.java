// Stand-in for the mod com.github.tartaricacid: com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager, a plain placeholder written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

public class ExtraMaidBrainManager {
}
