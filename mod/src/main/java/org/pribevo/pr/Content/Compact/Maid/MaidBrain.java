package org.pribevo.pr.Content.Compact.Maid;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.IExtraMaidBrain;

/**
 * Added to every maid's brain by MaidPlugin. It adds no memory or sensor types of its own, so the
 * interface defaults stand.
 */
public class MaidBrain implements IExtraMaidBrain {
}
