/*
 * Carries no data; its record type alone marks it as a distinct ConstraintCommand.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

public record ClearDesiredConstraintCommand() implements ConstraintCommand {
}
