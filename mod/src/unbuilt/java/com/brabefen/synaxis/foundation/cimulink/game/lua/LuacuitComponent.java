/*
 * Component type that runs a configured script asynchronously through an execution service and
 * exposes the results as outputs. Each step applies any finished run, waits up to the budget for a
 * pending one, and then submits a new run if the program compiles, the instance is not halted and
 * nothing is still running. A new run gets a frame of inputs, state, and bus and physics
 * snapshots. A completed result updates per-instance memory with outputs, a state patch, console
 * lines or a halting diagnostic, and pushes changed bus writes to plant devices. evaluate only
 * republishes the outputs held in memory, and memory carries the in-flight future from one step to
 * the next.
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
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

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
     * Shared by every instance built with the no-argument constructor, including the throwaway
     * instance that config uses for its fallback.
     */
    private static final AsyncLuacuitExecutionService SHARED_SERVICE = new AsyncLuacuitExecutionService();

    private final LuacuitExecutionService executionService;

    public LuacuitComponent() {
        this(SHARED_SERVICE);
    }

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
        return config(config).schema();
    }

    @Override
    public ComponentConfig defaultConfig() {
        // Uses a fresh random owner id, empty source and no prepared program. The definition-error
        // diagnostic makes compilable false, so step never submits a run with this config.
        return new LuacuitComponentConfig(
            EndpointId.random(),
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
        Map<String, Set<String>> deps = new LinkedHashMap<>();
        // Every output is declared with no input dependencies, because evaluate takes outputs from
        // memory and never reads this call's inputs. The only domains listed are the game tick and
        // the physics control substep.
        luacuit.schema().outputs().forEach(port -> deps.put(port.name(), Set.of()));
        return new ComponentSemantics(
            true,
            true,
            true,
            Set.of(ExecutionDomain.GAME_TICK, ExecutionDomain.PHYSICS_SUBSTEP_CONTROL),
            deps
        );
    }

    @Override
    public void evaluate(
        EvalContext ctx,
        ComponentConfig config,
        ComponentMemory memory,
        SignalReader in,
        SignalWriter out
    ) {
        LuacuitComponentConfig luacuit = config(config);
        LuacuitMemory state = memory(memory);
        for (PortDef output : luacuit.schema().outputs()) {
            // Writes the last value memory holds for each port, or the port default if no run has
            // produced that output yet.
            out.write(new OutputPort(output.name()), state.outputSnapshot().getOrDefault(output.name(), output.defaultValue()));
        }
    }

    @Override
    public void step(
        EvalContext ctx,
        ComponentConfig config,
        ComponentMemory memory,
        SignalReader in,
        SignalWriter out
    ) {
        LuacuitComponentConfig luacuit = config(config);
        LuacuitMemory state = memory(memory);

        // Collect any already finished run, then give a pending run the step's wait budget.
        long waitNanos = luacuit.budget().stepWaitNanos(ctx.domain());
        // A zero wait only applies a run that is already done. Applying it clears the slot, so the
        // second call has nothing to wait on in that case.
        awaitAndApplyCompletedResult(ctx, luacuit, state, 0L);
        awaitAndApplyCompletedResult(ctx, luacuit, state, waitNanos);

        // With no usable program, the warm VM is dropped and nothing is submitted, but results
        // already applied above stay in memory.
        if (!luacuit.compilable()) {
            state.clearWarmVm();
            return;
        }
        if (state.halted()) {
            return;
        }
        // Only one run per instance can be in flight: an unfinished future blocks submission, so a
        // slow script skips steps rather than queueing them.
        if (state.inFlight().filter(future -> !future.isDone()).isPresent()) {
            return;
        }

        // Reads every declared input in schema order; the insertion-ordered map keeps that order
        // for the frame.
        Map<String, SignalValue> inputs = new LinkedHashMap<>();
        for (PortDef input : luacuit.schema().inputs()) {
            inputs.put(input.name(), in.read(new InputPort(input.name())));
        }
        LuacuitInputFrame frame = new LuacuitInputFrame(
            ctx,
            inputs,
            new LuacuitStateSnapshot(state.stateSnapshot()),
            LuacuitBusSnapshots.snapshot(ctx.services(), luacuit.ownerEndpointId(), ctx.domain()),
            LuacuitPhysSnapshots.snapshot(ctx.services(), luacuit.ownerEndpointId())
        );
        // The returned future is stored in memory, so this step's second wait and later steps can
        // collect it.
        state.setInFlight(executionService.submit(
            state.instanceId(),
            luacuit.preparedProgram(),
            luacuit.schema(),
            frame,
            luacuit.budget(),
            state.warmVmState()
        ));
        // Gives the new run the same wait budget, so a run that finishes within it is applied in
        // the step that started it.
        awaitAndApplyCompletedResult(ctx, luacuit, state, waitNanos);
    }

    @SuppressWarnings("unchecked")
    private void awaitAndApplyCompletedResult(
        EvalContext ctx,
        LuacuitComponentConfig config,
        LuacuitMemory memory,
        long waitNanos
    ) {
        CompletableFuture<LuacuitExecutionResult> future = memory.inFlight().orElse(null);
        if (future == null) {
            return;
        }
        // Waits only when the future is not done and the budget is positive. A timeout or an
        // interrupt leaves the future in memory for a later step, and the interrupt flag is
        // restored. An execution failure falls through so that applyCompletedResult reports it.
        if (!future.isDone() && waitNanos > 0L) {
            try {
                future.get(waitNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException ignored) {
                return;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ignored) {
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
            // join rethrows a failed run as an unchecked exception. That halts the instance as
            // faulted, using the exception's message or, when it has none, its class name.
            result = future.join();
        } catch (RuntimeException exception) {
            memory.clearInFlight();
            memory.halt(
                new LuacuitDiagnostic(
                    LuacuitDiagnosticKind.RUNTIME_ERROR,
                    exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()
                ),
                LuacuitExecutionStatus.FAULTED
            );
            return;
        }
        memory.clearInFlight();
        // A null result counts as a finished run with nothing to apply.
        if (result == null) {
            memory.setReady();
            return;
        }
        // The previous diagnostic is cleared before the new result is checked, so a clean run
        // removes an old error.
        memory.clearDiagnostic();
        // Any diagnostic halts the instance with the first diagnostic and the result's status,
        // discards the warm VM and skips the output frame entirely.
        if (!result.diagnostics().isEmpty()) {
            memory.clearWarmVm();
            memory.halt(result.diagnostics().getFirst(), result.status());
            return;
        }
        if (result.outputFrame() != null) {
            result.outputFrame().outputs().forEach(memory::setOutput);
            memory.applyStatePatch(result.outputFrame().statePatch());
            memory.setConsoleLines(result.outputFrame().consoleLines());
            for (LuacuitBusWrite write : result.outputFrame().busWrites()) {
                // Writes that memory reports as unchanged are not sent to devices again.
                if (!memory.busWriteChanged(write)) {
                    continue;
                }
                for (PlantRecord target : LuacuitBusSnapshots.writeTargets(
                    ctx.services(),
                    config.ownerEndpointId(),
                    ctx.domain(),
                    write
                )) {
                    // Every matching device receives the value, stamped with the current tick.
                    ctx.services().writePlantInput(
                        ctx.domain(),
                        target.endpointId(),
                        write.portName(),
                        write.value(),
                        ctx.tick()
                    );
                }
            }
        }
        memory.setReady();
    }

    private static LuacuitComponentConfig config(ComponentConfig config) {
        // A config of another type is replaced by a default config, which is never compilable,
        // instead of being rejected.
        return config instanceof LuacuitComponentConfig luacuit
            ? luacuit
            : (LuacuitComponentConfig) new LuacuitComponent().defaultConfig();
    }

    private static LuacuitMemory memory(ComponentMemory memory) {
        if (memory instanceof LuacuitMemory luacuitMemory) {
            return luacuitMemory;
        }
        throw new IllegalArgumentException("Expected LuacuitMemory, got " + memory.getClass().getSimpleName());
    }

    /**
     * Returns the status, the last diagnostic (or null) and the console lines for script memory,
     * and an empty result for any other memory type.
     */
    public static Optional<LuacuitRuntimeSnapshot> runtimeSnapshot(ComponentMemory memory) {
        if (memory instanceof LuacuitMemory luacuitMemory) {
            return Optional.of(new LuacuitRuntimeSnapshot(
                luacuitMemory.lastStatus(),
                luacuitMemory.lastDiagnostic().orElse(null),
                luacuitMemory.consoleLines()
            ));
        }
        return Optional.empty();
    }
}
