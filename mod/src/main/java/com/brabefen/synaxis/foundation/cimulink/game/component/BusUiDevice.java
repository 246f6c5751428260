/*
 * Holds the UI view of one loaded plant device: its instance id, two labels, three capability
 * flags and its ports, serialized with snake_case keys. The constructor trims strings and freezes
 * the port list. Port lookup normalizes the requested key the same way BusUiLogic builds each
 * port's key, so lookups are insensitive to case and spacing.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public record BusUiDevice(
        String instanceId,
        String displayName,
        String deviceName,
        boolean supportsGameTick,
        boolean supportsPhysicsReadonly,
        boolean supportsPhysicsControl,
        List<BusUiPort> ports
) {

    
    public static final Codec<BusUiDevice> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("instance_id").forGetter(BusUiDevice::instanceId),
            Codec.STRING.fieldOf("display_name").forGetter(BusUiDevice::displayName),
            Codec.STRING.fieldOf("device_name").forGetter(BusUiDevice::deviceName),
            Codec.BOOL.fieldOf("supports_game_tick").forGetter(BusUiDevice::supportsGameTick),
            Codec.BOOL.fieldOf("supports_physics_readonly").forGetter(BusUiDevice::supportsPhysicsReadonly),
            Codec.BOOL.fieldOf("supports_physics_control").forGetter(BusUiDevice::supportsPhysicsControl),
            BusUiPort.CODEC.listOf().fieldOf("ports").forGetter(BusUiDevice::ports)
    ).apply(instance, BusUiDevice::new));

    /**
     * Null strings become "" and the others are trimmed but keep their case. A null port list
     * becomes empty, and List.copyOf makes the list unmodifiable.
     */
    public BusUiDevice {
        instanceId = instanceId == null ? "" : instanceId.trim();
        displayName = displayName == null ? "" : displayName.trim();
        deviceName = deviceName == null ? "" : deviceName.trim();
        ports = List.copyOf(ports == null ? List.of() : ports);
    }

    /**
     * Only the requested key is normalized here. Stored keys are already BusUiPort.normalize of
     * the port name, because BusUiLogic.buildPort creates them that way, so both sides go through
     * the same normalization.
     */
    public Optional<BusUiPort> port(String key) {
        String normalized = BusUiPort.normalize(key);
        return ports.stream().filter(port -> port.key().equals(normalized)).findFirst();
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so "  Motor " becomes "motor" and null becomes "".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
