/*
 * Turns plant records into a BusUiCatalog and computes edits to the enabled input and output spec
 * lists. buildCatalog first groups port declarations across all loaded records by normalized
 * device name plus port name, so records that share a device name share one AggregatePort; each
 * device's own ports are also merged by name into DevicePort entries. selectionStatus judges
 * whether the selected port can be added. applyExpose reruns that check before appending specs,
 * and removeExposure drops a spec from one list. exposedEntries lists the enabled specs and marks
 * those the catalog no longer supports.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class BusUiLogic {

    /**
     * Every BusConfig returned by this class uses this scope; no incoming scope is read.
     */
    private static final BusScope UI_EDIT_SCOPE = BusScope.SELF_CLUSTER;

    private BusUiLogic() {
    }

    /**
     * The grouping is built before anything else because both the conflict list and each device's
     * ports read it. Conflicts hold one message per aggregate with unsupported or mixed modes,
     * sorted by cache key for a stable order. Devices are sorted by normalized name, then
     * dimension, x, y, z and endpoint id. When every record is unloaded, the result is EMPTY.
     */
    public static BusUiCatalog buildCatalog(List<PlantRecord> records) {
        if (records == null || records.isEmpty()) {
            return BusUiCatalog.EMPTY;
        }
        Map<String, AggregatePort> grouped = buildGrouped(records);
        List<BusUiMessage> conflicts = grouped.values().stream()
                .map(BusUiLogic::conflictDiagnostic)
                .filter(message -> !message.isBlank())
                .sorted(java.util.Comparator.comparing(BusUiMessage::cacheKey))
                .toList();
        List<BusUiDevice> devices = records.stream()
                .filter(Objects::nonNull)
                .filter(PlantRecord::loaded)
                .sorted(java.util.Comparator.comparing((PlantRecord record) -> normalize(record.deviceName()))
                        .thenComparing(record -> record.address().dimension().location().toString())
                        .thenComparingInt(record -> record.address().pos().getX())
                        .thenComparingInt(record -> record.address().pos().getY())
                        .thenComparingInt(record -> record.address().pos().getZ())
                        .thenComparing(record -> record.endpointId().value()))
                .map(record -> buildDevice(record, grouped))
                .toList();
        return devices.isEmpty() && conflicts.isEmpty() ? BusUiCatalog.EMPTY : new BusUiCatalog(devices, conflicts);
    }

    /**
     * Returns EMPTY when the catalog or device is missing. A missing port yields "---" plus the
     * device's domains. The method then checks exposability and spec, and finally the directions
     * that are not yet enabled.
     */
    public static BusUiSelectionStatus selectionStatus(
            BusUiCatalog catalog,
            String selectedDeviceId,
            String selectedPortKey,
            List<BusPortSpec> enabledInputs,
            List<BusPortSpec> enabledOutputs
    ) {
        if (catalog == null) {
            return BusUiSelectionStatus.EMPTY;
        }
        Optional<BusUiDevice> device = catalog.device(selectedDeviceId);
        if (device.isEmpty()) {
            return BusUiSelectionStatus.EMPTY;
        }
        Optional<BusUiPort> port = device.get().port(selectedPortKey);
        if (port.isEmpty()) {
            return new BusUiSelectionStatus("---", describeDevice(device.get()), BusUiMessage.text("bus.status.no_port_selected"), false, false, false);
        }
        BusUiPort selectedPort = port.get();
        BusUiMessage info = describePortSelection(device.get(), selectedPort);
        if (!selectedPort.exposable()) {
            return new BusUiSelectionStatus(
                    selectedPort.typeLabel(),
                    info,
                    selectedPort.diagnostic().isBlank() ? BusUiMessage.text("bus.status.cannot_expose") : selectedPort.diagnostic(),
                    false,
                    false,
                    false
            );
        }
        // A port can pass the exposable check and still yield no spec; that case is also reported
        // as cannot_expose.
        BusPortSpec spec = selectedPort.specFor(device.get().deviceName()).orElse(null);
        if (spec == null) {
            return new BusUiSelectionStatus(selectedPort.typeLabel(), info, BusUiMessage.text("bus.status.cannot_expose"), false, false, false);
        }
        // Membership uses sameSpec, so a spec already enabled with different name casing counts as
        // exposed.
        boolean inputExposed = selectedPort.input() && contains(enabledInputs, spec);
        boolean outputExposed = selectedPort.output() && contains(enabledOutputs, spec);
        boolean addInput = selectedPort.input() && !inputExposed;
        boolean addOutput = selectedPort.output() && !outputExposed;
        if (!addInput && !addOutput) {
            return new BusUiSelectionStatus(selectedPort.typeLabel(), info, BusUiMessage.text("bus.status.already_exposed"), false, false, false);
        }
        // Input adds 1 and output adds 2. For example, an input/output port already enabled as
        // input gives 0 + 2 = 2, which maps to expose_add_output. Reaching this switch means at
        // least one flag is set, so the default branch is not reached.
        BusUiMessage message = switch ((addInput ? 1 : 0) + (addOutput ? 2 : 0)) {
            case 1 -> BusUiMessage.text("bus.status.expose_add_input");
            case 2 -> BusUiMessage.text("bus.status.expose_add_output");
            case 3 -> BusUiMessage.text("bus.status.expose_add_both");
            default -> BusUiMessage.text("bus.status.already_exposed");
        };
        return new BusUiSelectionStatus(selectedPort.typeLabel(), info, message, true, addInput, addOutput);
    }

    /**
     * Reruns selectionStatus so only the directions it reports as missing are appended. Every
     * rejection returns the given lists unchanged under UI_EDIT_SCOPE.
     */
    public static BusConfig applyExpose(
            BusUiCatalog catalog,
            String selectedDeviceId,
            String selectedPortKey,
            List<BusPortSpec> enabledInputs,
            List<BusPortSpec> enabledOutputs
    ) {
        Optional<BusUiDevice> device = catalog == null ? Optional.empty() : catalog.device(selectedDeviceId);
        Optional<BusUiPort> port = device.flatMap(value -> value.port(selectedPortKey));
        BusUiSelectionStatus status = selectionStatus(catalog, selectedDeviceId, selectedPortKey, enabledInputs, enabledOutputs);
        if (device.isEmpty() || port.isEmpty() || !status.canExpose()) {
            return new BusConfig(UI_EDIT_SCOPE, enabledInputs, enabledOutputs);
        }
        BusPortSpec spec = port.get().specFor(device.get().deviceName()).orElse(null);
        if (spec == null) {
            return new BusConfig(UI_EDIT_SCOPE, enabledInputs, enabledOutputs);
        }
        List<BusPortSpec> nextInputs = addIfNeeded(enabledInputs, spec, status.addInput());
        List<BusPortSpec> nextOutputs = addIfNeeded(enabledOutputs, spec, status.addOutput());
        return new BusConfig(UI_EDIT_SCOPE, nextInputs, nextOutputs);
    }

    /**
     * Touches only the list that matches the reference's direction. Every entry equal under
     * sameSpec is removed, so duplicates that differ only in case disappear together. A null
     * reference or spec leaves both lists as given.
     */
    public static BusConfig removeExposure(
            List<BusPortSpec> enabledInputs,
            List<BusPortSpec> enabledOutputs,
            BusExposedPortRef ref
    ) {
        if (ref == null || ref.spec() == null) {
            return new BusConfig(UI_EDIT_SCOPE, enabledInputs, enabledOutputs);
        }
        return new BusConfig(
                UI_EDIT_SCOPE,
                ref.input() ? remove(enabledInputs, ref.spec()) : enabledInputs,
                ref.input() ? enabledOutputs : remove(enabledOutputs, ref.spec())
        );
    }

    /**
     * Null specs are skipped. The boolean on each entry is true when there is no catalog or the
     * catalog no longer supports that spec and direction. Sorting puts inputs first, then orders
     * by normalized device name, mode ordinal and normalized port name.
     */
    public static List<BusExposedPortEntry> exposedEntries(
            BusUiCatalog catalog,
            List<BusPortSpec> enabledInputs,
            List<BusPortSpec> enabledOutputs
    ) {
        List<BusExposedPortEntry> entries = new ArrayList<>();
        if (enabledInputs != null) {
            enabledInputs.stream()
                    .filter(Objects::nonNull)
                    .map(spec -> new BusExposedPortEntry(new BusExposedPortRef(spec, true), catalog == null || !catalog.supports(new BusExposedPortRef(spec, true))))
                    .forEach(entries::add);
        }
        if (enabledOutputs != null) {
            enabledOutputs.stream()
                    .filter(Objects::nonNull)
                    .map(spec -> new BusExposedPortEntry(new BusExposedPortRef(spec, false), catalog == null || !catalog.supports(new BusExposedPortRef(spec, false))))
                    .forEach(entries::add);
        }
        entries.sort(java.util.Comparator.comparing((BusExposedPortEntry entry) -> entry.ref().input() ? 0 : 1)
                .thenComparing(entry -> normalize(entry.ref().spec().deviceName()))
                .thenComparing(entry -> entry.ref().spec().signalMode().ordinal())
                .thenComparing(entry -> normalize(entry.ref().spec().plantPortName())));
        return List.copyOf(entries);
    }

    /**
     * Same normalization as BusUiDevice.normalize; sameSpec, groupKey and the sort orders depend
     * on it.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static BusUiMessage describeDevice(BusUiDevice device) {
        return BusUiMessage.text("bus.status.device_domains", domains(
                device.supportsGameTick(),
                device.supportsPhysicsReadonly(),
                device.supportsPhysicsControl()
        ));
    }

    /**
     * The grouped match count is clamped to at least 1, so the message never shows zero matches.
     */
    private static BusUiMessage describePortSelection(BusUiDevice device, BusUiPort selectedPort) {
        return BusUiMessage.text(
                "bus.status.selected_port",
                domains(device.supportsGameTick(), device.supportsPhysicsReadonly(), device.supportsPhysicsControl()),
                selectedPort.directionLabel(),
                Math.max(1, selectedPort.groupedMatches())
        );
    }

    /**
     * Example: game tick and physics control support without read-only support gives
     * "game/-/phys-w".
     */
    private static String domains(boolean game, boolean physicsReadonly, boolean physicsControl) {
        return (game ? "game" : "-") + "/"
                + (physicsReadonly ? "phys-r" : "-") + "/"
                + (physicsControl ? "phys-w" : "-");
    }

    /**
     * Always returns an unmodifiable list, even when nothing is added. The contains check prevents
     * a spec from being listed twice.
     */
    private static List<BusPortSpec> addIfNeeded(List<BusPortSpec> specs, BusPortSpec spec, boolean add) {
        if (!add) {
            return specs == null ? List.of() : List.copyOf(specs);
        }
        List<BusPortSpec> next = new ArrayList<>(specs == null ? List.of() : specs);
        if (!contains(next, spec)) {
            next.add(spec);
        }
        return List.copyOf(next);
    }

    /**
     * A null or empty list yields an empty list, never null.
     */
    private static List<BusPortSpec> remove(List<BusPortSpec> specs, BusPortSpec target) {
        if (specs == null || specs.isEmpty()) {
            return List.of();
        }
        return specs.stream()
                .filter(spec -> !sameSpec(spec, target))
                .toList();
    }

    /**
     * A null target is never contained, so addIfNeeded and selectionStatus treat a null spec as
     * absent.
     */
    private static boolean contains(List<BusPortSpec> specs, BusPortSpec target) {
        if (specs == null || target == null) {
            return false;
        }
        return specs.stream().anyMatch(spec -> sameSpec(spec, target));
    }

    private static boolean sameSpec(BusPortSpec left, BusPortSpec right) {
        return left != null
                && right != null
                && normalize(left.deviceName()).equals(normalize(right.deviceName()))
                && normalize(left.plantPortName()).equals(normalize(right.plantPortName()))
                && left.signalMode() == right.signalMode();
    }

    /**
     * Inputs are appended before outputs into one map keyed by normalized name, so a port declared
     * on both sides becomes one entry with both flags. Ports are ordered by normalized name. The
     * display name reads like "Pump @ 1,64,-3", and the instance id is the endpoint id as a
     * string.
     */
    private static BusUiDevice buildDevice(PlantRecord record, Map<String, AggregatePort> grouped) {
        Map<String, DevicePort> ports = new LinkedHashMap<>();
        record.schema().inputs().forEach(port -> appendPort(ports, port, true));
        record.schema().outputs().forEach(port -> appendPort(ports, port, false));
        List<BusUiPort> uiPorts = ports.values().stream()
                .sorted(java.util.Comparator.comparing(devicePort -> normalize(devicePort.portName)))
                .map(devicePort -> buildPort(record, devicePort, grouped))
                .toList();
        String displayName = record.deviceName() + " @ " + record.address().pos().getX() + ","
                + record.address().pos().getY() + "," + record.address().pos().getZ();
        return new BusUiDevice(
                record.endpointId().value().toString(),
                displayName,
                record.deviceName(),
                record.capabilities().supportsGameTick(),
                record.capabilities().supportsPhysicsReadonly(),
                record.capabilities().supportsPhysicsControl(),
                uiPorts
        );
    }

    /**
     * The mode comes from the aggregate when the whole device-name group agrees on one mode,
     * otherwise from the record's single mode, otherwise it is empty; a set holding only the null
     * marker also gives empty. Example: two "pump" records declare "flow" as REAL and as BOOLEAN.
     * This port then shows REAL, is not exposable, and gets a signal_conflict diagnostic
     * "pump:flow" with "REAL/BOOLEAN". Directions come from the aggregate, so another record's
     * output declaration marks this port as an output too.
     */
    private static BusUiPort buildPort(PlantRecord record, DevicePort devicePort, Map<String, AggregatePort> grouped) {
        AggregatePort aggregate = grouped.get(groupKey(record.deviceName(), devicePort.portName));
        Optional<BusSignalMode> signalMode = aggregate != null && aggregate.signalModes.size() == 1
                ? aggregate.signalModes.stream().filter(Objects::nonNull).findFirst()
                : (devicePort.signalModes.size() == 1
                ? devicePort.signalModes.stream().filter(Objects::nonNull).findFirst()
                : Optional.empty());
        String typeLabel = !devicePort.signalModes.isEmpty()
                ? signalLabel(devicePort.signalModes)
                : (aggregate != null && !aggregate.signalModes.isEmpty() ? signalLabel(aggregate.signalModes) : "---");
        boolean exposable = aggregate != null
                && !aggregate.signalModes.contains(null)
                && aggregate.signalModes.size() == 1
                && (aggregate.input || aggregate.output);
        BusUiMessage diagnostic = aggregate == null
                ? BusUiMessage.text("bus.status.port_not_visible")
                : conflictDiagnostic(aggregate);
        return new BusUiPort(
                BusUiPort.normalize(devicePort.portName),
                devicePort.portName,
                signalMode,
                typeLabel,
                aggregate != null ? aggregate.input : devicePort.input,
                aggregate != null ? aggregate.output : devicePort.output,
                record.capabilities().supportsGameTick(),
                record.capabilities().supportsPhysicsReadonly(),
                record.capabilities().supportsPhysicsControl(),
                aggregate == null ? 1 : Math.max(1, aggregate.matches),
                exposable,
                diagnostic
        );
    }

    /**
     * Unloaded and null records are skipped. The first record seen for a key supplies the
     * aggregate's original-case names. Each declaration increments matches, so a port declared as
     * both input and output on one record counts twice. Capability flags are ORed across the
     * group.
     */
    private static Map<String, AggregatePort> buildGrouped(List<PlantRecord> records) {
        Map<String, AggregatePort> grouped = new LinkedHashMap<>();
        for (PlantRecord record : records) {
            if (record == null || !record.loaded()) {
                continue;
            }
            record.schema().inputs().forEach(port -> {
                AggregatePort aggregate = grouped.computeIfAbsent(groupKey(record.deviceName(), port.name()), ignored -> new AggregatePort(record.deviceName(), port.name()));
                aggregate.input = true;
                aggregate.matches++;
                if (!appendSignal(aggregate.signalModes, port)) {
                    aggregate.unsupported = true;
                }
                aggregate.supportsGameTick |= record.capabilities().supportsGameTick();
                aggregate.supportsPhysicsReadonly |= record.capabilities().supportsPhysicsReadonly();
                aggregate.supportsPhysicsControl |= record.capabilities().supportsPhysicsControl();
            });
            record.schema().outputs().forEach(port -> {
                AggregatePort aggregate = grouped.computeIfAbsent(groupKey(record.deviceName(), port.name()), ignored -> new AggregatePort(record.deviceName(), port.name()));
                aggregate.output = true;
                aggregate.matches++;
                if (!appendSignal(aggregate.signalModes, port)) {
                    aggregate.unsupported = true;
                }
                aggregate.supportsGameTick |= record.capabilities().supportsGameTick();
                aggregate.supportsPhysicsReadonly |= record.capabilities().supportsPhysicsReadonly();
                aggregate.supportsPhysicsControl |= record.capabilities().supportsPhysicsControl();
            });
        }
        return grouped;
    }

    /**
     * Keyed by BusUiPort.normalize so it matches BusUiDevice.port lookups. The first declared
     * spelling of the name is kept for display.
     */
    private static void appendPort(Map<String, DevicePort> ports, PortDef port, boolean input) {
        DevicePort devicePort = ports.computeIfAbsent(BusUiPort.normalize(port.name()), ignored -> new DevicePort(port.name()));
        if (input) {
            devicePort.input = true;
        } else {
            devicePort.output = true;
        }
        appendSignal(devicePort.signalModes, port);
    }

    /**
     * Adds null as a marker when the port's type has no bus mode and returns false. Both sets use
     * a nullsLast comparator, so they accept this null.
     */
    private static boolean appendSignal(Set<BusSignalMode> modes, PortDef port) {
        Optional<BusSignalMode> signalMode = BusSignalMode.fromSignalType(port.type());
        if (signalMode.isPresent()) {
            modes.add(signalMode.get());
            return true;
        }
        modes.add(null);
        return false;
    }

    /**
     * Example: "Pump" and " Flow" give "pump:flow".
     */
    private static String groupKey(String deviceName, String portName) {
        return normalize(deviceName) + ":" + normalize(portName);
    }

    /**
     * An unsupported type takes precedence over a mode clash. Mixed modes are joined in enum order
     * because the set is ordinal-sorted. A single clean mode gives EMPTY, which buildCatalog drops
     * as blank.
     */
    private static BusUiMessage conflictDiagnostic(AggregatePort aggregate) {
        if (aggregate == null) {
            return BusUiMessage.EMPTY;
        }
        String name = aggregate.deviceName + ":" + aggregate.portName;
        if (aggregate.signalModes.contains(null)) {
            return BusUiMessage.text("bus.status.unsupported_signal_type", name);
        }
        if (aggregate.signalModes.size() > 1) {
            String modes = aggregate.signalModes.stream()
                    .filter(Objects::nonNull)
                    .map(BusSignalMode::displayName)
                    .reduce((left, right) -> left + "/" + right)
                    .orElse("");
            return BusUiMessage.text("bus.status.signal_conflict", name, modes);
        }
        return BusUiMessage.EMPTY;
    }

    /**
     * Example: {VEC3, null} gives "VEC3/UNSUPPORTED", and {null} alone gives "UNSUPPORTED".
     */
    private static String signalLabel(Set<BusSignalMode> modes) {
        if (modes == null || modes.isEmpty()) {
            return "---";
        }
        if (modes.contains(null)) {
            return modes.stream().filter(Objects::nonNull).map(BusSignalMode::displayName).reduce((left, right) -> left + "/" + right)
                    .map(label -> label + "/UNSUPPORTED")
                    .orElse("UNSUPPORTED");
        }
        return modes.stream().map(BusSignalMode::displayName).reduce((left, right) -> left + "/" + right).orElse("---");
    }

    /**
     * Mutable accumulator for one normalized device-name/port-name pair, shared by every loaded
     * record with that pair.
     */
    private static final class AggregatePort {
        private final String deviceName;
        private final String portName;
        /**
         * Ordered by enum ordinal with null last, so labels and conflict text list modes in
         * declaration order and the unsupported marker last.
         */
        private final Set<BusSignalMode> signalModes = new TreeSet<>(java.util.Comparator.nullsLast(java.util.Comparator.comparing(Enum::ordinal)));
        private boolean input;
        private boolean output;
        /**
         * Counts declarations across the group, not distinct records.
         */
        private int matches;
        private boolean supportsGameTick;
        private boolean supportsPhysicsReadonly;
        private boolean supportsPhysicsControl;
        private boolean unsupported;

        private AggregatePort(String deviceName, String portName) {
            this.deviceName = deviceName;
            this.portName = portName;
        }
    }

    /**
     * One record's view of a port name, merging its input and output declarations.
     */
    private static final class DevicePort {
        private final String portName;
        private final Set<BusSignalMode> signalModes = new TreeSet<>(java.util.Comparator.nullsLast(java.util.Comparator.comparing(Enum::ordinal)));
        private boolean input;
        private boolean output;

        private DevicePort(String portName) {
            this.portName = portName;
        }
    }
}
