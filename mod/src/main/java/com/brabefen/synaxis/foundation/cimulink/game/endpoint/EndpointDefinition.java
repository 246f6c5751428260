/*
 * Describes what component an endpoint is and how it is set up: its type, configuration, port
 * schema and UI hints. Type and schema are mandatory. A null configuration becomes
 * EmptyComponentConfig.INSTANCE and null hints become EndpointUiHints.EMPTY, so readers never see
 * null in any field.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;

public record EndpointDefinition(
        ComponentTypeId componentType,
        ComponentConfig config,
        ComponentSchema schema,
        EndpointUiHints uiHints
) {

    public EndpointDefinition {
        if (componentType == null) {
            throw new IllegalArgumentException("Endpoint definition requires a component type");
        }
        config = config == null ? EmptyComponentConfig.INSTANCE : config;
        if (schema == null) {
            throw new IllegalArgumentException("Endpoint definition requires a schema");
        }
        uiHints = uiHints == null ? EndpointUiHints.EMPTY : uiHints;
    }
}
