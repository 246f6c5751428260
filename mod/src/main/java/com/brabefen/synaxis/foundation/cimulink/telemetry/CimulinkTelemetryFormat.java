/*
 * Builds short human-readable previews of signal values for telemetry. Reals get three decimals,
 * vectors and quaternions become parenthesized component lists, poses and twists are built from
 * their parts, bundles show their field count, and null becomes "-".
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Locale;

public final class CimulinkTelemetryFormat {

    private CimulinkTelemetryFormat() {
    }

    public static String format(SignalValue value) {
        if (value == null) {
            return "-";
        }
        // A pattern switch with no default must be exhaustive, so a new SignalValue subtype will
        // not compile until it gets a case here.
        return switch (value) {
            case SignalValue.Real real -> formatReal(real.value());
            case SignalValue.Bool bool -> Boolean.toString(bool.value());
            case SignalValue.Vec3 vector -> "(" + formatReal(vector.x()) + ", " + formatReal(vector.y()) + ", " + formatReal(vector.z()) + ")";
            case SignalValue.Quaternion rotation -> "(" + formatReal(rotation.x()) + ", " + formatReal(rotation.y()) + ", "
                + formatReal(rotation.z()) + ", " + formatReal(rotation.w()) + ")";
            case SignalValue.Pose pose -> "pos=" + format(pose.position()) + " rot=" + format(pose.orientation());
            case SignalValue.Twist twist -> "vel=" + format(twist.velocity()) + " omg=" + format(twist.omega());
            case SignalValue.Bundle bundle -> "bundle[" + bundle.fields().size() + "]";
        };
    }

    private static String formatReal(double value) {
        if (!Double.isFinite(value)) {
            // NaN and infinities skip String.format and print as Double.toString gives them.
            return Double.toString(value);
        }
        // Locale.ROOT keeps a dot separator; for example, 1.23456 becomes "1.235".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
