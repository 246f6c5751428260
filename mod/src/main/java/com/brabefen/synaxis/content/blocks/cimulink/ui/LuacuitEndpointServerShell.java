/*
 * Builds the server-side screen for an endpoint block. It uses the same root as the client
 * renderer (id "luacuit_root", 256x232, padding 8, centred column, panel background), but the root
 * holds a LuacuitMetaPanel. The root gets a subscription bag before the panel is built, and the
 * panel receives it. The result is a ModularUI with the MC stylesheet, bound to the player.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.world.entity.player.Player;

final class LuacuitEndpointServerShell {
    private static final float ROOT_WIDTH = 256;
    private static final float ROOT_HEIGHT = 232;
    private static final float PADDING = 8;

    private LuacuitEndpointServerShell() {
    }

    /**
     * This method has no side check, so client callers also get the meta panel if they come here
     * directly instead of through the router.
     */
    static ModularUI render(CimulinkEndpointBlockEntity blockEntity, Player player) {
        UIElement root = root();
        var subscriptions = UiSubscriptionBag.attachTo(root);
        // The meta panel is 236 wide, which fits inside the 240 content width that remains after
        // padding.
        root.addChild(new LuacuitMetaPanel(blockEntity, player, subscriptions));
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), player);
    }

    /**
     * Kept identical to the client renderer's root so both sides lay out the same id, size and
     * background.
     */
    private static UIElement root() {
        return new UIElement()
                .setId("luacuit_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                })
                .style(style -> style.backgroundTexture(LuacuitUiElements.panelBackground()));
    }
}
