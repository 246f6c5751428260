/*
 * Opens the circuit LD graph debug UI as a client screen for the local player.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;

import net.minecraft.client.Minecraft;

public final class CircuitLdGraphDebugClient {
    private CircuitLdGraphDebugClient() {
    }

    public static boolean open() {
        var minecraft = Minecraft.getInstance();
        // Returns false without opening anything when there is no local player, as outside a
        // world; once the screen is set, it returns true.
        if (minecraft.player == null) {
            return false;
        }
        minecraft.setScreen(new ModularUIScreen(
            CircuitLdGraphDebugUi.render(minecraft.player),
            CircuitLdGraphText.ld("debug.title")
        ));
        return true;
    }
}
