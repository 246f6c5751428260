package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

final class CimulinkDiagramServerShell {
    /**
     * Spacing between the root's children, doubled for the root padding, which is 8 on every side.
     */
    private static final float GAP = 4;
    private static final float ROOT_WIDTH = 460;
    /**
     * Layout check: 240 minus 16 of padding leaves 224, and the children need 14 + 14 + 178 plus
     * two gaps of 4, which is 214, so the column fits vertically; 460 minus 16 leaves 444 for the
     * centered 420-wide panels.
     */
    private static final float ROOT_HEIGHT = 240;
    private static final float PANEL_WIDTH = 420;
    private static final float STATUS_HEIGHT = 14;
    private static final float CANVAS_HEIGHT = 178;

    private static final int TEXT_COLOR = ColorPattern.WHITE.color;
    private static final int ROOT_COLOR = ColorPattern.BLACK.color;
    private static final int PANEL_COLOR = ColorPattern.SEAL_BLACK.color;
    private static final int FIELD_COLOR = ColorPattern.DARK_GRAY.color;
    private static final int BORDER_COLOR = ColorPattern.GRAY.color;

    private CimulinkDiagramServerShell() {}

    static ModularUI render(BodyId bodyId, Player player) {
        UIElement root = root();
        Label status = valueLabel(Horizontal.LEFT);
        // A null body id shows "No physics body", and any other id shows "Waiting for graph". The
        // label is a local variable, so nothing in this class changes it afterwards.
        status.setText(bodyId == null ? Component.literal("No physics body") : Component.literal("Waiting for graph"));
        // The status label gets the same width and height as the breadcrumb row, so the three
        // children line up in the centered column.
        status.layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.height(STATUS_HEIGHT);
        });

        // The order of the arguments is the top-to-bottom order in the column: breadcrumb row,
        // status, canvas.
        root.addChildren(
                breadcrumbPlaceholder(),
                status,
                canvasPlaceholder()
        );
        // The UI carries a single stylesheet, the merged one looked up from StylesheetManager, and
        // is bound to the requesting player.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }

    private static UIElement root() {
        return new UIElement()
                .setId("cimulink_diagram_root")
                .style(style -> style.backgroundTexture(panelBackground(ROOT_COLOR)))
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    // The padding, column direction, centered alignment and gap together stack the
                    // three fixed-size children vertically with 4 units between them.
                    layout.paddingAll(GAP * 2);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                });
    }

    private static UIElement breadcrumbPlaceholder() {
        return new UIElement()
                .setId("cimulink_diagram_breadcrumb_row")
                .layout(layout -> {
                    layout.width(PANEL_WIDTH);
                    layout.height(STATUS_HEIGHT);
                    // ROW direction with a 2-unit gap and horizontal padding would lay out
                    // children side by side, but this element is returned empty.
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.paddingHorizontal(2);
                    layout.gapAll(2);
                })
                .style(style -> style.backgroundTexture(panelBackground(PANEL_COLOR)));
    }

    private static UIElement canvasPlaceholder() {
        return new UIElement()
                .setId("cimulink_diagram_canvas_placeholder")
                .layout(layout -> {
                    layout.width(PANEL_WIDTH);
                    layout.height(CANVAS_HEIGHT);
                })
                .style(style -> style.backgroundTexture(panelBackground(PANEL_COLOR)));
    }

    /**
     * Builds on bareLabel and adds a filled field background, which makes the status text read as
     * a value box.
     */
    private static Label valueLabel(Horizontal align) {
        Label label = bareLabel(align);
        label.style(style -> style.backgroundTexture(panelBackground(FIELD_COLOR)).overflowVisible(false));
        return label;
    }

    private static Label bareLabel(Horizontal align) {
        Label label = new Label();
        // Adaptive width and height are off, so the label keeps the fixed size set by its caller;
        // text that doesn't fit is handled by the HOVER_ROLL wrap mode instead of resizing the
        // label.
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * Produces a rounded rectangle with radius 2, filled with the given color and stroked 1 unit
     * wide in BORDER_COLOR.
     */
    private static IGuiTexture panelBackground(int fill) {
        return SDFRectTexture.of(fill)
                .setBorderColor(BORDER_COLOR)
                .setRadius(2)
                .setStroke(1);
    }
}
