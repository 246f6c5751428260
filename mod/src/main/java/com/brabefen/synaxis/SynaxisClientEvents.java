/*
 * Routes game-bus client events to the mod's client subsystems. Each client tick advances input,
 * cameras, gizmos, wires and the cimulink views in a fixed order. World rendering and GUI
 * rendering each draw the overlays in turn. Mouse scrolling goes first to the control chair, then
 * to the wand. The class also registers client-side commands that open the ladder-graph debug view
 * and stop an engage gizmo session.
 */
package com.brabefen.synaxis;

import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitLdGraphDebugClient;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraDebugRenderer;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.cimulink.telemetry.client.ClientCimulinkTelemetryService;
import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkClientViewController;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkHudOverlayRenderer;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkPortOverlayRenderer;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkWirePulseTracker;
import com.brabefen.synaxis.foundation.cimulink.view.client.CimulinkWireRenderer;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientLuacuitDebugHudService;
import com.brabefen.synaxis.foundation.controllerwire.client.ControllerWireClientHandler;
import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.gizmo.client.EngageGizmoRenderer;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;
import com.brabefen.synaxis.foundation.input.ControlChairEventDispatcher;
import com.brabefen.synaxis.foundation.input.ControlChairGamepadManager;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SynaxisClientEvents {
    private SynaxisClientEvents() {
    }

    /**
     * These listeners go on NeoForge.EVENT_BUS, the game bus, not the mod bus. The controller wire
     * handler and this class both listen for MouseScrollingEvent, as separate listeners.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onRenderGuiPost);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onWorldUnload);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ControllerWireClientHandler::onMouseScrolled);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onMouseScrolled);
        NeoForge.EVENT_BUS.addListener(SynaxisClientEvents::onRegisterClientCommands);
    }

    /**
     * Runs after every client tick. The gamepad is polled and the view is captured before the
     * chair manager ticks and queued chair events are drained. So anything drained this tick is
     * based on this tick's input.
     */
    private static void onClientTickPost(ClientTickEvent.Post event) {
        ControlChairGamepadManager.poll();
        ClientControlChairManager.captureViewFromMainCamera();
        ClientControlChairManager.tick();
        ControlChairEventDispatcher.drainClient();
        ClientCameraManager.tick();
        ClientEngageGizmoManager.tick();
        ControllerWireClientHandler.onClientTick(event);
        CimulinkClientViewController.tick();
        ClientCimulinkTelemetryService.tick();
        ClientLuacuitDebugHudService.tick();
        CimulinkWirePulseTracker.tick();
        AweInWandClientController.tick();
    }

    /**
     * Each renderer gets the same stage event and handles the stages it cares about. The call
     * order decides which world overlay is drawn over which.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        CimulinkWireRenderer.render(event);
        CimulinkPortOverlayRenderer.render(event);
        ClientCameraDebugRenderer.render(event);
        EngageGizmoRenderer.render(event);
    }

    /**
     * Runs after the vanilla HUD has been drawn. The wand mode selection is drawn between the
     * cimulink HUD and the Luacuit debug HUD, so the debug HUD ends up on top.
     */
    private static void onRenderGuiPost(RenderGuiEvent.Post event) {
        CimulinkHudOverlayRenderer.render(event);
        AweInWandClientController.renderModeSelection(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        ClientLuacuitDebugHudService.render(event.getGuiGraphics(), Minecraft.getInstance());
    }

    /**
     * Only vertical scroll is forwarded; the horizontal delta is fixed at 0.0. A captured chair
     * scroll takes priority and returns early, so the wand never handles the same scroll too.
     * Cancelling the event stops the vanilla hotbar from scrolling.
     */
    private static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        if (ControlChairClientInput.onCapturedMouseScroll(0.0, event.getScrollDeltaY())) {
            event.setCanceled(true);
            return;
        }

        if (AweInWandClientController.handleMouseScroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("synaxis_ldgraph")
                        .executes(context -> {
                            // open() returns false when the debug view cannot be shown. The
                            // command then reports failure and returns 0 instead of 1.
                            if (!CircuitLdGraphDebugClient.open()) {
                                context.getSource().sendFailure(message("commands.ldgraph.requires_client_player"));
                                return 0;
                            }
                            // The false argument keeps this feedback from being broadcast to
                            // operators. Only the caller sees it.
                            context.getSource().sendSuccess(() -> message("commands.ldgraph.opened"), false);
                            return 1;
                        })
        );

        // Both the bare command and its start subcommand reply with the disabled message and
        // return 0. Only stop does anything, by asking the client gizmo manager to end its
        // session.
        event.getDispatcher().register(
                Commands.literal("synaxis_engage_gizmo")
                        .executes(context -> legacyEngageGizmoDisabled(context.getSource()))
                        .then(Commands.literal("start")
                                .executes(context -> legacyEngageGizmoDisabled(context.getSource())))
                        .then(Commands.literal("stop")
                                .executes(context -> {
                                    ClientEngageGizmoManager.stopFromScreen();
                                    context.getSource().sendSuccess(() -> message("commands.engage_gizmo.stop_requested"), false);
                                    return 1;
                                }))
        );
    }

    /**
     * Shared failure reply for the retired ways to start the gizmo. It returns 0 so the command
     * counts as unsuccessful.
     */
    private static int legacyEngageGizmoDisabled(net.minecraft.commands.CommandSourceStack source) {
        source.sendFailure(message("commands.engage_gizmo.legacy_disabled"));
        return 0;
    }

    /**
     * Prefixes every key with message.synaxis., so message("commands.ldgraph.opened") looks up
     * message.synaxis.commands.ldgraph.opened, passing args as the translation arguments.
     */
    private static net.minecraft.network.chat.Component message(String key, Object... args) {
        return Component.translatable("message.synaxis." + key, args);
    }
}
