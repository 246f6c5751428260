// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolMode: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.mode;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** A mode of the blueprint tool: its page in the tool screen and how it takes presses. */
public interface BlueprintToolMode {
    ResourceLocation id();

    Component label();

    default IGuiTexture icon() {
        return IGuiTexture.EMPTY;
    }

    @Nullable
    default UIElement createPage(Player player) {
        return null;
    }

    default BlueprintToolInputResult handleInput(BlueprintToolInputContext context) {
        return BlueprintToolInputResult.PASS;
    }

    default void renderPreview(Player player) {
    }

    @Nullable
    default Component hudText(Player player) {
        return null;
    }
}
