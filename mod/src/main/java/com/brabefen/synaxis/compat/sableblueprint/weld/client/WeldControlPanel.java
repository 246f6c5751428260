/*
 * Builds the weld control panel that both the blueprint tool page and the honey welder use: a
 * selection-mode row, a live status line and three full-width buttons stacked in a column. Each
 * button routes its action by the Source passed to create. Honey-welder requests go through
 * HoneyWelderClientSession; all others go through ClientWeldSelectionController, which also holds
 * the selection mode and the status text the panel reads. Start and clear close the current screen
 * after sending their request, while cancel leaves it open.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld.client;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.brabefen.synaxis.compat.sableblueprint.weld.HoneyWelderWeldConsumer;

import dev.rew1nd.sableschematicapi.survival.honeywelder.client.HoneyWelderClientSession;
import dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class WeldControlPanel {
    /**
     * Shared height of the mode row and the three buttons, so every control lines up; the status
     * line sets its own height of 16 instead.
     */
    private static final float ROW_HEIGHT = 14f;
    private static final float GAP = 3f;

    private WeldControlPanel() {
    }

    /**
     * Builds a new panel on each call. The click handlers capture source, so each branch is fixed
     * by the value given here. Player is used only on the selection-controller paths.
     */
    public static UIElement create(Player player, Source source) {
        // The local stylesheet styles the library-style class names. The status label below takes
        // the __blueprint_library_state__ class, which gives it the RECT2 background and a
        // horizontal padding of 2.
        UIElement panel = new UIElement()
                .setId("synaxis_weld_control_panel")
                .addLocalStylesheet(".__blueprint_library_root__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n\n.__blueprint_library_state__, .__blueprint_library_name__ {\n  background: built-in(ui-ore:RECT2);\n  padding-horizontal: 2;\n}\n\n.__blueprint_library_tile__ {\n  background: empty;\n  padding-all: 0;\n}\n\n.__blueprint_library_tile__:hovered {\n  background: #66383838;\n}\n\n.__blueprint_library_preview__ {\n  background: built-in(ui-ore:RECT2);\n  padding-all: 2;\n}\n\n.__blueprint_library_details__ {\n  background: built-in(ui-ore:RECT2);\n  padding-all: 4;\n}\n\n.__blueprint_library_overlay__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n")
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.heightPercent(100f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                });
        Button start = BlueprintToolUiKit.textButton(tr("action.start"));
        start.setOnClick(event -> {
            if (source == Source.HONEY_WELDER) {
                HoneyWelderClientSession.requestStart(HoneyWelderWeldConsumer.WELD);
            } else {
                ClientWeldSelectionController.start(player);
            }
            // Setting the screen to null closes this panel once the request has been sent; the
            // clear button does the same.
            Minecraft.getInstance().setScreen(null);
        });
        Button clear = BlueprintToolUiKit.textButton(tr("action.clear_constraints"));
        clear.setOnClick(event -> {
            if (source == Source.HONEY_WELDER) {
                HoneyWelderClientSession.requestStart(HoneyWelderWeldConsumer.CLEAR);
            } else {
                ClientWeldSelectionController.startClear(player);
            }
            Minecraft.getInstance().setScreen(null);
        });
        Button cancel = BlueprintToolUiKit.textButton(tr("action.cancel"));
        cancel.setOnClick(event -> {
            // Cancel goes to the honey-welder session only while that session reports active. A
            // honey-welder panel with no active session falls through to the selection
            // controller's cancel, as every blueprint-tool panel does.
            if (source == Source.HONEY_WELDER && HoneyWelderClientSession.active()) {
                HoneyWelderClientSession.requestCancel();
            } else {
                ClientWeldSelectionController.cancel(player);
            }
        });
        // Gives all three buttons the same full width and row height in one pass.
        for (Button button : new Button[]{start, clear, cancel}) {
            button.layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
            });
        }
        // Child order sets the vertical order in the column: mode row, status line, then start,
        // clear and cancel.
        panel.addChildren(selectionModeRow(), statusPanel(), start, clear, cancel);
        return panel;
    }

    public enum Source {
        BLUEPRINT_TOOL,
        HONEY_WELDER
    }

    /**
     * Places a fixed 70-wide label beside a selector that takes the rest of the row through flex
     * 1. The selector starts at the controller's current mode and passes each change straight to
     * setSelectionMode.
     */
    private static UIElement selectionModeRow() {
        Label label = new Label();
        label.setText(tr("selection_mode.label"));
        label.textStyle(style -> style
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        label.layout(layout -> {
            layout.width(70f);
            layout.height(ROW_HEIGHT);
        });

        Selector<ClientWeldSelectionController.SelectionMode> selector = new Selector<>();
        selector.setCandidates(ClientWeldSelectionController.selectionModes());
        selector.setCandidateUIProvider(UIElementProvider.text(ClientWeldSelectionController::selectionModeText));
        selector.setSelected(ClientWeldSelectionController.selectionMode(), false);
        selector.setOnValueChanged(ClientWeldSelectionController::setSelectionMode);
        selector.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0f);
        });

        return new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4f);
                })
                .addChildren(label, selector);
    }

    private static UIElement statusPanel() {
        // Polls the controller's status text on every screen tick and calls setText only when the
        // text differs from the last value seen, so an unchanged status does not reset the label
        // each tick. Because previous starts empty while the initial text is set below, the first
        // tick with a non-empty status sets the same text once more.
        Label status = new Label() {
            private Component previous = Component.empty();

            @Override
            public void screenTick() {
                super.screenTick();
                Component next = ClientWeldSelectionController.statusText();
                if (!next.equals(previous)) {
                    previous = next;
                    setText(next);
                }
            }
        };
        status.setText(ClientWeldSelectionController.statusText());
        // Adaptive height is turned off, so the label keeps its fixed height of 16, and long text
        // uses the HOVER_ROLL wrap mode instead of adding lines.
        status.textStyle(style -> style
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        status.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(16f);
            layout.paddingHorizontal(3f);
        });
        status.addClass("__blueprint_library_state__");
        return status;
    }

    /**
     * Prefixes the key, so action.start becomes message.synaxis.blueprint_tool.weld.action.start;
     * WeldToolMode builds its keys with the same prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("message.synaxis.blueprint_tool.weld." + key, args);
    }
}
