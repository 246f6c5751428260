/*
 * Builds the LDLib2 ModularUI screen for a body's Cimulink diagram: a fixed-size column panel with
 * a toolbar (refresh button, remove button, status label) above a diagram canvas. With no body id,
 * the screen shows only a "No physics body" label. Otherwise it creates a CimulinkDiagramUiModel,
 * registers it in a UiSubscriptionBag attached to the root, and adds a refresher that copies the
 * model's status into the label and enables remove only while a link is selected. The model is
 * started only on the client side, so a server-side build sends no packets and opens no store
 * subscription.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class CimulinkDiagramUiRenderer {
    private static final float GAP = 4f;
    /**
     * The root height fits the column exactly: 2*8 padding + 16 toolbar + 4 gap + 156 canvas =
     * 208. The width leaves 24 to spare beyond the 420-wide children plus 16 padding, and the
     * centered alignment absorbs it.
     */
    private static final float ROOT_WIDTH = 460f;
    private static final float ROOT_HEIGHT = 208f;
    private static final float PANEL_WIDTH = 420f;
    private static final float TOOLBAR_HEIGHT = 16f;
    private static final float STATUS_HEIGHT = 14f;
    private static final float CANVAS_WIDTH = 420f;
    private static final float CANVAS_HEIGHT = 156f;
    private static final float BUTTON_WIDTH = 62f;

    private CimulinkDiagramUiRenderer() {}

    public static ModularUI render(BodyId bodyId, Player player) {
        // A null body becomes an empty Optional, so the no-body panel is shown instead of the
        // model constructor throwing.
        return render(Optional.ofNullable(bodyId), player);
    }

    public static ModularUI render(Optional<BodyId> bodyId, Player player) {
        UIElement root = root();
        // In this branch no model or subscription bag is created, so nothing needs closing.
        if (bodyId.isEmpty()) {
            Label empty = valueLabel(Horizontal.CENTER);
            empty.setText(net.minecraft.network.chat.Component.literal("No physics body"));
            empty.layout(layout -> {
                layout.width(PANEL_WIDTH);
                layout.height(STATUS_HEIGHT);
            });
            root.addChild(empty);
            return ui(root, player);
        }

        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        CimulinkDiagramUiModel model = new CimulinkDiagramUiModel(bodyId.orElseThrow());
        // The model is AutoCloseable, and its close() ends the view-store subscription opened by
        // start().
        subscriptions.add(model);

        Label status = valueLabel(Horizontal.LEFT);
        status.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(STATUS_HEIGHT);
        });

        Button refresh = textButton(SynaxisUiText.text("common.action.refresh"));
        refresh.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(TOOLBAR_HEIGHT);
        });
        // Sends a new view request and sets the status to "Requested ... graph".
        refresh.setOnClick(event -> model.requestSnapshot());

        Button remove = textButton(SynaxisUiText.text("common.action.remove"));
        remove.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(TOOLBAR_HEIGHT);
        });
        // The removal itself is done by the canvas model; this button only forwards the click.
        remove.setOnClick(event -> model.deleteSelectedLink());

        UIElement toolbar = toolbar();
        toolbar.addChildren(refresh, remove, status);

        CimulinkDiagramCanvas canvas = new CimulinkDiagramCanvas(model.canvasModel(), CANVAS_WIDTH, CANVAS_HEIGHT);

        // Runs on every model refresh: after requests, after snapshot loads and after canvas
        // refreshes. The status and the remove button's state therefore follow both server replies
        // and canvas selection.
        model.addRefresh(() -> {
            status.setText(model.status());
            remove.setActive(model.hasSelectedLink());
        });

        // Set directly because no refresh runs until start() or a canvas change. On the server
        // side these initial values are all the screen shows.
        status.setText(model.status());
        remove.setActive(false);

        root.addChildren(toolbar, canvas);

        // Only the client may subscribe and send packets; the server-side build keeps the "Waiting
        // for ... graph" status.
        if (player.level().isClientSide()) {
            model.start();
        }
        return ui(root, player);
    }

    private static ModularUI ui(UIElement root, Player player) {
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), player);
    }

    private static UIElement root() {
        return new UIElement()
                .setId("cimulink_diagram_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(GAP * 2f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                })
                .style(style -> style.backgroundTexture(panelBackground()));
    }

    private static UIElement toolbar() {
        return new UIElement()
                .setId("cimulink_diagram_toolbar")
                .layout(layout -> {
                    layout.width(PANEL_WIDTH);
                    layout.height(TOOLBAR_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                });
    }

    private static Button textButton(net.minecraft.network.chat.Component text) {
        Button button = new Button();
        button.setText(text);
        // Base, hover and pressed share one rounded shape. Hover lightens the fill and border, and
        // pressed darkens them.
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(0xFFE6EBF3, 0xFF76839F))
                .hoverTexture(buttonTexture(0xFFF1F5FB, 0xFF8A99B4))
                .pressedTexture(buttonTexture(0xFFD6DEE9, 0xFF62708A)));
        button.textStyle(style -> style
                .textColor(0x3D4966)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    private static Label valueLabel(Horizontal align) {
        Label label = new Label();
        label.setText(net.minecraft.network.chat.Component.empty());
        // Adaptive sizing is off, so the layout's fixed width and height govern the label. Text
        // that does not fit is handled by the HOVER_ROLL wrap mode rather than by growing the
        // label.
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0f)
                .textColor(0x3D4966)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style
                .backgroundTexture(displayBackground())
                .overflowVisible(false));
        return label;
    }

    /**
     * Each call builds a new texture object rather than sharing one instance.
     */
    private static IGuiTexture panelBackground() {
        return SDFRectTexture.of(0xFFF2F5FA)
                .setBorderColor(0xFF66718D)
                .setRadius(2f)
                .setStroke(1f);
    }

    private static IGuiTexture displayBackground() {
        return SDFRectTexture.of(0xFFE9EEF5)
                .setBorderColor(0xFF78839D)
                .setRadius(2f)
                .setStroke(1f);
    }

    private static IGuiTexture buttonTexture(int fill, int border) {
        return SDFRectTexture.of(fill)
                .setBorderColor(border)
                .setRadius(2f)
                .setStroke(1f);
    }
}
