/*
 * Builds the plant proxy endpoint screen as a padded, centred root with the bus root background,
 * holding a single expose panel. The root is wrapped in a ModularUI for the given player, using
 * the MC stylesheet. The class is a static holder with a private constructor.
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

public final class PlantProxyEndpointUiRenderer {
    /**
     * With 8 units of padding on each side, the 236 by 214 root leaves a 220 by 198 content area,
     * and 220 matches the expose panel's width.
     */
    private static final float ROOT_WIDTH = 236.0f;
    private static final float ROOT_HEIGHT = 214.0f;
    private static final float PADDING = 8.0f;

    private PlantProxyEndpointUiRenderer() {
    }

    public static ModularUI render(CimulinkEndpointBlockEntity blockEntity, Player player) {
        UIElement root = new UIElement()
                .setId("plant_proxy_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                })
                .style(style -> style.backgroundTexture(BusUiStyle.rootBackground()));
        // The bag is created on the root before the panel is built because the panel registers its
        // state observers in it from its constructor.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        root.addChild(new PlantProxyExposePanel(blockEntity, player, subscriptions));
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), player);
    }
}
