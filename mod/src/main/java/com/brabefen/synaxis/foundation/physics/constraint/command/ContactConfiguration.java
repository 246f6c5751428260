/*
 * Immutable command holding a single boolean, enabled, with no validation.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

public record ContactConfiguration(boolean enabled) implements ConstraintCommand {
}
