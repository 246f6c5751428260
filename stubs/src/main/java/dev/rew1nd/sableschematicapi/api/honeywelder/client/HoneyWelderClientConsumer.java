// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumer: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder.client;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Client side of a honey welder mode: its panel, session hooks and input. */
public interface HoneyWelderClientConsumer {
    ResourceLocation id();

    @Nullable
    default UIElement createPanel(Player player) {
        return null;
    }

    default void sessionStarted(Player player, ResourceLocation action, int currentFuel) {
    }

    default void sessionEnded(Player player, HoneyWelderCancelReason reason, boolean finished, String message) {
    }

    default HoneyWelderInputResult handleInput(Player player, HoneyWelderInputIntent intent) {
        return HoneyWelderInputResult.PASS;
    }

    default void renderPreview(Player player) {
    }

    @Nullable
    default Component hudText(Player player) {
        return null;
    }
}
