/*
 * Builds the client-side screen for an endpoint block by putting a LuacuitWorkbenchPanel inside a
 * fixed-size, centred column root. The panel is wrapped in a ModularUI that uses the MC
 * stylesheet. A subscription bag is attached to the root before the panel is created, and the
 * panel receives it. If the method is reached on the logical server, it hands off to
 * LuacuitEndpointServerShell, so either side still gets a UI. The root's id, size and padding
 * match the server shell's root.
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

final class LuacuitEndpointClientRenderer {
    private static final float ROOT_WIDTH = 256;
    private static final float ROOT_HEIGHT = 232;
    private static final float PADDING = 8;

    private LuacuitEndpointClientRenderer() {
    }

    static ModularUI render(CimulinkEndpointBlockEntity blockEntity, Player player) {
        // Guard for server-side callers: they get the shell with the meta panel instead of the
        // workbench panel, which is only built on the client.
        if (!player.level().isClientSide()) {
            return LuacuitEndpointServerShell.render(blockEntity, player);
        }
        UIElement root = root();
        // The bag is created from the root first so that the panel's bindings, made in its
        // constructor, can be registered against this root.
        var subscriptions = UiSubscriptionBag.attachTo(root);
        root.addChild(new LuacuitWorkbenchPanel(blockEntity, player, subscriptions));
        // The root and the Minecraft stylesheet form the UI, which is then bound to the viewing
        // player.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), player);
    }

    /**
     * With 256x232 and 8 padding on every side, children get a 240x216 content area, stacked
     * vertically and centred horizontally.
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
