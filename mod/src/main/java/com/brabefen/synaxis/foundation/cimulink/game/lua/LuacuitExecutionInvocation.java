/*
 * Bundles everything one loop call needs. The constructor throws IllegalArgumentException when the
 * program or the warm-VM state is missing. It fills other nulls with the program's schema, a frame
 * built from four nulls, the default budget and the DEFAULT_ASYNC_WAIT policy.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;

/**
 * One invocation of a prepared Luacuit program.
 */
record LuacuitExecutionInvocation(
        LuacuitPreparedProgram program,
        ComponentSchema effectiveSchema,
        LuacuitInputFrame frame,
        LuacuitBudget budget,
        LuacuitWarmVmState warmVmState,
        LuacuitEffectiveExecutionPolicy policy
) {
    LuacuitExecutionInvocation {
        if (program == null) {
            throw new IllegalArgumentException("Luacuit execution requires a prepared program");
        }
        if (warmVmState == null) {
            throw new IllegalArgumentException("Luacuit execution requires a warm VM state");
        }
        effectiveSchema = effectiveSchema == null ? program.schema() : effectiveSchema;
        frame = frame == null ? new LuacuitInputFrame(null, null, null, null) : frame;
        budget = budget == null ? LuacuitBudget.DEFAULT : budget;
        policy = policy == null ? LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT : policy;
    }
}
