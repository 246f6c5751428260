/*
 * Builds the endpoint's screen for one player: a fixed 256 by 232 root column with one centred
 * LuacuitWorkbenchPanel in it. The root is padded by 8 on every side, so the panel has a 240 by
 * 216 content area. The tree is wrapped in a ModularUI with the MC stylesheet.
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

public final class LuacuitEndpointUiRenderer {
    private static final float ROOT_WIDTH = 256f;
    private static final float ROOT_HEIGHT = 232f;
    private static final float PADDING = 8f;

    private LuacuitEndpointUiRenderer() {
    }

    public static ModularUI render(CimulinkEndpointBlockEntity blockEntity, Player player) {
        UIElement root = new UIElement()
                .setId("luacuit_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                })
                .style(style -> style.backgroundTexture(LuacuitUiElements.panelBackground()));
        // The bag is attached to the root before the workbench panel is built, because the panel
        // is given the bag when it is constructed.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        root.addChild(new LuacuitWorkbenchPanel(blockEntity, player, subscriptions));
        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))),
                player
        );
    }

}
