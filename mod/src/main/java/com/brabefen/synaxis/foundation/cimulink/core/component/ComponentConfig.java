package com.brabefen.synaxis.foundation.cimulink.core.component;

/**
 * Immutable component definition data.
 */
public interface ComponentConfig {
}
