/*
 * Component type that runs a prepared script program and exposes its results as outputs. evaluate
 * only publishes outputs cached in LuacuitMemory. step gathers inputs, stored state, bus and
 * physics snapshots into an input frame, then runs the program either synchronously on a shared
 * engine or asynchronously through the execution service, keeping the pending future in memory. At
 * the start of each step, any finished async result is applied: outputs, state patch, console and
 * watch values, changed bus writes to matching plant inputs, and wireless state or commands. The
 * step may first wait for that result if the resolved policy says so. Diagnostics or exceptional
 * completion halt the memory, after which no new runs start.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class LuacuitComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:luacuit");
    /**
     * Shared by every instance built with the no-argument constructor, so async runs from those
     * components go through one service.
     */
    private static final AsyncLuacuitExecutionService SHARED_SERVICE = new AsyncLuacuitExecutionService();
    /**
     * One synchronous engine is shared statically by all components for policies that run inline.
     */
    private static final LuacuitExecutionEngine SYNC_ENGINE = new LuacuitExecutionEngine();

    private final LuacuitExecutionService executionService;

    public LuacuitComponent() {
        this(SHARED_SERVICE);
    }

    /**
     * A null service is rejected here, so step can call it without checks.
     */
    public LuacuitComponent(LuacuitExecutionService executionService) {
        if (executionService == null) {
            throw new IllegalArgumentException("Luacuit component requires an execution service");
        }
        this.executionService = executionService;
    }

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // A non-Luacuit config falls back to the default config, giving the schema of an
        // unconfigured script.
        return config(config).schema();
    }

    @Override
    public ComponentConfig defaultConfig() {
        // Empty source with a DEFINITION_ERROR diagnostic attached, so an unconfigured component
        // reports why it does nothing.
        return new LuacuitComponentConfig(
            "",
            LuacuitBudget.DEFAULT,
            null,
            new LuacuitDiagnostic(LuacuitDiagnosticKind.DEFINITION_ERROR, "No Luacuit script configured")
        );
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return new LuacuitMemory(config(config));
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        LuacuitComponentConfig luacuit = config(config);
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Outputs are served from memory, so no output depends directly on an input.
        // 输出来自内存，因此没有输出直接依赖输入。
        luacuit.schema().outputs().forEach(port -> dependencies.put(port.name(), Set.of()));
        // The third flag follows bus or wireless enablement; the supported domains list GAME_TICK
        // and PHYSICS_SUBSTEP_CONTROL but not the readonly substep.
        return new ComponentSemantics(
            true,
            true,
            luacuit.apiProfile().busEnabled() || luacuit.apiProfile().wirelessEnabled(),
            Set.of(
                ExecutionDomain.GAME_TICK,
                ExecutionDomain.PHYSICS_SUBSTEP_CONTROL
            ),
            dependencies
        );
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        LuacuitComponentConfig luacuit = config(config);
        LuacuitMemory state = memory(memory);
        // Ports the script has not yet written fall back to their schema default value.
        for (PortDef port : luacuit.schema().outputs()) {
            out.write(new OutputPort(port.name()), state.outputSnapshot().getOrDefault(port.name(), port.defaultValue()));
        }
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        LuacuitComponentConfig luacuit = config(config);
        LuacuitMemory state = memory(memory);
        // The policy is resolved again on every step, from the config and the current context.
        LuacuitEffectiveExecutionPolicy policy = LuacuitExecutionPolicyResolver.resolve(luacuit, ctx);
        // A zero-wait pass applies a result that has already finished, without blocking.
        awaitAndApplyCompletedResult(ctx, luacuit, state, 0L);
        // This may block up to waitNanos for a run launched in an earlier step.
        if (policy.waitsForAsyncResult()) {
            awaitAndApplyCompletedResult(ctx, luacuit, state, policy.waitNanos());
        }
        // An uncompilable config drops the warm VM and starts nothing, although any finished
        // result was still applied above.
        if (!luacuit.compilable()) {
            state.clearWarmVm();
            return;
        }
        // A halted instance launches no new runs.
        if (state.halted()) {
            return;
        }
        // A still-running future blocks new submissions, so each instance has at most one pending
        // run; finished futures were already applied and cleared above.
        if (state.inFlight().filter(future -> !future.isDone()).isPresent()) {
            return;
        }
        // Inputs are read in schema order, and the LinkedHashMap keeps that order for the frame.
        Map<String, SignalValue> inputs = new LinkedHashMap<>();
        for (PortDef port : luacuit.schema().inputs()) {
            inputs.put(port.name(), in.read(new InputPort(port.name())));
        }
        // The owner may be absent; the frame then carries CimulinkExecutionOwner.EMPTY, and the
        // bus snapshot comes back EMPTY because of the null owner.
        CimulinkExecutionOwner owner = ctx.owner().orElse(null);
        LuacuitInputFrame frame = new LuacuitInputFrame(
            ctx,
            inputs,
            new LuacuitStateSnapshot(state.stateSnapshot()),
            luacuit.apiProfile().busEnabled()
                ? LuacuitBusSnapshots.snapshot(ctx.services(), owner, ctx.domain(), state.busReadPrefetchSet(luacuit))
                : LuacuitBusSnapshot.EMPTY,
            LuacuitPhysSnapshots.snapshot(owner),
            owner == null ? CimulinkExecutionOwner.EMPTY : owner,
            luacuit.apiProfile()
        );
        LuacuitExecutionInvocation invocation = new LuacuitExecutionInvocation(
            luacuit.preparedProgram(),
            luacuit.schema(),
            frame,
            luacuit.budget(),
            state.warmVmState(),
            policy
        );
        // A synchronous run applies its result in the same step and stores no future.
        if (policy.synchronous()) {
            applyExecutionResult(ctx, luacuit, state, SYNC_ENGINE.execute(invocation, new LuacuitExecutionHandle()));
            return;
        }
        // An asynchronous run stores its future as in-flight, keyed by this instance's id, for
        // later steps to pick up.
        state.setInFlight(executionService.submit(
            state.instanceId(),
            luacuit.preparedProgram(),
            luacuit.schema(),
            frame,
            luacuit.budget(),
            state.warmVmState(),
            policy
        ));
        // Waiting right after submission lets a fast run's outputs land within this same step.
        if (policy.waitsForAsyncResult()) {
            awaitAndApplyCompletedResult(ctx, luacuit, state, policy.waitNanos());
        }
    }

    private void awaitAndApplyCompletedResult(EvalContext ctx, LuacuitComponentConfig config, LuacuitMemory memory, long waitNanos) {
        CompletableFuture<LuacuitExecutionResult> future = memory.inFlight().orElse(null);
        if (future == null) {
            return;
        }
        // The call only blocks when the run is unfinished and the wait is positive; with zero it
        // just checks for a done result.
        if (!future.isDone() && waitNanos > 0L) {
            try {
                future.get(waitNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException timeoutException) {
                return;
            } catch (InterruptedException interruptedException) {
                // The interrupt flag is restored, and the future is left for a later step.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ignored) {
                // Completed exceptionally; applyCompletedResult converts it to a runtime diagnostic.
                // 异常完成；applyCompletedResult 会把它转换为 runtime 诊断。
            }
        }
        applyCompletedResult(ctx, config, memory);
    }

    private void applyCompletedResult(EvalContext ctx, LuacuitComponentConfig config, LuacuitMemory memory) {
        CompletableFuture<LuacuitExecutionResult> future = memory.inFlight().orElse(null);
        if (future == null || !future.isDone()) {
            return;
        }
        LuacuitExecutionResult result;
        try {
            // join rethrows exceptional completion or cancellation as a RuntimeException, which is
            // turned into a FAULTED halt below.
            result = future.join();
        } catch (RuntimeException runtimeException) {
            memory.clearInFlight();
            // The diagnostic text is the exception message, or the exception's simple class name
            // when the message is null.
            memory.halt(new LuacuitDiagnostic(
                LuacuitDiagnosticKind.RUNTIME_ERROR,
                runtimeException.getMessage() == null ? runtimeException.getClass().getSimpleName() : runtimeException.getMessage()
            ), LuacuitExecutionStatus.FAULTED);
            return;
        }
        memory.clearInFlight();
        applyExecutionResult(ctx, config, memory, result);
    }

    private void applyExecutionResult(EvalContext ctx, LuacuitComponentConfig config, LuacuitMemory memory, LuacuitExecutionResult result) {
        // A null result applies nothing and just returns the memory to ready.
        if (result == null) {
            memory.setReady();
            return;
        }
        // The previous diagnostic is cleared before the new result is examined.
        memory.clearDiagnostic();
        // Only the first diagnostic is kept, the warm VM is discarded, and the memory halts with
        // the status the result reports.
        if (!result.diagnostics().isEmpty()) {
            memory.clearWarmVm();
            memory.halt(result.diagnostics().getFirst(), result.status());
            return;
        }
        // Outputs are merged key by key, so ports missing from this frame keep their earlier
        // values.
        if (result.outputFrame() != null) {
            result.outputFrame().outputs().forEach(memory::setOutput);
            memory.applyStatePatch(result.outputFrame().statePatch());
            memory.setConsoleLines(result.outputFrame().consoleLines());
            memory.setWatchValues(result.outputFrame().watchValues());
            if (config.apiProfile().busEnabled()) {
                CimulinkExecutionOwner owner = ctx.owner().orElse(null);
                // The bus reads the script made are recorded in memory along with the current
                // tick.
                memory.recordObservedBusReads(result.outputFrame().busReads(), config, ctx.tick());
                for (LuacuitBusWrite write : result.outputFrame().busWrites()) {
                    // Writes that memory does not report as changed are skipped, so plants are not
                    // rewritten with repeated values.
                    if (!memory.busWriteChanged(write)) {
                        continue;
                    }
                    // Each write fans out to every matching target, and a write with no targets is
                    // dropped.
                    for (PlantRecord target : LuacuitBusSnapshots.writeTargets(ctx.services(), owner, ctx.domain(), write)) {
                        ctx.services().writePlantInput(ctx.domain(), target.endpointId(), write.portName(), write.value(), ctx.tick());
                    }
                }
            }
            if (config.apiProfile().wirelessEnabled()) {
                CimulinkExecutionOwner owner = ctx.owner().orElse(null);
                for (LuacuitWirelessWrite write : result.outputFrame().wirelessWrites()) {
                    // STATE writes set wireless state; every other kind is sent as a wireless
                    // command.
                    if (write.kind() == LuacuitWirelessWrite.Kind.STATE) {
                        ctx.services().writeWirelessState(
                            ctx.domain(),
                            owner,
                            write.scope(),
                            write.channel(),
                            write.type(),
                            write.value()
                        );
                    } else {
                        ctx.services().sendWirelessCommand(
                            ctx.domain(),
                            owner,
                            write.scope(),
                            write.channel(),
                            write.type(),
                            write.value()
                        );
                    }
                }
            }
        }
        // The memory is marked ready only after a result without diagnostics has been fully
        // applied.
        memory.setReady();
    }

    private static LuacuitComponentConfig config(ComponentConfig config) {
        // Non-Luacuit configs are replaced by a fresh default config rather than rejected.
        return config instanceof LuacuitComponentConfig luacuit ? luacuit : (LuacuitComponentConfig) new LuacuitComponent().defaultConfig();
    }

    private static LuacuitMemory memory(ComponentMemory memory) {
        if (memory instanceof LuacuitMemory luacuitMemory) {
            return luacuitMemory;
        }
        // Any other memory type is rejected, since every step relies on LuacuitMemory fields.
        throw new IllegalArgumentException("Expected LuacuitMemory, got " + memory.getClass().getSimpleName());
    }

    /**
     * Gives a read-only view of status, diagnostic, console and watch values, or empty for memory
     * that is not LuacuitMemory.
     */
    public static Optional<LuacuitRuntimeSnapshot> runtimeSnapshot(ComponentMemory memory) {
        if (memory instanceof LuacuitMemory luacuitMemory) {
            return Optional.of(new LuacuitRuntimeSnapshot(
                luacuitMemory.lastStatus(),
                luacuitMemory.lastDiagnostic().orElse(null),
                luacuitMemory.consoleLines(),
                luacuitMemory.watchValues()
            ));
        }
        return Optional.empty();
    }
}
