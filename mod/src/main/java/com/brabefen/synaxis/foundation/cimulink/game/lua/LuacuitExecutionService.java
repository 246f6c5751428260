/*
 * Defines how Luacuit programs are run for each instance id, and how their status, enablement,
 * cancellation and shutdown are handled. Results come back as CompletableFuture values. The submit
 * overloads chain into one abstract six-argument form. The five-argument form uses the program's
 * own schema, or null when the program is null. The policy form drops the policy and delegates, so
 * an implementation that ignores policies only needs to implement the six-argument method.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface LuacuitExecutionService extends AutoCloseable {
    default CompletableFuture<LuacuitExecutionResult> submit(
            LuacuitInstanceId instanceId,
            LuacuitPreparedProgram program,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState
    ) {
        return submit(instanceId, program, program == null ? null : program.schema(), frame, budget, warmVmState);
    }

    CompletableFuture<LuacuitExecutionResult> submit(
            LuacuitInstanceId instanceId,
            LuacuitPreparedProgram program,
            ComponentSchema effectiveSchema,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState
    );

    /**
     * By default the execution policy is discarded; an implementation must override this overload
     * for the policy to have any effect.
     */
    default CompletableFuture<LuacuitExecutionResult> submit(
            LuacuitInstanceId instanceId,
            LuacuitPreparedProgram program,
            ComponentSchema effectiveSchema,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState,
            LuacuitEffectiveExecutionPolicy executionPolicy
    ) {
        return submit(instanceId, program, effectiveSchema, frame, budget, warmVmState);
    }

    Optional<LuacuitExecutionStatus> status(LuacuitInstanceId instanceId);

    void disable(LuacuitInstanceId instanceId);

    void enable(LuacuitInstanceId instanceId);

    boolean cancel(LuacuitInstanceId instanceId);

    /**
     * Redeclared without a throws clause, so callers of close need not handle checked exceptions.
     */
    @Override
    void close();
}
