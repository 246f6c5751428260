/*
 * Describes one kind of Cimulink endpoint block: its id, display name, texture, component type and
 * per-block config, plus optional hooks for state, commands, UI, server ticks and unloading that
 * do nothing unless overridden. The endpoint block entity gets its kind from its block and
 * forwards its schema definitions, ticks, definition lookup and unregistering to these methods.
 */
package com.brabefen.synaxis.content.blocks.cimulink;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointUiHints;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import net.minecraft.resources.ResourceLocation;

public interface CimulinkEndpointBlockKind {
    String id();

    String displayName();

    ResourceLocation texture();

    ComponentTypeId componentType();

    ComponentConfig config(CimulinkEndpointBlockEntity blockEntity);

    default EndpointUiHints uiHints() {
        return EndpointUiHints.EMPTY;
    }

    default EndpointRuntimeBinding binding(CimulinkEndpointBlockEntity endpoint) {
        return EndpointRuntimeBinding.NONE;
    }

    /**
     * The config is read once, and that same instance goes into both the definition and the
     * registry's schema lookup. This keeps the two from disagreeing when config() builds a new
     * value on each call.
     */
    default EndpointDefinition definition(CimulinkEndpointBlockEntity endpoint) {
        ComponentConfig config = config(endpoint);
        return new EndpointDefinition(
                componentType(),
                config,
                CimulinkWorldRuntimes.componentRegistry().require(componentType()).schema(config),
                uiHints()
        );
    }

    default void defineState(CimulinkEndpointBlockEntity endpoint, StateSchema.Builder builder) {
    }

    default void defineCommands(CimulinkEndpointBlockEntity endpoint, CommandRegistry commands) {
    }

    default void defineUi(CimulinkEndpointBlockEntity endpoint, UiSchema.Builder ui) {
    }

    default void serverTick(CimulinkEndpointBlockEntity endpoint) {
    }

    default void unload(CimulinkEndpointBlockEntity endpoint) {
    }
}
