/*
 * Captures a hovered Cimulink port as a value that Connect mode keeps between clicks, and supplies
 * the text used in messages about it.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Port selected by AWE-IN-WAND in Connect mode, stored until connected or cleared. */
public record AweInWandPortSelection(ResourceKey<Level> dimension, EndpointId endpointId, String port, String displayName, boolean input) {

    public static AweInWandPortSelection from(ClientCimulinkViewStore.HoveredPort hovered) {
        // Reads the dimension from the current client level, so it must only be called while a
        // level is loaded.
        return new AweInWandPortSelection(Minecraft.getInstance().level.dimension(), hovered.endpoint().endpointId(), hovered.port().name(), hovered.endpoint().displayName(), hovered.port().input());
    }

    public boolean matches(AweInWandPortSelection other) {
        // Two selections match on endpoint id, port name and direction only; dimension and display
        // name are not compared.
        return other != null && endpointId.equals(other.endpointId) && port.equals(other.port) && input == other.input;
    }

    public String label() {
        return displayName + "." + port;
    }

    public String roleLabel() {
        return input ? "input" : "output";
    }
}
