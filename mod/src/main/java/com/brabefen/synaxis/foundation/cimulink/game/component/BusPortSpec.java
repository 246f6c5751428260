/*
 * Describes one bus port by device name, plant port name and signal mode, validating the names and
 * defaulting the mode on construction. It derives a human name that joins the trimmed names with
 * ':' and a wire name that also turns whitespace runs into '-'. The codec writes the mode as its
 * lowercase enum name. On reading, it accepts blank, hyphenated or mixed-case text.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.Locale;

public record BusPortSpec(
    String deviceName,
    String plantPortName,
    BusSignalMode signalMode
) {

    /**
     * An unknown mode name makes valueOf throw IllegalArgumentException inside the string mapping.
     */
    public static final Codec<BusPortSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("device_name").forGetter(BusPortSpec::deviceName),
        Codec.STRING.fieldOf("plant_port").forGetter(BusPortSpec::plantPortName),
        Codec.STRING.xmap(
            BusPortSpec::parseSignalMode,
            mode -> mode.name().toLowerCase(Locale.ROOT)
        ).fieldOf("signal_mode").forGetter(BusPortSpec::signalMode)
    ).apply(instance, BusPortSpec::new));

    /**
     * Names may not be blank or contain ':', which keeps ':' as the only separator in humanName
     * and wireName. A null mode becomes REAL.
     */
    public BusPortSpec {
        deviceName = sanitize(deviceName, "device");
        plantPortName = sanitizePort(plantPortName);
        signalMode = signalMode == null ? BusSignalMode.REAL : signalMode;
    }

    public SignalType signalType() {
        return signalMode.signalType();
    }

    public String humanName() {
        return deviceName + ":" + plantPortName;
    }

    /**
     * Example: device "Main Pump" and port "Flow  Rate" give "Main-Pump:Flow-Rate".
     */
    public String wireName(PortDirection direction) {
        return wireSegment(deviceName) + ":" + wireSegment(plantPortName);
    }

    /**
     * Gives the matching key used across the bus classes. For example, "  Pump:Flow " becomes
     * "pump:flow", and null gives "".
     */
    public static String normalizeHumanName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * role appears only in the exception messages.
     */
    private static String sanitize(String value, String role) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Bus " + role + " name cannot be blank");
        }
        String trimmed = value.trim();
        if (trimmed.indexOf(':') >= 0) {
            throw new IllegalArgumentException("Bus " + role + " name cannot contain ':'");
        }
        return trimmed;
    }

    private static String sanitizePort(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Bus plant port cannot be blank");
        }
        String trimmed = value.trim();
        if (trimmed.indexOf(':') >= 0) {
            throw new IllegalArgumentException("Bus plant port cannot contain ':'");
        }
        return trimmed;
    }

    /**
     * Blank text reads as REAL. Otherwise hyphens become underscores and the text is uppercased,
     * so "real" or " Real " decode to REAL.
     */
    private static BusSignalMode parseSignalMode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return BusSignalMode.REAL;
        }
        return BusSignalMode.valueOf(encoded.trim().replace('-', '_').toUpperCase(Locale.ROOT));
    }

    private static String wireSegment(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        String collapsedWhitespace = trimmed.replaceAll("\\s+", "-");
        // A null or blank segment is written as "-".
        return collapsedWhitespace.isBlank() ? "-" : collapsedWhitespace;
    }
}
