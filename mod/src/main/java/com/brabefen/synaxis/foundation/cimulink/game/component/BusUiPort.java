/*
 * Describes one candidate bus port as shown in the UI: its key, name, optional signal mode, type
 * label, direction flags, tick and physics support flags, match count, exposability and a
 * diagnostic message. The codec carries the whole row. The constructor normalizes the fields, so
 * codec-decoded rows and directly built rows look the same. specFor turns a row into a
 * BusPortSpec. directionLabel turns the two direction flags into display text.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

public record BusUiPort(
        String key,
        String portName,
        Optional<BusSignalMode> signalMode,
        String typeLabel,
        boolean input,
        boolean output,
        boolean supportsGameTick,
        boolean supportsPhysicsReadonly,
        boolean supportsPhysicsControl,
        int groupedMatches,
        boolean exposable,
        BusUiMessage diagnostic
) {
    /**
     * Every field except signal_mode and diagnostic is required, so decoding fails if one is
     * missing. A missing diagnostic decodes as BusUiMessage.EMPTY.
     */
    public static final Codec<BusUiPort> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("key").forGetter(BusUiPort::key),
            Codec.STRING.fieldOf("port_name").forGetter(BusUiPort::portName),
            BusSignalMode.CODEC.optionalFieldOf("signal_mode").forGetter(BusUiPort::signalMode),
            Codec.STRING.fieldOf("type_label").forGetter(BusUiPort::typeLabel),
            Codec.BOOL.fieldOf("input").forGetter(BusUiPort::input),
            Codec.BOOL.fieldOf("output").forGetter(BusUiPort::output),
            Codec.BOOL.fieldOf("supports_game_tick").forGetter(BusUiPort::supportsGameTick),
            Codec.BOOL.fieldOf("supports_physics_readonly").forGetter(BusUiPort::supportsPhysicsReadonly),
            Codec.BOOL.fieldOf("supports_physics_control").forGetter(BusUiPort::supportsPhysicsControl),
            Codec.INT.fieldOf("grouped_matches").forGetter(BusUiPort::groupedMatches),
            Codec.BOOL.fieldOf("exposable").forGetter(BusUiPort::exposable),
            BusUiMessage.CODEC.optionalFieldOf("diagnostic", BusUiMessage.EMPTY).forGetter(BusUiPort::diagnostic)
    ).apply(instance, BusUiPort::new));

    /**
     * The key is trimmed and lowercased through normalize, so anything looking rows up by key
     * should normalize its lookup value too. A blank type label shows as "---". A negative
     * groupedMatches such as -3 is clamped to 0.
     */
    public BusUiPort {
        key = normalize(key);
        portName = portName == null ? "" : portName.trim();
        signalMode = signalMode == null ? Optional.empty() : signalMode;
        typeLabel = typeLabel == null || typeLabel.isBlank() ? "---" : typeLabel.trim();
        diagnostic = diagnostic == null ? BusUiMessage.EMPTY : diagnostic;
        groupedMatches = Math.max(0, groupedMatches);
    }

    /**
     * A spec is produced only when the row is exposable and has a signal mode; either condition
     * failing yields empty. deviceName is passed through unchanged, not normalized.
     */
    public Optional<BusPortSpec> specFor(String deviceName) {
        if (!exposable || signalMode.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new BusPortSpec(deviceName, portName, signalMode.get()));
    }

    /**
     * Both flags give "IN/OUT", a single flag gives "IN" or "OUT", and neither gives "--".
     */
    public String directionLabel() {
        if (input && output) {
            return "IN/OUT";
        }
        if (input) {
            return "IN";
        }
        if (output) {
            return "OUT";
        }
        return "--";
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale. Null becomes "".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
