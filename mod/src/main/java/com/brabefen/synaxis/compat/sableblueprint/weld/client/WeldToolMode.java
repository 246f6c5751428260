/*
 * Adds the weld workflow as a blueprint tool mode. It supplies the mode's id, translated label and
 * link icon, builds the mode's page, and hands preview rendering and input handling to
 * ClientWeldSelectionController. The page is a fixed 360 by 224 column anchored at the top-left
 * corner. It holds a mode header above a WeldControlPanel built for the BLUEPRINT_TOOL source, so
 * its buttons drive the selection controller and not a honey-welder session.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld.client;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.brabefen.synaxis.Synaxis;

import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;
import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolMode;
import dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class WeldToolMode implements BlueprintToolMode {

    @Override
    public ResourceLocation id() {
        return Synaxis.id("blueprint_tool/weld");
    }

    @Override
    public Component label() {
        return tr("mode");
    }

    @Override
    public IGuiTexture icon() {
        return Icons.LINK;
    }

    @Override
    public UIElement createPage(Player player) {
        // Absolute positioning at 0,0 with a fixed size pins the page in place instead of letting
        // it flow with sibling elements.
        UIElement page = new UIElement()
                .setId("synaxis_weld_tool_page")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(0f);
                    layout.top(0f);
                    layout.width(360f);
                    layout.height(224f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4f);
                });
        UIElement controls = WeldControlPanel.create(player, WeldControlPanel.Source.BLUEPRINT_TOOL);
        // Replaces the panel's own 100 percent width and height: the fixed 360 width matches the
        // page, and flex 1 gives the panel whatever height the header leaves of the 224.
        controls.layout(layout -> {
            layout.width(360f);
            layout.flex(1f);
        });
        page.addChildren(BlueprintToolUiKit.modeHeader(tr("title")), controls);
        return page;
    }

    @Override
    public void renderPreview(Player player) {
        // Preview and input both go to the same controller that the panel's buttons and mode
        // selector act on.
        ClientWeldSelectionController.renderPreview(player);
    }

    @Override
    public BlueprintToolInputResult handleInput(BlueprintToolInputContext context) {
        return ClientWeldSelectionController.handleInput(context);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("message.synaxis.blueprint_tool.weld." + key, args);
    }
}
