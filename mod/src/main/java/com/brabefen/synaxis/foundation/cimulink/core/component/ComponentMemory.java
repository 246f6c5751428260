package com.brabefen.synaxis.foundation.cimulink.core.component;

/**
 * Mutable instance state of one runtime component.
 */
public interface ComponentMemory {
}
