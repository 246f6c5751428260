/*
 * Builds the client screen that shows a physics body's circuit diagram: a row with a Back button
 * and breadcrumb trail, a status line, the graph canvas, and an oscilloscope panel that collapses
 * to zero height when unused. On the server side both render overloads hand off to
 * CimulinkDiagramServerShell instead. A CimulinkDiagramClientModel supplies all data, and a
 * refresh callback registered on it re-sizes the root and rebuilds the status, tooltip,
 * breadcrumbs and oscilloscope from the model's current state. Labels, buttons and backgrounds
 * come from the small factory helpers at the end.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Tooltips;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class CimulinkDiagramClientRenderer {
    /**
     * Root width 460 leaves room for the 420-wide panels plus 8 padding on each side (420 + 16 =
     * 436).
     */
    private static final float GAP = 4f;
    private static final float ROOT_WIDTH = 460f;
    /**
     * Root heights for the two states: with the scope hidden the column needs 16 padding + 14
     * breadcrumb row + 14 status + 178 canvas + 3 gaps of 4 = 234, under 240; showing the 96-high
     * scope brings it to 330, under 350.
     */
    private static final float ROOT_HEIGHT = 240f;
    private static final float ROOT_HEIGHT_WITH_SCOPE = 350f;
    private static final float PANEL_WIDTH = 420f;
    private static final float STATUS_HEIGHT = 14f;
    private static final float CANVAS_WIDTH = 420f;
    private static final float CANVAS_HEIGHT = 178f;
    private static final float OSCILLOSCOPE_HEIGHT = 96f;
    private static final float TRACE_HEIGHT = 30f;
    private static final int TEXT_COLOR = ColorPattern.WHITE.color;
    private static final int ROOT_COLOR = ColorPattern.BLACK.color;
    private static final int PANEL_COLOR = ColorPattern.SEAL_BLACK.color;
    private static final int FIELD_COLOR = ColorPattern.DARK_GRAY.color;
    private static final int BORDER_COLOR = ColorPattern.GRAY.color;

    private CimulinkDiagramClientRenderer() {
    }

    /**
     * Takes a possibly null body id; on the client it is wrapped in an Optional, so a null id
     * takes the "No physics body" path of the other overload.
     */
    public static ModularUI render(BodyId bodyId, Player player) {
        if (!player.level().isClientSide()) {
            return CimulinkDiagramServerShell.render(bodyId, player);
        }
        return render(Optional.ofNullable(bodyId), player);
    }

    public static ModularUI render(Optional<BodyId> bodyId, Player player) {
        // This overload is public too, so it repeats the server check rather than relying on the
        // caller.
        if (!player.level().isClientSide()) {
            return CimulinkDiagramServerShell.render(bodyId.orElse(null), player);
        }
        var root = root();
        // With no body there is nothing to observe: a single centred label replaces the whole
        // layout and no model or subscription is created.
        if (bodyId.isEmpty()) {
            var empty = valueLabel(Horizontal.CENTER);
            empty.setText(Component.literal("No physics body"));
            empty.layout(layout -> {
                layout.width(PANEL_WIDTH);
                layout.height(STATUS_HEIGHT);
            });
            root.addChild(empty);
            return ui(root, player);
        }

        // The model is added to the subscription bag attached to the root element instead of being
        // kept in a field; this class holds no state of its own.
        var subscriptions = UiSubscriptionBag.attachTo(root);
        var model = new CimulinkDiagramClientModel(bodyId.orElseThrow());
        subscriptions.add(model);
        var status = valueLabel(Horizontal.LEFT);
        status.layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.height(STATUS_HEIGHT);
        });
        var breadcrumb = breadcrumbBar();
        var oscilloscope = oscilloscopePanel();
        // The canvas element comes from the model; this method only sizes it.
        var graphView = model.graphView();
        graphView.layout(layout -> {
            layout.width(CANVAS_WIDTH);
            layout.height(CANVAS_HEIGHT);
        });

        var back = smallButton(Component.literal("Back"));
        // Back only calls the model; nothing on screen changes here, so any redraw has to come
        // through the refresh callback below.
        back.setOnClick(event -> model.goBack());

        // The callback repeats the same five steps as the direct calls below; layoutRoot uses
        // hasOscilloscope, so the root switches between 350 and 240 in step with the scope panel.
        model.addRefresh(() -> {
            layoutRoot(root, model.hasOscilloscope());
            status.setText(model.status());
            updateHoverTooltip(graphView, model);
            rebuildBreadcrumb(breadcrumb, model);
            rebuildOscilloscope(oscilloscope, model);
        });
        // Run once immediately so the first frame shows current data without waiting for the model
        // to call the refresh.
        layoutRoot(root, model.hasOscilloscope());
        status.setText(model.status());
        updateHoverTooltip(graphView, model);
        rebuildBreadcrumb(breadcrumb, model);
        rebuildOscilloscope(oscilloscope, model);

        // Children are added in column order: breadcrumb row, status, canvas, oscilloscope.
        root.addChildren(
                breadcrumbRow(back, breadcrumb),
                status,
                graphView,
                oscilloscope
        );
        // start() comes only after the whole tree is built and the refresh callback registered, so
        // any refresh it triggers finds every element in place.
        if (player.level().isClientSide()) {
            model.start();
        }
        return ui(root, player);
    }

    private static void updateHoverTooltip(CimulinkDiagramGraphView graphView, CimulinkDiagramClientModel model) {
        // A null or blank hover status sets an empty tooltip, so text from an earlier hover does
        // not stay on the canvas.
        var tooltip = model.hoverStatus();
        if (tooltip == null || tooltip.getString().isBlank()) {
            graphView.style(style -> style.tooltips(Tooltips.empty()));
            return;
        }
        graphView.style(style -> style.tooltips(tooltip));
    }

    private static ModularUI ui(UIElement root, Player player) {
        // Wraps the root in a UI with the ORE_MERGED stylesheet from StylesheetManager, then binds
        // it to the player.
        return ModularUI.of(
                UI.of(
                        root,
                        List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
                ),
                player
        );
    }

    private static UIElement root() {
        var root = new UIElement()
                .setId("cimulink_diagram_root")
                .style(style -> style.backgroundTexture(panelBackground()));
        // Starts at the scope-less 240 height; render re-applies the layout once the model says
        // whether a scope is present.
        layoutRoot(root, false);
        return root;
    }

    /**
     * Re-applying the whole layout, not just the height, keeps padding, column direction, centring
     * and gaps identical between the two sizes.
     */
    private static void layoutRoot(UIElement root, boolean hasScope) {
        root.layout(layout -> {
            layout.width(ROOT_WIDTH);
            layout.height(hasScope ? ROOT_HEIGHT_WITH_SCOPE : ROOT_HEIGHT);
            layout.paddingAll(GAP * 2f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP);
        });
    }

    private static UIElement breadcrumbRow(Button back, UIElement breadcrumb) {
        return new UIElement()
                .setId("cimulink_diagram_breadcrumb_row")
                .layout(layout -> {
                    layout.width(PANEL_WIDTH);
                    layout.height(STATUS_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.paddingHorizontal(2f);
                    layout.gapAll(2f);
                })
                .style(style -> style.backgroundTexture(panelBackground(PANEL_COLOR)))
                .addChildren(back, breadcrumb);
    }

    private static UIElement breadcrumbBar() {
        return new UIElement()
                .setId("cimulink_diagram_breadcrumb")
                .layout(layout -> {
                    // flex(1) lets the bar fill whatever width the Back button leaves in the row,
                    // and overflowVisible(false) hides segments that run past its end.
                    layout.flex(1f);
                    layout.height(STATUS_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(1f);
                })
                .style(style -> style.backgroundTexture(displayBackground()).overflowVisible(false));
    }

    private static void rebuildBreadcrumb(UIElement breadcrumb, CimulinkDiagramClientModel model) {
        // Rebuilt from scratch on each refresh: all children are removed, then a ">" separator 6
        // wide precedes every entry after the first, so three entries give five children.
        breadcrumb.clearAllChildren();
        var entries = model.breadcrumbs();
        for (int index = 0; index < entries.size(); index++) {
            var entry = entries.get(index);
            if (index > 0) {
                var separator = bareLabel(Horizontal.CENTER);
                separator.setText(Component.literal(">"));
                separator.layout(layout -> {
                    layout.width(6f);
                    layout.height(STATUS_HEIGHT);
                });
                breadcrumb.addChild(separator);
            }
            var segment = breadcrumbButton(entry.label(), entry.current());
            // The current entry gets no click handler, so only other entries navigate; each
            // handler captures its own entry rather than the loop index.
            if (!entry.current()) {
                segment.setOnClick(event -> model.goToBreadcrumb(entry));
            }
            breadcrumb.addChild(segment);
        }
    }

    private static UIElement oscilloscopePanel() {
        // Created empty at zero height; rebuildOscilloscope fills and sizes it.
        var panel = new UIElement()
                .setId("cimulink_diagram_oscilloscope")
                .style(style -> style.backgroundTexture(panelBackground(PANEL_COLOR)).overflowVisible(false));
        layoutOscilloscopePanel(panel, false);
        return panel;
    }

    private static void layoutOscilloscopePanel(UIElement panel, boolean visible) {
        panel.layout(layout -> {
            layout.width(PANEL_WIDTH);
            // Height 0 hides the panel while it keeps its place in the column, so the root's gap
            // before it still counts.
            layout.height(visible ? OSCILLOSCOPE_HEIGHT : 0f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.paddingAll(GAP);
            layout.gapAll(2f);
        });
    }

    private static void rebuildOscilloscope(UIElement panel, CimulinkDiagramClientModel model) {
        // Children are cleared before the snapshot check, so closing the scope removes its rows as
        // well as collapsing the height.
        panel.clearAllChildren();
        var snapshot = model.oscilloscopeSnapshot();
        layoutOscilloscopePanel(panel, snapshot.isPresent());
        if (snapshot.isEmpty()) {
            return;
        }

        var title = new UIElement().layout(layout -> {
            // Inner width 412 is the panel's 420 minus 4 padding on each side.
            layout.width(PANEL_WIDTH - GAP * 2f);
            layout.height(STATUS_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2f);
        });
        var label = bareLabel(Horizontal.LEFT);
        label.setText(Component.literal("Oscilloscope"));
        label.layout(layout -> {
            layout.flex(1f);
            layout.height(STATUS_HEIGHT);
        });
        var close = smallButton(Component.literal("Close"));
        close.layout(layout -> {
            layout.width(36f);
            layout.height(STATUS_HEIGHT - 2f);
        });
        close.setOnClick(event -> model.closeOscilloscope());
        title.addChildren(label, close);

        // Channel rows are 11 high with a gap of 1, so four rows take 47 of the 48 (4 × 11 + 3 ×
        // 1).
        var channels = new UIElement().layout(layout -> {
            layout.width(PANEL_WIDTH - GAP * 2f);
            layout.height(48f);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(1f);
        });
        // These rows show the snapshot taken at this rebuild and change only on the next refresh.
        snapshot.orElseThrow().channels().forEach(channel -> channels.addChild(channelRow(channel)));

        // Unlike the rows, the trace's supplier calls model.oscilloscopeSnapshot() each time it is
        // invoked and yields an empty list once the scope is gone.
        var trace = new CimulinkOscilloscopeTraceElement(() -> model.oscilloscopeSnapshot()
                .map(CimulinkDiagramClientModel.OscilloscopeSnapshot::channels)
                .orElse(List.of()));
        trace.layout(layout -> {
            layout.width(PANEL_WIDTH - GAP * 2f);
            layout.height(TRACE_HEIGHT);
        });

        panel.addChildren(title, channels, trace);
    }

    /**
     * One channel line: a 6×6 swatch in the channel colour, a 182-wide name, then the preview
     * value filling the rest.
     */
    private static UIElement channelRow(CimulinkDiagramClientModel.OscilloscopeChannelSnapshot channel) {
        var row = new UIElement().layout(layout -> {
            layout.width(PANEL_WIDTH - GAP * 2f);
            layout.height(STATUS_HEIGHT - 3f);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2f);
        });
        var swatch = new UIElement().layout(layout -> {
            layout.width(6f);
            layout.height(6f);
        }).style(style -> style.backgroundTexture(SDFRectTexture.of(channel.color()).setRadius(1f)));
        var name = bareLabel(Horizontal.LEFT);
        name.setText(Component.literal(channel.label()));
        name.layout(layout -> {
            layout.width(182f);
            layout.height(STATUS_HEIGHT - 3f);
        });
        var value = valueLabel(Horizontal.LEFT);
        value.setText(Component.literal(channel.preview()));
        value.layout(layout -> {
            layout.flex(1f);
            layout.height(STATUS_HEIGHT - 3f);
        });
        row.addChildren(swatch, name, value);
        return row;
    }

    /**
     * Fixed-size 8-point text on the dark gray rounded field background, with HOVER_ROLL wrapping
     * at roll speed 1.
     */
    private static Label valueLabel(Horizontal align) {
        var label = new Label();
        label.setText(Component.empty());
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1f)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.backgroundTexture(displayBackground()).overflowVisible(false));
        return label;
    }

    /**
     * Same text style as valueLabel but without a background or roll speed; used for captions and
     * separators.
     */
    private static Label bareLabel(Horizontal align) {
        var label = new Label();
        label.setText(Component.empty());
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * 34 × 12 button with centred 8-point text; Close and breadcrumbButton override the width.
     */
    private static Button smallButton(Component text) {
        var button = new Button();
        button.setText(text);
        button.layout(layout -> {
            layout.width(34f);
            layout.height(STATUS_HEIGHT - 2f);
            layout.justifyContent(AlignContent.STRETCH);
        });
        button.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    private static Button breadcrumbButton(Component text, boolean current) {
        var button = smallButton(text);
        int length = text == null ? 0 : text.getString().length();
        button.layout(layout -> {
            // Width grows 5 per character from a base of 10 and is clamped to 30..76: "Root" (4
            // characters) gives 30, a 10-character label 60, and 14 or more characters hit 76; a
            // null text counts as length 0.
            layout.width(Math.min(76, Math.max(30, 10 + length * 5)));
            layout.justifyContent(AlignContent.STRETCH);
            layout.height(STATUS_HEIGHT - 2f);
        });
        // The current segment is marked with the field colour instead of the default button look.
        if (current) {
            button.style(style -> style.backgroundTexture(panelBackground(FIELD_COLOR)));
        }
        return button;
    }

    private static IGuiTexture panelBackground() {
        return panelBackground(ROOT_COLOR);
    }

    /**
     * Rounded rectangle (radius 2) with a 1-wide gray border around the given fill;
     * panelBackground() uses black and displayBackground() dark gray.
     */
    private static IGuiTexture panelBackground(int fill) {
        return SDFRectTexture.of(fill)
                .setBorderColor(BORDER_COLOR)
                .setRadius(2f)
                .setStroke(1f);
    }

    private static IGuiTexture displayBackground() {
        return panelBackground(FIELD_COLOR);
    }
}
