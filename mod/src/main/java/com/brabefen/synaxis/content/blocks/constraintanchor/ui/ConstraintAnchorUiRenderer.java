/*
 * Builds the screen for a constraint anchor block entity as a fixed-width, content-height rounded
 * black column that centers one ConstraintAnchorPanel. The subscription bag is attached to the
 * root before the panel is built, because the panel registers all its state observers into that
 * bag. The result is wrapped with the MC stylesheet into a ModularUI for the given player.
 */
package com.brabefen.synaxis.content.blocks.constraintanchor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.world.entity.player.Player;

public final class ConstraintAnchorUiRenderer {
    /**
     * 236 is the panel's 220 width plus 8 padding on each side (220 + 2 × 8).
     */
    private static final float ROOT_WIDTH = 236f;
    private static final float ROOT_HEIGHT = 214f;
    private static final float PADDING = 8f;

    private ConstraintAnchorUiRenderer() {
    }

    public static ModularUI render(ConstraintAnchorBlockEntity blockEntity, Player player) {
        var root = new UIElement()
            .setId("constraint_anchor_root")
            .layout(layout -> {
                layout.width(ROOT_WIDTH);
                layout.heightAuto();
                layout.paddingAll(PADDING);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.CENTER);
            })
            .style(style -> style.backgroundTexture(ConstraintAnchorUiStyle.rootBackground()));

        var subscriptions = UiSubscriptionBag.attachTo(root);
        root.addChild(new ConstraintAnchorPanel(blockEntity, player, subscriptions));
        // The root is styled with the MC stylesheet and no other.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), player);
    }
}
