/*
 * Routes NeoForge game-bus client events to the mod's client subsystems. One post-tick handler
 * updates gamepad, control chair, camera, controller wire and Cimulink state in a fixed order each
 * tick. The render hooks draw world-space overlays and the HUD. register is called from the client
 * constructor.
 */
package com.brabefen.synaxis;

import com.brabefen.synaxis.foundation.camera.client.ClientCameraDebugRenderer;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkClientViewController;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkHudOverlayRenderer;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkPortOverlayRenderer;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkWirePulseTracker;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkWireRenderer;
import com.brabefen.synaxis.foundation.controllerwire.client.ControllerWireClientHandler;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;
import com.brabefen.synaxis.foundation.input.ControlChairGamepadManager;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SynaxisClientEvents {
    private SynaxisClientEvents() {
    }

    public static void register() {
        // These go on NeoForge.EVENT_BUS, the game bus, because client tick, render and input
        // events fire there and not on the mod bus.
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onRenderGuiPost);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onWorldUnload);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onMouseScrolled);
    }

    /**
     * Runs once after each client tick. The gamepad is polled first and the chair view is captured
     * before the chair manager ticks, so each later call in the same tick runs after those.
     */
    private static void onClientTickPost(ClientTickEvent.Post event) {
        ControlChairGamepadManager.poll();
        ClientControlChairManager.captureViewFromMainCamera();
        ClientControlChairManager.tick();
        ClientCameraManager.tick();
        ControlChairClientInput.tick();
        ControllerWireClientHandler.onClientTick(event);
        CimulinkClientViewController.tick();
        CimulinkWirePulseTracker.tick();
        AweInWandClientController.tick();
    }

    /**
     * RenderLevelStageEvent fires once for each render stage in a frame, so each renderer is
     * handed every stage and must pick its own.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        CimulinkWireRenderer.render(event);
        CimulinkPortOverlayRenderer.render(event);
        ClientCameraDebugRenderer.render(event);
    }

    /**
     * The Post phase fires after the vanilla GUI has been drawn, so the Cimulink HUD is painted on
     * top of it.
     */
    private static void onRenderGuiPost(RenderGuiEvent.Post event) {
        CimulinkHudOverlayRenderer.render(event);
    }
}
