/*
 * Single shared config value for component types that take no settings.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

public enum EmptyComponentConfig implements ComponentConfig {
    INSTANCE
}
