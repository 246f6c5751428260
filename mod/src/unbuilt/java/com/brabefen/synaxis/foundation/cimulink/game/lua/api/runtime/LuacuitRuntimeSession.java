/*
 * Holds the per-run state for one Luacuit execution. The constructor seeds inputs and outputs from
 * schema defaults and overlays the frame's inputs, the API methods read these maps and record
 * budget-checked writes, and finish compares the working state with the starting state to build a
 * patch. Bus reads go to the frame's snapshot, never to the queued writes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudgetExceededError;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBusSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBusWrite;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitInputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitOutputFrame;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitStatePatch;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitValueCodec;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One scheduled Luacuit execution snapshot.
 *
 * <p>Java validates the frame, exposes read snapshots to Lua, records writes into
 * bounded output structures, and only returns the output/state patch
 * after the function finishes.</p>
 */
public final class LuacuitRuntimeSession {
    private final Globals globals;
    private final ComponentSchema schema;
    private final LuacuitBudget budget;
    private final LuacuitBusSnapshot bus;
    private final LuacuitPhysSnapshot phys;
    /**
     * Every schema input in schema order, with frame values replacing the defaults.
     */
    private final Map<String, SignalValue> inputs = new LinkedHashMap<>();
    /**
     * Starts with each output port's default, so ports the script never writes still appear in the
     * result.
     */
    private final Map<String, SignalValue> outputs = new LinkedHashMap<>();
    /**
     * Left untouched during the run; finish compares workingState against it.
     */
    private final Map<String, SignalValue> initialState = new LinkedHashMap<>();
    /**
     * Changed by state set and clear; its size is what the state-entry budget limits.
     */
    private final Map<String, SignalValue> workingState = new LinkedHashMap<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final List<LuacuitBusWrite> busWrites = new ArrayList<>();
    /**
     * Counts every output write, including rewrites of the same port, so writing one port twice
     * uses two units of the budget.
     */
    private int outputWriteCount;

    public LuacuitRuntimeSession(
        Globals globals,
        ComponentSchema schema,
        LuacuitInputFrame frame,
        LuacuitBudget budget
    ) {
        this.globals = Objects.requireNonNull(globals, "Luacuit runtime requires globals");
        this.schema = Objects.requireNonNull(schema, "Luacuit runtime requires a schema");
        this.budget = Objects.requireNonNull(budget, "Luacuit runtime requires a budget");
        this.bus = frame.bus();
        this.phys = frame.phys();
        // Defaults go in first so inputs missing from the frame keep them; a frame value whose
        // port type does not accept it fails construction with IllegalArgumentException.
        schema.inputs().forEach(port -> inputs.put(port.name(), port.defaultValue()));
        frame.inputs().forEach((name, value) -> {
            PortDef port = schema.input(name);
            if (!port.type().accepts(value)) {
                throw new IllegalArgumentException("Luacuit input " + name + " does not match " + port.type().kind());
            }
            inputs.put(name, value);
        });
        schema.outputs().forEach(port -> outputs.put(port.name(), port.defaultValue()));
        initialState.putAll(frame.state().values());
        workingState.putAll(frame.state().values());
    }

    public LuaValue readInput(String name) {
        return LuacuitValueCodec.toLua(globals, inputValue(name));
    }

    /**
     * The port's type must equal the variant called; reading a boolean port through input.real
     * raises a LuaError before any value is converted.
     */
    public LuaValue readTypedInput(String name, SignalType expectedType) {
        PortDef port = schema.input(name);
        if (!port.type().equals(expectedType)) {
            throw new LuaError("Input " + name + " is " + port.type().kind() + ", not " + expectedType.kind());
        }
        return LuacuitValueCodec.toLua(globals, inputs.get(name));
    }

    public void writeOutput(String name, LuaValue value) {
        PortDef port = schema.output(name);
        writeOutputValue(name, LuacuitValueCodec.requireSignalType(port.type(), value, "Output " + name));
    }

    public void writeTypedOutput(String name, SignalType expectedType, LuaValue value) {
        PortDef port = schema.output(name);
        if (!port.type().equals(expectedType)) {
            throw new LuaError("Output " + name + " is " + port.type().kind() + ", not " + expectedType.kind());
        }
        writeOutputValue(name, LuacuitValueCodec.requireSignalType(expectedType, value, "Output " + name));
    }

    /**
     * Reads the working state, so a value set earlier in the same run comes back.
     */
    public LuaValue readState(String key) {
        return LuacuitValueCodec.toLua(globals, workingState.get(requireStateKey(key)));
    }

    /**
     * Nil deletes the key. A new key is refused once the map holds maxStateEntries, but
     * overwriting an existing key is allowed at the limit: with a limit of 2 and keys a and b
     * present, setting a succeeds and setting c throws STATE_BUDGET.
     */
    public void writeState(String key, LuaValue value) {
        String safeKey = requireStateKey(key);
        if (value == null || value.isnil()) {
            workingState.remove(safeKey);
            return;
        }
        if (!workingState.containsKey(safeKey) && workingState.size() >= budget.maxStateEntries()) {
            throw new LuacuitBudgetExceededError(
                LuacuitDiagnosticKind.STATE_BUDGET,
                "Luacuit exceeded the state-entry budget (" + budget.maxStateEntries() + ")"
            );
        }
        workingState.put(safeKey, LuacuitValueCodec.inferSignalValue(value, "state " + safeKey));
    }

    public void clearState(String key) {
        workingState.remove(requireStateKey(key));
    }

    /**
     * When the snapshot has no value for that device and port, the caller's fallback is returned,
     * with a Java null turned into NIL.
     */
    public LuaValue readBus(String deviceName, String portName, LuaValue fallback) {
        return bus.read(deviceName, portName)
            .map(value -> LuacuitValueCodec.toLua(globals, value))
            .orElse(fallback == null ? LuaValue.NIL : fallback);
    }

    public void writeBus(String deviceName, String portName, LuaValue value) {
        // The budget is checked before the names are validated, so once the queue is full even a
        // write with blank names fails on the budget.
        if (busWrites.size() >= budget.maxBusWrites()) {
            throw new LuacuitBudgetExceededError(
                LuacuitDiagnosticKind.BUS_BUDGET,
                "Luacuit exceeded the bus-write budget (" + budget.maxBusWrites() + ")"
            );
        }
        busWrites.add(new LuacuitBusWrite(
            requireBusName(deviceName, "device"),
            requireBusName(portName, "port"),
            LuacuitValueCodec.inferSignalValue(value, "bus.write")
        ));
    }

    /**
     * Each argument is rendered with tojstring and joined by single spaces, so print(1, nil, true)
     * stores the line "1 nil true".
     */
    public void print(Varargs args) {
        if (consoleLines.size() >= budget.maxConsoleLines()) {
            throw new LuacuitBudgetExceededError(
                LuacuitDiagnosticKind.CONSOLE_BUDGET,
                "Luacuit exceeded the console-line budget (" + budget.maxConsoleLines() + ")"
            );
        }
        List<String> parts = new ArrayList<>(args.narg());
        for (int i = 1; i <= args.narg(); i++) {
            parts.add(args.arg(i).tojstring());
        }
        consoleLines.add(String.join(" ", parts));
    }

    public LuacuitPhysSnapshot phys() {
        return phys;
    }

    /**
     * A key present at the start but absent now is cleared; a key that is new or unequal is
     * upserted. Starting with {a=1, b=2} and ending with {a=1, c=3} gives cleared {b} and upserts
     * {c=3}, and the unchanged a is left out.
     */
    public LuacuitOutputFrame finish() {
        Map<String, SignalValue> upserts = new LinkedHashMap<>();
        Set<String> cleared = new LinkedHashSet<>();
        initialState.forEach((key, value) -> {
            if (!workingState.containsKey(key)) {
                cleared.add(key);
            }
        });
        workingState.forEach((key, value) -> {
            if (!Objects.equals(initialState.get(key), value)) {
                upserts.put(key, value);
            }
        });
        return new LuacuitOutputFrame(outputs, new LuacuitStatePatch(upserts, cleared), consoleLines, busWrites);
    }

    private SignalValue inputValue(String name) {
        PortDef port = schema.input(name);
        return inputs.getOrDefault(name, port.defaultValue());
    }

    private void writeOutputValue(String name, SignalValue value) {
        // Checking before incrementing lets exactly maxOutputWrites writes succeed.
        if (outputWriteCount >= budget.maxOutputWrites()) {
            throw new LuacuitBudgetExceededError(
                LuacuitDiagnosticKind.OUTPUT_BUDGET,
                "Luacuit exceeded the output-write budget (" + budget.maxOutputWrites() + ")"
            );
        }
        outputWriteCount++;
        outputs.put(name, value);
    }

    private static String requireStateKey(String key) {
        return CimulinkNames.requireName(key, "Luacuit state");
    }

    /**
     * Bus names only need to be non-blank, and the trimmed form is recorded, so " pump " and
     * "pump" name the same device.
     */
    private static String requireBusName(String value, String role) {
        if (value == null || value.isBlank()) {
            throw new LuaError("Luacuit bus " + role + " name cannot be blank");
        }
        return value.trim();
    }
}
