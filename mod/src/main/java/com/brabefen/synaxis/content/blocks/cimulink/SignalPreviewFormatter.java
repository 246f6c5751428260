/*
 * Turns a signal value into a one-line preview string. Composite poses and twists recurse into
 * their parts, and every real number goes through one three-decimal format.
 */
package com.brabefen.synaxis.content.blocks.cimulink;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Locale;

final class SignalPreviewFormatter {
    private SignalPreviewFormatter() {
    }

    static String format(SignalValue value) {
        if (value == null) {
            return "-";
        }
        // The switch has no default, so every SignalValue variant needs a case here or this switch
        // stops compiling.
        return switch (value) {
            case SignalValue.Real real -> formatReal(real.value());
            case SignalValue.Bool bool -> Boolean.toString(bool.value());
            case SignalValue.Vec3 vec3 -> "(" + formatReal(vec3.x()) + ", " + formatReal(vec3.y()) + ", " + formatReal(vec3.z()) + ")";
            case SignalValue.Quaternion quaternion -> "(" + formatReal(quaternion.x()) + ", " + formatReal(quaternion.y()) + ", " + formatReal(quaternion.z()) + ", " + formatReal(quaternion.w()) + ")";
            // Pose and Twist recurse into format for their parts, so a null part prints as "-".
            case SignalValue.Pose pose -> "pos=" + format(pose.position()) + " rot=" + format(pose.orientation());
            case SignalValue.Twist twist -> "vel=" + format(twist.velocity()) + " omg=" + format(twist.omega());
            // A bundle shows only its field count: three fields give bundle[3].
            case SignalValue.Bundle bundle -> "bundle[" + bundle.fields().size() + "]";
        };
    }

    private static String formatReal(double value) {
        if (!Double.isFinite(value)) {
            // NaN and the infinities skip the decimal format and print as Double.toString gives
            // them.
            return Double.toString(value);
        }
        // Locale.ROOT keeps the dot as the decimal separator: 1.23456 becomes 1.235 and 2 becomes
        // 2.000.
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
