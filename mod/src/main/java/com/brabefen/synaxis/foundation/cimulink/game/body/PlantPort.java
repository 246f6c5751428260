/*
 * Describes one plant endpoint: its id, address, device name, component type and port schema, and
 * which execution domains it supports. PlantCapabilities and PlantRecord are built from these
 * accessors, while the two sub-interfaces add the signal reads and writes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantPort {
    EndpointId endpointId();
    EndpointAddress address();
    String deviceName();
    ComponentTypeId componentType();
    ComponentSchema schema();
    boolean supportsDomain(ExecutionDomain domain);
}
