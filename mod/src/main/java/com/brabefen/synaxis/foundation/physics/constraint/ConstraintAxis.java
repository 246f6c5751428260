/*
 * Enumerates six constraint degrees of freedom: three linear, three angular.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public enum ConstraintAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z
}
