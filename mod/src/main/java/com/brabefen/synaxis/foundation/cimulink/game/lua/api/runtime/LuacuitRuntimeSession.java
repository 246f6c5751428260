/*
 * Holds the state of one Luacuit script run. The constructor fills input and output maps from the
 * schema and the input frame. The Lua-facing methods read inputs, the bus snapshot and wireless
 * state, and they record outputs, state edits, console lines, watches and queued external writes.
 * finish() packs all of this into an output frame. Each recording path is capped by a
 * LuacuitBudget limit and throws LuacuitBudgetExceededError when that limit is hit. State is held
 * twice, as an untouched initial copy and a working copy, so finish() can compare them and build a
 * patch.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitApiProfile;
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
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitWirelessWrite;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.cimulink.game.wireless.WirelessScope;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LuacuitRuntimeSession {
    /**
     * Cap on the length of a formatted watch value. A longer value keeps its first 95 characters
     * and gets "..." appended.
     */
    private static final int MAX_WATCH_VALUE_CHARS = 96;

    private final Globals globals;
    private final EvalContext evalContext;
    private final CimulinkExecutionOwner owner;
    private final LuacuitBudget budget;
    private final LuacuitApiProfile apiProfile;
    private final LuacuitBusSnapshot bus;
    private final LuacuitPhysSnapshot phys;
    /**
     * Port definitions keyed by name; LinkedHashMap keeps schema order, and lookups here decide
     * which names are valid.
     */
    private final Map<String, PortDef> inputPorts = new LinkedHashMap<>();
    private final Map<String, PortDef> outputPorts = new LinkedHashMap<>();
    private final Map<String, SignalValue> inputs = new LinkedHashMap<>();
    private final Map<String, SignalValue> outputs = new LinkedHashMap<>();
    /**
     * initialState never changes after construction and only serves as the baseline for the diff
     * in finish(); workingState is what the script reads and edits.
     */
    private final Map<String, SignalValue> initialState = new LinkedHashMap<>();
    private final Map<String, SignalValue> workingState = new LinkedHashMap<>();
    private final Map<String, String> watchValues = new LinkedHashMap<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final List<LuacuitBusWrite> busWrites = new ArrayList<>();
    /**
     * A set, so repeated reads of the same ref are recorded once; its size is limited in
     * recordBusRead.
     */
    private final Set<LuacuitBusSnapshot.BusPortRef> busReads = new LinkedHashSet<>();
    private final List<LuacuitWirelessWrite> wirelessWrites = new ArrayList<>();

    /**
     * Counts every successful output write, repeats to the same port included, so rewriting one
     * port still uses up the budget.
     */
    private int outputWriteCount;

    public LuacuitRuntimeSession(Globals globals, ComponentSchema schema, LuacuitInputFrame frame, LuacuitBudget budget) {
        this.globals = Objects.requireNonNull(globals, "Luacuit runtime requires globals");
        ComponentSchema safeSchema = Objects.requireNonNull(schema, "Luacuit runtime requires a schema");
        this.budget = Objects.requireNonNull(budget, "Luacuit runtime requires a budget");
        this.evalContext = frame.evalContext();
        this.owner = frame.owner();
        this.apiProfile = frame.apiProfile();
        this.bus = frame.bus();
        this.phys = frame.phys();
        // Defaults go in first so that every schema input has a value even when the frame leaves
        // it out.
        safeSchema.inputs().forEach(port -> {
            inputPorts.put(port.name(), port);
            inputs.put(port.name(), port.defaultValue());
        });
        // Frame values override the defaults. A name not in the schema makes inputPort throw
        // IllegalArgumentException, and a value the port type does not accept is rejected as well.
        frame.inputs().forEach((name, value) -> {
            PortDef port = inputPort(name);
            if (!port.type().accepts(value)) {
                throw new IllegalArgumentException("Luacuit input " + name + " does not match " + port.type().kind());
            }
            inputs.put(name, value);
        });
        safeSchema.outputs().forEach(port -> {
            outputPorts.put(port.name(), port);
            outputs.put(port.name(), port.defaultValue());
        });
        // Both copies start equal, so a run that changes nothing yields an empty patch.
        initialState.putAll(frame.state().values());
        workingState.putAll(frame.state().values());
    }

    /**
     * An unknown name throws IllegalArgumentException from inputPort rather than a LuaError.
     */
    public LuaValue readInput(String name) {
        return LuacuitValueCodec.toLua(globals, inputValue(name));
    }

    /**
     * Requires exact type equality with the declared port type, not just accepts(), and reports a
     * mismatch as a LuaError.
     */
    public LuaValue readTypedInput(String name, SignalType expectedType) {
        PortDef port = inputPort(name);
        if (!port.type().equals(expectedType)) {
            throw new LuaError("Input " + name + " is " + port.type().kind() + ", not " + expectedType.kind());
        }
        return LuacuitValueCodec.toLua(globals, inputs.get(name));
    }

    /**
     * The Lua value must convert to the port's declared type before the write is counted against
     * the output budget.
     */
    public void writeOutput(String name, LuaValue value) {
        PortDef port = outputPort(name);
        SignalValue signal = LuacuitValueCodec.requireSignalType(port.type(), value, "Output " + name);
        writeOutputValue(name, signal);
    }

    public void writeTypedOutput(String name, SignalType expectedType, LuaValue value) {
        PortDef port = outputPort(name);
        if (!port.type().equals(expectedType)) {
            throw new LuaError("Output " + name + " is " + port.type().kind() + ", not " + expectedType.kind());
        }
        SignalValue signal = LuacuitValueCodec.requireSignalType(expectedType, value, "Output " + name);
        writeOutputValue(name, signal);
    }

    /**
     * The key is validated by CimulinkNames.requireName. Reading the working copy makes earlier
     * writes in this run visible.
     */
    public LuaValue readState(String key) {
        return LuacuitValueCodec.toLua(globals, workingState.get(requireStateKey(key)));
    }

    public void writeState(String key, LuaValue value) {
        String safeKey = requireStateKey(key);
        // A nil value deletes the key, the same as clearState, and it is not checked against the
        // budget.
        if (value == null || value.isnil()) {
            workingState.remove(safeKey);
            return;
        }
        // Only new keys count against the limit, so an existing key can still be overwritten at
        // the cap. With maxStateEntries 2 and keys a and b present, writing a succeeds but writing
        // c throws.
        if (!workingState.containsKey(safeKey) && workingState.size() >= budget.maxStateEntries()) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.STATE_BUDGET,
                    "Luacuit exceeded the state-entry budget (" + budget.maxStateEntries() + ")"
            );
        }
        // The signal type is inferred from the Lua value; it is not taken from a declared schema.
        workingState.put(safeKey, LuacuitValueCodec.inferSignalValue(value, "state " + safeKey));
    }

    public void clearState(String key) {
        workingState.remove(requireStateKey(key));
    }

    /**
     * The read is recorded before the lookup, so misses are recorded too. A null fallback is
     * turned into nil when the snapshot has no value.
     */
    public LuaValue readBus(String deviceName, String portName, LuaValue fallback) {
        LuacuitBusSnapshot.BusPortRef ref = LuacuitBusSnapshot.BusPortRef.of(deviceName, portName);
        recordBusRead(ref);
        return bus.read(ref).map(value -> LuacuitValueCodec.toLua(globals, value)).orElse(fallback == null ? LuaValue.NIL : fallback);
    }

    public void writeBus(String deviceName, String portName, LuaValue value) {
        // Bus writes and wireless writes share one limit, maxBusWrites. With a limit of 4, three
        // bus writes and one wireless write make the next writeBus throw.
        if (externalWriteCount() >= budget.maxBusWrites()) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.BUS_BUDGET,
                    "Luacuit exceeded the external-write budget (" + budget.maxBusWrites() + ")"
            );
        }
        // Names are trimmed, and a blank name raises a LuaError. The write is only queued here and
        // is returned by finish().
        busWrites.add(new LuacuitBusWrite(
                requireBusName(deviceName, "device"),
                requireBusName(portName, "port"),
                LuacuitValueCodec.inferSignalValue(value, "bus.write")
        ));
    }

    /**
     * Unlike readBus, this queries the eval context's services directly with the domain and owner,
     * and the read is not recorded.
     */
    public LuaValue readWirelessState(String channel, SignalType type, WirelessScope scope, LuaValue fallback) {
        SignalType safeType = requireWirelessType(type);
        return evalContext.services()
                .readWirelessState(evalContext.domain(), owner, scope, channel, safeType)
                .map(value -> LuacuitValueCodec.toLua(globals, value))
                .orElse(fallback == null ? LuaValue.NIL : fallback);
    }

    /**
     * The wireless type comes from the inferred value. Kinds other than real, boolean, vec3 and
     * quaternion raise a LuaError in signalType before anything is queued.
     */
    public void writeWirelessState(String channel, LuaValue value, WirelessScope scope) {
        SignalValue signal = LuacuitValueCodec.inferSignalValue(value, "wireless.state.write");
        addWirelessWrite(new LuacuitWirelessWrite(
                LuacuitWirelessWrite.Kind.STATE,
                scope,
                channel,
                signalType(signal),
                signal
        ));
    }

    public void sendWirelessCommand(String channel, LuaValue value, WirelessScope scope) {
        SignalValue signal = LuacuitValueCodec.inferSignalValue(value, "wireless.command.send");
        addWirelessWrite(new LuacuitWirelessWrite(
                LuacuitWirelessWrite.Kind.COMMAND,
                scope,
                channel,
                signalType(signal),
                signal
        ));
    }

    /**
     * Values are returned as a 1-based Lua array in the order the service returned them, so an
     * empty drain gives an empty table.
     */
    public LuaValue drainWirelessCommands(String channel, SignalType type, WirelessScope scope, int limit) {
        SignalType safeType = requireWirelessType(type);
        List<SignalValue> values = evalContext.services()
                .drainWirelessCommands(evalContext.domain(), owner, scope, channel, safeType, limit);
        LuaTable table = new LuaTable();
        for (int i = 0; i < values.size(); i++) {
            table.set(i + 1, LuacuitValueCodec.toLua(globals, values.get(i)));
        }
        return table;
    }

    /**
     * The budget is checked before formatting. Each call adds exactly one line with its arguments
     * joined by single spaces, so print() with no arguments adds an empty line.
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

    /**
     * Watches reuse maxConsoleLines as their cap but are counted apart from console lines.
     * Re-watching a known name replaces its value without counting.
     */
    public void watch(String name, LuaValue value) {
        String safeName = CimulinkNames.requireName(name, "Luacuit watch");
        if (!watchValues.containsKey(safeName) && watchValues.size() >= budget.maxConsoleLines()) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.CONSOLE_BUDGET,
                    "Luacuit exceeded the watch-entry budget (" + budget.maxConsoleLines() + ")"
            );
        }
        watchValues.put(safeName, formatWatchValue(value));
    }

    public LuacuitPhysSnapshot phys() {
        return phys;
    }

    public LuacuitApiProfile apiProfile() {
        return apiProfile;
    }

    /**
     * Builds the state patch by comparing the working state with the initial state.
     */
    public LuacuitOutputFrame finish() {
        Map<String, SignalValue> upserts = new LinkedHashMap<>();
        Set<String> cleared = new LinkedHashSet<>();
        // Keys that existed at the start but are gone now become clears.
        initialState.forEach((key, value) -> {
            if (!workingState.containsKey(key)) {
                cleared.add(key);
            }
        });
        // Keys that are new or whose values differ by equals() become upserts, and unchanged
        // entries are left out. Initial {a=1, b=2} and working {a=1, c=3} give upserts {c=3} and
        // cleared {b}.
        workingState.forEach((key, value) -> {
            if (!Objects.equals(initialState.get(key), value)) {
                upserts.put(key, value);
            }
        });
        // The bus-read set is passed as List.copyOf, which keeps first-read order.
        return new LuacuitOutputFrame(
                outputs,
                new LuacuitStatePatch(upserts, cleared),
                consoleLines,
                busWrites,
                List.copyOf(busReads),
                wirelessWrites,
                watchValues
        );
    }

    /**
     * Once the high-water count of distinct refs is reached, new refs are dropped silently while
     * known refs are still accepted. No error is raised.
     */
    private void recordBusRead(LuacuitBusSnapshot.BusPortRef ref) {
        if (!busReads.contains(ref) && busReads.size() >= budget.observedBusReadHighWater()) {
            return;
        }
        busReads.add(ref);
    }

    /**
     * inputPort is called first so that an unknown name throws before any map lookup.
     */
    private SignalValue inputValue(String name) {
        PortDef port = inputPort(name);
        return inputs.getOrDefault(name, port.defaultValue());
    }

    private PortDef inputPort(String name) {
        PortDef port = inputPorts.get(name);
        if (port == null) {
            throw new IllegalArgumentException("Unknown input port: " + name);
        }
        return port;
    }

    private PortDef outputPort(String name) {
        PortDef port = outputPorts.get(name);
        if (port == null) {
            throw new IllegalArgumentException("Unknown output port: " + name);
        }
        return port;
    }

    private void writeOutputValue(String name, SignalValue value) {
        // The check runs before the increment, so exactly maxOutputWrites writes succeed.
        if (outputWriteCount >= budget.maxOutputWrites()) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.OUTPUT_BUDGET,
                    "Luacuit exceeded the output-write budget (" + budget.maxOutputWrites() + ")"
            );
        }
        outputWriteCount++;
        outputs.put(name, value);
    }

    private void addWirelessWrite(LuacuitWirelessWrite write) {
        if (externalWriteCount() >= budget.maxBusWrites()) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.BUS_BUDGET,
                    "Luacuit exceeded the external-write budget (" + budget.maxBusWrites() + ")"
            );
        }
        wirelessWrites.add(write);
    }

    private int externalWriteCount() {
        return busWrites.size() + wirelessWrites.size();
    }

    private static String requireStateKey(String key) {
        return CimulinkNames.requireName(key, "Luacuit state");
    }

    private static String requireBusName(String value, String role) {
        if (value == null || value.isBlank()) {
            throw new LuaError("Luacuit bus " + role + " name cannot be blank");
        }
        return value.trim();
    }

    private static SignalType requireWirelessType(SignalType type) {
        if (type == null) {
            throw new LuaError("wireless signal type cannot be nil");
        }
        return type;
    }

    /**
     * Maps a value kind to the matching wireless type; any other kind raises a LuaError.
     */
    private static SignalType signalType(SignalValue value) {
        return switch (value.kind()) {
            case REAL -> SignalType.REAL;
            case BOOLEAN -> SignalType.BOOLEAN;
            case VEC3 -> SignalType.VEC3;
            case QUATERNION -> SignalType.QUATERNION;
            default -> throw new LuaError("wireless only supports real, boolean, vec3, or quaternion");
        };
    }

    /**
     * The order of checks matters. Strings are tested before isnumber because LuaJ reports numeric
     * strings as numbers, and they need the string path.
     */
    private static String formatWatchValue(LuaValue value) {
        if (value == null || value.isnil()) {
            return "nil";
        }
        if (value.isboolean()) {
            return Boolean.toString(value.checkboolean());
        }
        if (value.type() == LuaValue.TSTRING) {
            return formatWatchString(value);
        }
        if (value.isnumber()) {
            return compactDouble(value.checkdouble());
        }
        // Named keys win over positional ones. Four numbers are shown as quat, three as vec3, and
        // anything else as the word table. {1, 2, 3} gives "vec3(1, 2, 3)".
        if (value.istable()) {
            LuaValue x = firstPresent(value, "x", 1);
            LuaValue y = firstPresent(value, "y", 2);
            LuaValue z = firstPresent(value, "z", 3);
            LuaValue w = firstPresent(value, "w", 4);
            if (x.isnumber() && y.isnumber() && z.isnumber() && w.isnumber()) {
                return "quat("
                        + compactDouble(x.checkdouble()) + ", "
                        + compactDouble(y.checkdouble()) + ", "
                        + compactDouble(z.checkdouble()) + ", "
                        + compactDouble(w.checkdouble()) + ")";
            }
            if (x.isnumber() && y.isnumber() && z.isnumber()) {
                return "vec3("
                        + compactDouble(x.checkdouble()) + ", "
                        + compactDouble(y.checkdouble()) + ", "
                        + compactDouble(z.checkdouble()) + ")";
            }
            return "table";
        }
        // Any remaining type, such as a function, is shown by its type name.
        return truncate(value.typename());
    }

    private static LuaValue firstPresent(LuaValue table, String key, int index) {
        LuaValue named = table.get(key);
        return named.isnil() ? table.get(index) : named;
    }

    private static String formatWatchString(LuaValue value) {
        String text = truncate(singleLine(value.tojstring()));
        // Strings that parse as numbers stay unquoted, so "5" and 5 display the same. Quoting
        // happens after truncation, so a quoted value can exceed the cap by two characters.
        return value.tonumber().isnil() ? quote(text) : text;
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    private static String singleLine(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    private static String truncate(String value) {
        String safe = value == null ? "" : value;
        if (safe.length() <= MAX_WATCH_VALUE_CHARS) {
            return safe;
        }
        // The result keeps 95 characters plus "...", 98 characters in total.
        return safe.substring(0, MAX_WATCH_VALUE_CHARS - 1) + "...";
    }

    /**
     * Formats with four decimals and then trims trailing zeros and a bare point: 1.5 becomes
     * "1.5000" and then "1.5", and 2.0 becomes "2". NaN and infinities skip the formatting.
     */
    private static String compactDouble(double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        String text = String.format(Locale.ROOT, "%.4f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
