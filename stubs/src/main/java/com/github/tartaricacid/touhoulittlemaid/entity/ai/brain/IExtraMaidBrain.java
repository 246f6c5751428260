// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.IExtraMaidBrain: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

/** An extra part added to every maid's brain. */
public interface IExtraMaidBrain {
}
