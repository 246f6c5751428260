/*
 * Holds the mutable runtime memory of one Luacuit component: a random instance id, warm VM state,
 * persisted script state, current outputs, the last value written to each bus port, and the bus
 * reads the script was seen to make. It also tracks the in-flight execution future, status, last
 * diagnostic, console lines and watch values. Observed bus reads belong to one program source;
 * when the source text changes they are cleared. Halting is sticky: no method here resets halted,
 * and setReady has no effect once it is set.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

final class LuacuitMemory implements ComponentMemory {
    /**
     * Each new memory gets a fresh random id, so a recreated component is a new instance to the
     * execution service.
     */
    private final LuacuitInstanceId instanceId = LuacuitInstanceId.random();
    private final LuacuitWarmVmState warmVmState = new LuacuitWarmVmState();
    private final Map<String, SignalValue> state = new LinkedHashMap<>();
    private final Map<String, SignalValue> outputs = new LinkedHashMap<>();
    private final Map<String, SignalValue> lastBusWrites = new LinkedHashMap<>();
    /**
     * Maps each observed port to the tick it was last seen, which is how pruneObservedBusReads
     * finds the oldest entries.
     */
    private final Map<LuacuitBusSnapshot.BusPortRef, Long> observedBusReads = new LinkedHashMap<>();
    /**
     * The source text the observed reads were collected from; comparing against it detects program
     * changes.
     */
    private String observedProgramSource;
    private Map<String, String> watchValues = Map.of();

    private CompletableFuture<LuacuitExecutionResult> inFlight;
    private LuacuitExecutionStatus lastStatus = LuacuitExecutionStatus.READY;
    private LuacuitDiagnostic lastDiagnostic;
    private List<String> consoleLines = List.of();
    private boolean halted;

    /**
     * Outputs start at the schema's default values; a null config leaves them empty.
     */
    LuacuitMemory(LuacuitComponentConfig config) {
        if (config != null) {
            config.schema().outputs().forEach(port -> outputs.put(port.name(), port.defaultValue()));
        }
    }

    LuacuitInstanceId instanceId() {
        return instanceId;
    }

    LuacuitWarmVmState warmVmState() {
        return warmVmState;
    }

    Map<String, SignalValue> stateSnapshot() {
        return Map.copyOf(state);
    }

    Map<String, SignalValue> outputSnapshot() {
        return Map.copyOf(outputs);
    }

    /**
     * Syncs first so that reads observed under an older source are dropped, then returns declared
     * reads plus observed ones as an immutable set.
     */
    Set<LuacuitBusSnapshot.BusPortRef> busReadPrefetchSet(LuacuitComponentConfig config) {
        syncObservedProgram(config == null ? null : config.preparedProgram());
        Set<LuacuitBusSnapshot.BusPortRef> reads = new LinkedHashSet<>(declaredBusReads(config));
        reads.addAll(observedBusReads.keySet());
        return Set.copyOf(reads);
    }

    /**
     * Declared reads are not stored, since the prefetch set always includes them. Other refs get
     * their tick refreshed, and the map is pruned after each batch.
     */
    void recordObservedBusReads(Collection<LuacuitBusSnapshot.BusPortRef> refs, LuacuitComponentConfig config, long tick) {
        if (refs == null || refs.isEmpty()) {
            return;
        }
        syncObservedProgram(config == null ? null : config.preparedProgram());
        Set<LuacuitBusSnapshot.BusPortRef> declared = declaredBusReads(config);
        for (LuacuitBusSnapshot.BusPortRef ref : refs) {
            if (ref != null && !declared.contains(ref)) {
                observedBusReads.put(ref, tick);
            }
        }
        pruneObservedBusReads(config == null ? LuacuitBudget.DEFAULT : config.budget());
    }

    void setOutput(String name, SignalValue value) {
        outputs.put(name, value);
    }

    Optional<CompletableFuture<LuacuitExecutionResult>> inFlight() {
        return Optional.ofNullable(inFlight);
    }

    /**
     * Storing a future also marks the memory RUNNING.
     */
    void setInFlight(CompletableFuture<LuacuitExecutionResult> future) {
        this.inFlight = future;
        this.lastStatus = LuacuitExecutionStatus.RUNNING;
    }

    /**
     * Leaves lastStatus untouched; setReady or halt must set the next status.
     */
    void clearInFlight() {
        this.inFlight = null;
    }

    boolean halted() {
        return halted;
    }

    /**
     * A null status is recorded as FAULTED.
     */
    void halt(LuacuitDiagnostic diagnostic, LuacuitExecutionStatus status) {
        this.halted = true;
        this.lastDiagnostic = diagnostic;
        this.lastStatus = status == null ? LuacuitExecutionStatus.FAULTED : status;
    }

    void setReady() {
        if (!halted) {
            lastStatus = LuacuitExecutionStatus.READY;
        }
    }

    LuacuitExecutionStatus lastStatus() {
        return lastStatus;
    }

    Optional<LuacuitDiagnostic> lastDiagnostic() {
        return Optional.ofNullable(lastDiagnostic);
    }

    void clearDiagnostic() {
        this.lastDiagnostic = null;
    }

    void clearWarmVm() {
        warmVmState.clear();
    }

    List<String> consoleLines() {
        return consoleLines;
    }

    void setConsoleLines(List<String> lines) {
        this.consoleLines = List.copyOf(lines == null ? List.of() : lines);
    }

    Map<String, String> watchValues() {
        return watchValues;
    }

    void setWatchValues(Map<String, String> values) {
        this.watchValues = Map.copyOf(values == null ? Map.of() : values);
    }

    /**
     * Removals run before upserts, so a key that is both cleared and upserted ends with the
     * upserted value.
     */
    void applyStatePatch(LuacuitStatePatch patch) {
        if (patch == null) {
            return;
        }
        patch.cleared().forEach(state::remove);
        patch.upserts().forEach(state::put);
    }

    /**
     * The NUL separator keeps device "ab" with port "c" apart from device "a" with port "bc".
     * Returns true only for a new or different value, so repeating the same write reports no
     * change. A first write with a null value matches the absent entry and also reports no change.
     */
    boolean busWriteChanged(LuacuitBusWrite write) {
        String key = write.deviceName() + "\0" + write.portName();
        SignalValue previous = lastBusWrites.get(key);
        if (Objects.equals(previous, write.value())) {
            return false;
        }
        lastBusWrites.put(key, write.value());
        return true;
    }

    /**
     * A null program counts as a null source, so switching to or from no program also clears the
     * observed reads.
     */
    private void syncObservedProgram(LuacuitPreparedProgram program) {
        String source = program == null ? null : program.program().source();
        if (Objects.equals(observedProgramSource, source)) {
            return;
        }
        observedProgramSource = source;
        observedBusReads.clear();
    }

    private static Set<LuacuitBusSnapshot.BusPortRef> declaredBusReads(LuacuitComponentConfig config) {
        return config == null || config.preparedProgram() == null
                ? Set.of()
                : config.preparedProgram().definition().declaredBusReads();
    }

    /**
     * Uses two thresholds: nothing is removed until the size exceeds the high-water mark, then the
     * map is cut down to maxObservedBusReads. For example, with a high-water mark of 80, a target
     * of 64 and 81 entries, the 17 entries with the smallest ticks go.
     */
    private void pruneObservedBusReads(LuacuitBudget budget) {
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        int highWater = safeBudget.observedBusReadHighWater();
        if (observedBusReads.size() <= highWater) {
            return;
        }
        int targetSize = safeBudget.maxObservedBusReads();
        List<Map.Entry<LuacuitBusSnapshot.BusPortRef, Long>> oldest = new ArrayList<>(observedBusReads.entrySet());
        // List.sort is stable, so entries with the same tick are removed in insertion order.
        oldest.sort(Map.Entry.comparingByValue());
        int removeCount = observedBusReads.size() - targetSize;
        for (int i = 0; i < removeCount && i < oldest.size(); i++) {
            observedBusReads.remove(oldest.get(i).getKey());
        }
    }
}
