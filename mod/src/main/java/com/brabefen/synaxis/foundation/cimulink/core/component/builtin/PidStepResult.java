/*
 * One step's values; integral and derivative hold the ki- and kd-scaled terms.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

public record PidStepResult(
        double output,
        double error,
        double proportional,
        double integral,
        double derivative,
        boolean saturated
) {
}
