/*
 * Builds a catalog of bus input and output ports from plant records by merging ports whose
 * "device:port" names match. Matching ignores case and leading or trailing whitespace. from() runs
 * the same aggregation once for inputs and once for outputs. Both runs add to one conflicts list
 * that collects ports with unsupported or disagreeing signal types, and those ports get no entry.
 * Each entry counts the plant ports merged into it and ORs together the tick and physics
 * capabilities of their records. The summary methods format the entries as display lines.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public record BusPortCatalog(
    List<BusPortCatalog.Entry> inputs,
    List<BusPortCatalog.Entry> outputs,
    List<String> conflicts
) {

    public static final BusPortCatalog EMPTY = new BusPortCatalog(List.of(), List.of(), List.of());

    /**
     * Null lists become empty, and the rest are copied into unmodifiable lists. List.copyOf throws
     * if any element is null.
     */
    public BusPortCatalog {
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        outputs = outputs == null ? List.of() : List.copyOf(outputs);
        conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
    }

    public static BusPortCatalog from(List<PlantRecord> records) {
        // Null or empty input returns the shared EMPTY instance.
        if (records == null || records.isEmpty()) {
            return EMPTY;
        }

        List<String> conflicts = new ArrayList<>();
        // Input conflicts are appended before output conflicts.
        List<Entry> inputs = aggregate(records, true, conflicts);
        List<Entry> outputs = aggregate(records, false, conflicts);
        return new BusPortCatalog(inputs, outputs, conflicts);
    }

    public List<String> inputSummaryLines() {
        return inputs.stream().map(entry -> summary(entry, true)).toList();
    }

    public List<String> outputSummaryLines() {
        return outputs.stream().map(entry -> summary(entry, false)).toList();
    }

    /**
     * Groups the chosen direction's ports by normalized name, in first-seen order. The entry's
     * device and port names come from the first record that created the group.
     */
    private static List<Entry> aggregate(List<PlantRecord> records, boolean input, List<String> conflicts) {
        Map<String, Aggregate> grouped = new LinkedHashMap<>();

        for (PlantRecord record : records) {
            List<PortDef> ports = input ? record.schema().inputs() : record.schema().outputs();
            PlantCapabilities capabilities = record.capabilities();
            for (PortDef port : ports) {
                // An empty Optional means the port's signal type has no bus mode.
                Optional<BusSignalMode> signalMode = BusSignalMode.fromSignalType(port.type());
                String humanName = record.deviceName() + ":" + port.name();
                Aggregate aggregate = grouped.computeIfAbsent(
                    BusPortSpec.normalizeHumanName(humanName),
                    ignored -> new Aggregate(record.deviceName(), port.name())
                );
                // One unsupported port marks the whole group unsupported, and that port adds no
                // match and no capabilities.
                if (signalMode.isEmpty()) {
                    aggregate.unsupported = true;
                    continue;
                }
                aggregate.signalModes.add(signalMode.get());
                aggregate.matches++;
                // Example: one record with only game tick and one with only physics control
                // produce "domains=game,-,phys-w".
                aggregate.supportsGameTick |= capabilities.supportsGameTick();
                aggregate.supportsPhysicsReadonly |= capabilities.supportsPhysicsReadonly();
                aggregate.supportsPhysicsControl |= capabilities.supportsPhysicsControl();
            }
        }

        List<Entry> entries = new ArrayList<>();
        grouped.values().forEach(aggregate -> {
            String humanName = aggregate.deviceName + ":" + aggregate.portName;
            // Unsupported status is checked first, so the group is reported and dropped even if
            // other members had valid modes.
            if (aggregate.unsupported) {
                conflicts.add(humanName + " has an unsupported signal type");
                return;
            }
            // Two or more distinct modes are a conflict, and the port is dropped. An empty set
            // occurs only for unsupported groups, which were handled above, so it adds no message.
            if (aggregate.signalModes.size() != 1) {
                if (!aggregate.signalModes.isEmpty()) {
                    conflicts.add(humanName + " conflicts: " + aggregate.signalModes);
                }
                return;
            }

            // BusPortSpec's constructor throws IllegalArgumentException when a name is blank or
            // contains ':'. Such a name therefore ends the whole build with an exception rather
            // than a conflict line.
            entries.add(new Entry(
                new BusPortSpec(aggregate.deviceName, aggregate.portName, aggregate.signalModes.iterator().next()),
                aggregate.matches,
                aggregate.supportsGameTick,
                aggregate.supportsPhysicsReadonly,
                aggregate.supportsPhysicsControl
            ));
        });
        return List.copyOf(entries);
    }

    /**
     * Example: device "Main Pump", port "Flow", 3 matches, game and phys-r only, gives "Main
     * Pump:Flow -> Main-Pump:Flow [mode display name] x3 domains=game,phys-r,-".
     */
    private static String summary(Entry entry, boolean input) {
        StringBuilder builder = new StringBuilder();
        builder.append(entry.spec().humanName())
            .append(" -> ")
            .append(entry.spec().wireName(input ? PortDirection.INPUT : PortDirection.OUTPUT))
            .append(" [")
            .append(entry.spec().signalMode().displayName())
            .append("]");
        // A single match shows no count suffix.
        if (entry.matches() > 1) {
            builder.append(" x").append(entry.matches());
        }
        builder.append(" domains=");
        builder.append(entry.supportsGameTick() ? "game" : "-");
        builder.append(',');
        builder.append(entry.supportsPhysicsReadonly() ? "phys-r" : "-");
        builder.append(',');
        builder.append(entry.supportsPhysicsControl() ? "phys-w" : "-");
        return builder.toString();
    }

    /**
     * matches counts the supported plant ports merged here. Each flag is true if any of those
     * records supports that domain.
     */
    public record Entry(
        BusPortSpec spec,
        int matches,
        boolean supportsGameTick,
        boolean supportsPhysicsReadonly,
        boolean supportsPhysicsControl
    ) {
    }

    /**
     * Mutable accumulator for one normalized name, used only inside aggregate().
     */
    private static final class Aggregate {
        private final String deviceName;
        private final String portName;
        /**
         * Ordering by enum ordinal makes conflict messages list modes in declaration order.
         */
        private final Set<BusSignalMode> signalModes = new TreeSet<>(Comparator.comparing(Enum::ordinal));
        private int matches;
        private boolean supportsGameTick;
        private boolean supportsPhysicsReadonly;
        private boolean supportsPhysicsControl;
        private boolean unsupported;

        private Aggregate(String deviceName, String portName) {
            this.deviceName = deviceName;
            this.portName = portName;
        }
    }
}
