/*
 * Plugs a weld mode into the honey welder: it supplies the mode's id and label, says which actions
 * need fuel, decides whether each action may start, and stops the player's gizmo session on
 * cancel. The clear action needs no fuel and is always accepted. The weld action is accepted only
 * when the player has no busy gizmo session and, outside creative, holds at least five fuel. Any
 * other action is rejected.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.gizmo.server.EngageGizmoServerSessions;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason;
import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderConsumer;
import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderStartResult;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class HoneyWelderWeldConsumer implements HoneyWelderConsumer {
    public static final ResourceLocation ID = Synaxis.id("weld");
    public static final ResourceLocation WELD = Synaxis.id("honey_welder/weld");
    public static final ResourceLocation CLEAR = Synaxis.id("honey_welder/clear");
    public static final int WELD_FUEL_COST = 5;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public Component label() {
        return Component.translatable("message.synaxis.blueprint_tool.weld.mode");
    }

    @Override
    public boolean requiresFuel(ResourceLocation action) {
        // Every action except clear is reported as needing fuel, including actions that start()
        // will reject anyway.
        return !CLEAR.equals(action);
    }

    @Override
    public HoneyWelderStartResult start(ServerPlayer player, ResourceLocation action, int currentFuel, boolean creative) {
        if (CLEAR.equals(action)) {
            return HoneyWelderStartResult.accept();
        }
        if (!WELD.equals(action)) {
            return HoneyWelderStartResult.reject("consumer_rejected");
        }
        if (EngageGizmoServerSessions.isBusy(player)) {
            return HoneyWelderStartResult.reject("consumer_busy");
        }
        // Creative skips the fuel check; otherwise a player with 4 fuel is rejected and one with 5
        // passes, since the cost is 5.
        if (!creative && currentFuel < WELD_FUEL_COST) {
            return HoneyWelderStartResult.reject("insufficient_fuel");
        }
        return HoneyWelderStartResult.accept();
    }

    @Override
    public void cancel(ServerPlayer player, HoneyWelderCancelReason reason) {
        // The cancel reason is ignored, so every kind of cancel stops the session the same way.
        EngageGizmoServerSessions.stopFromHoneyWelder(player);
    }
}
