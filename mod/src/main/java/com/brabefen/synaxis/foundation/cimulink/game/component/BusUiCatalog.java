/*
 * Immutable snapshot of the devices and the signal-conflict messages produced by
 * BusUiLogic.buildCatalog, serialized under "devices" and "conflicts". Device lookup compares
 * instance ids after trimming and lower-casing both sides, and port lookup then delegates to the
 * found device. supports re-checks a previously exposed port reference against the current
 * devices, so exposed entries whose device or port has disappeared or changed can be flagged.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

public record BusUiCatalog(
        List<BusUiDevice> devices,
        List<BusUiMessage> conflicts
) {
    
    public static final Codec<BusUiCatalog> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BusUiDevice.CODEC.listOf().fieldOf("devices").forGetter(BusUiCatalog::devices),
            BusUiMessage.CODEC.listOf().fieldOf("conflicts").forGetter(BusUiCatalog::conflicts)
    ).apply(instance, BusUiCatalog::new));

    public static final BusUiCatalog EMPTY = new BusUiCatalog(List.of(), List.of());

    /**
     * A null list becomes empty, and List.copyOf makes both lists unmodifiable, so EMPTY and every
     * decoded catalog share the same guarantees.
     */
    public BusUiCatalog {
        devices = List.copyOf(devices == null ? List.of() : devices);
        conflicts = List.copyOf(conflicts == null ? List.of() : conflicts);
    }

    /**
     * BusUiDevice trims instance ids but keeps their case, so both sides are normalized here: "
     * ABC " finds a device stored as "abc". If ids repeat, the first device in list order wins.
     */
    public Optional<BusUiDevice> device(String instanceId) {
        String normalized = BusUiDevice.normalize(instanceId);
        return devices.stream()
                .filter(device -> BusUiDevice.normalize(device.instanceId()).equals(normalized))
                .findFirst();
    }

    public Optional<BusUiPort> port(String instanceId, String portKey) {
        return device(instanceId).flatMap(device -> device.port(portKey));
    }

    /**
     * True when any device with a matching normalized name has a port with a matching normalized
     * name, a present signal mode identical to the reference's mode, the exposable flag set, and
     * the direction the reference asks for. One such device is enough, even if other devices with
     * the same name lack the port.
     */
    public boolean supports(BusExposedPortRef ref) {
        if (ref == null || ref.spec() == null) {
            return false;
        }
        return devices.stream()
                .filter(device -> PlantRecordName.matches(device.deviceName(), ref.spec().deviceName()))
                .flatMap(device -> device.ports().stream())
                .filter(port -> PlantRecordName.matches(port.portName(), ref.spec().plantPortName()))
                .filter(port -> port.signalMode().isPresent() && port.signalMode().get() == ref.spec().signalMode())
                .filter(BusUiPort::exposable)
                .anyMatch(port -> ref.input() ? port.input() : port.output());
    }

    /**
     * Name comparison used by supports; it reuses BusUiDevice.normalize so device and port names
     * match ignoring case and surrounding spaces.
     */
    private static final class PlantRecordName {
        private static boolean matches(String left, String right) {
            return BusUiDevice.normalize(left).equals(BusUiDevice.normalize(right));
        }
    }
}
