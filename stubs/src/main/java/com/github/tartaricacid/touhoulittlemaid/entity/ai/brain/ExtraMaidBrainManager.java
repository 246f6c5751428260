// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

import java.util.ArrayList;
import java.util.List;

/** The extra brain parts plugins added, in order. */
public class ExtraMaidBrainManager {
    private final List<IExtraMaidBrain> extraMaidBrains = new ArrayList<>();

    public void addExtraMaidBrain(IExtraMaidBrain brain) {
        extraMaidBrains.add(brain);
    }

    public List<IExtraMaidBrain> getExtraMaidBrains() {
        return List.copyOf(extraMaidBrains);
    }
}
