/*
 * Connects the honey welder's client hooks to ClientWeldSelectionController. Starting a session
 * picks clear or weld mode from the action id, clicks are remapped to blueprint tool intents and
 * passed to the controller, and preview and HUD text come straight from it. Ending a session
 * resets the controller and closes any open gizmo.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld.client;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.brabefen.synaxis.compat.sableblueprint.weld.HoneyWelderWeldConsumer;
import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumer;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputIntent;
import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputResult;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputIntent;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class HoneyWelderWeldClientConsumer implements HoneyWelderClientConsumer{

    @Override
    public ResourceLocation id() {
        return HoneyWelderWeldConsumer.ID;
    }

    @Override
    public UIElement createPanel(Player player) {
        return WeldControlPanel.create(player, WeldControlPanel.Source.HONEY_WELDER);
    }

    /**
     * Only the CLEAR action enters clear mode; any other action id starts a weld selection.
     */
    @Override
    public void sessionStarted(Player player, ResourceLocation action, int currentFuel) {
        if (HoneyWelderWeldConsumer.CLEAR.equals(action)) {
            ClientWeldSelectionController.startClearFromHoneyWelder(player);
        } else {
            ClientWeldSelectionController.startFromHoneyWelder(player);
        }
    }

    /**
     * The controller is reset first, then the message is shown only for unfinished sessions with
     * non-blank text, and finally any weld gizmo still open is closed.
     */
    @Override
    public void sessionEnded(Player player, HoneyWelderCancelReason reason, boolean finished, String message) {
        ClientWeldSelectionController.endHoneyWelderSession(player);
        if (!finished && message != null && !message.isBlank()) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW), true);
        }
        if (ClientEngageGizmoManager.active()) {
            ClientEngageGizmoManager.closeFromHoneyWelder();
        }
    }

    @Override
    public HoneyWelderInputResult handleInput(Player player, HoneyWelderInputIntent intent) {
        // While no selection phase is active, the click is still consumed (without a swing) and
        // the player is shown a hint.
        if (!ClientWeldSelectionController.active()) {
            player.displayClientMessage(Component.translatable("message.synaxis.blueprint_tool.weld.status.use_config")
                    .withStyle(ChatFormatting.YELLOW), true);
            return HoneyWelderInputResult.consume(false);
        }
        // Every intent other than ATTACK becomes USE, so in the clear phase those clicks only
        // repeat the hint.
        BlueprintToolInputIntent mapped = intent == HoneyWelderInputIntent.ATTACK
                ? BlueprintToolInputIntent.ATTACK
                : BlueprintToolInputIntent.USE;
        BlueprintToolInputResult result = ClientWeldSelectionController.handleInput(new BlueprintToolInputContext(player, InteractionHand.MAIN_HAND, mapped));
        // The controller's swing flag carries over only when it consumed the input; otherwise the
        // welder passes.
        return result.consumed() ? HoneyWelderInputResult.consume(result.swingHand()) : HoneyWelderInputResult.PASS;
    }

    @Override
    public void renderPreview(Player player) {
        ClientWeldSelectionController.renderPreview(player);
    }

    @Override
    public Component hudText(Player player) {
        return ClientWeldSelectionController.statusText();
    }
}
