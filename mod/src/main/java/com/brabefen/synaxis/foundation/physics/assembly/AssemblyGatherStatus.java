/*
 * Gather outcome codes; only SUCCESS makes AssemblyGatherResult.success() return true.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

public enum AssemblyGatherStatus {
    SUCCESS,
    TOO_MANY_BLOCKS,
    NO_BLOCKS
}
