/*
 * Builds the client-side engage gizmo overlay: a full-screen, click-through root holding a
 * draggable main panel and a separately draggable constraint panel that the weld button opens.
 * Every control reads and writes its state through static calls on ClientEngageGizmoManager. Click
 * handlers change that state, write the returned text back to the clicked button, and then rewrite
 * every label or field that depends on it. Dynamic labels, dynamic buttons and unfocused text
 * fields also poll the manager on each screen tick, so state changed elsewhere still appears. The
 * minimized flag is static, so it carries over to every overlay built later by create.
 */
package com.brabefen.synaxis.foundation.gizmo.client;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;
import com.lowdragmc.lowdraglib2.math.Size;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

final class EngageGizmoOverlayUi {
    private static final float PANEL_WIDTH = 151.0f;
    /**
     * Equal to PANEL_WIDTH, so minimizing changes only the panel's height and leaves its width
     * unchanged.
     */
    private static final float MINIMIZED_WIDTH = PANEL_WIDTH;
    private static final float ROW_HEIGHT = 14.0f;
    private static final float PANEL_PADDING = 6.0f;
    private static final float ROW_GAP = 4.0f;
    /**
     * 14 + 6 * 2 = 26: room for the title row alone, plus the panel padding above and below it.
     */
    private static final float MINIMIZED_HEIGHT = ROW_HEIGHT + PANEL_PADDING * 2.0f;
    /**
     * Fixed width of the left-hand caption in each row; the control takes the rest through flex 1.
     * With 151 width and 6 padding on each side, 139 remains; minus 58 and the 4 gap, that leaves
     * 77 for the control.
     */
    private static final float LABEL_WIDTH = 58.0f;
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int TEXT_COLOR = 0xFFE9EEF7;
    private static final int MUTED_TEXT_COLOR = 0xFFB7C1D4;
    /**
     * Static, so every overlay built by create shares it. create reads it but never resets it, so
     * an overlay reopens in whatever state the last one was left in.
     */
    private static boolean minimized;

    private EngageGizmoOverlayUi() {
    }

    /**
     * Builds the element tree first, because the click handlers below capture the elements they
     * update. It then sets the initial visibility and size, and wraps the root in a ModularUI that
     * fills the whole screen.
     */
    static ModularUI create(Player player) {
        UIElement root = new UIElement()
                .setId("synaxis_engage_gizmo_overlay_root")
                .addLocalStylesheet(overlayStylesheet())
                .setAllowHitTest(false)
                .layout(layout -> {
                    // Absolute at 0,0 with 100% size, so the panels' absolute offsets are measured
                    // from the screen's top-left corner.
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(0);
                    layout.top(0);
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                })
                .style(style -> style.overflowVisible(true));

        UIElement panel = panel();
        UIElement fullContent = contentColumn();
        Button minimizeButton = button(text("action.minimize"));
        UIElement title = titleBar(minimizeButton);
        // The status label polls overlayStatus but only rewrites its text when that value changes
        // from the last one it polled. A message set by a handler below therefore stays on screen
        // until overlayStatus itself changes.
        Label status = dynamicValueLabel(ClientEngageGizmoManager::overlayStatus);
        // Plain buttons: their text changes only when a handler writes back the text returned by
        // the matching toggle call.
        Button frameButton = button(ClientEngageGizmoManager.referenceFrameText());
        Button modeButton = button(ClientEngageGizmoManager.operationModeText());
        // Polled every tick, so the anchor text also follows changes made outside this overlay.
        Button translationAnchorButton = dynamicButton(ClientEngageGizmoManager::translationAnchorText);
        Button resetTranslationButton = button(text("action.reset_translation"));
        Button resetRotationButton = button(text("action.reset_rotation"));
        Button weldButton = button(text("action.weld"));

        Label xLabel = axisLabel(ClientEngageGizmoManager.Axis.X);
        Label yLabel = axisLabel(ClientEngageGizmoManager.Axis.Y);
        Label zLabel = axisLabel(ClientEngageGizmoManager.Axis.Z);
        TextField xField = axisField("synaxis_engage_m0_x", ClientEngageGizmoManager.Axis.X);
        TextField yField = axisField("synaxis_engage_m0_y", ClientEngageGizmoManager.Axis.Y);
        TextField zField = axisField("synaxis_engage_m0_z", ClientEngageGizmoManager.Axis.Z);

        // The weld button is passed in so the constraint panel's cancel action can write the
        // closed-state text back onto it.
        UIElement constraintPanel = constraintPanel(weldButton);
        // Kept in a variable because switching operation modes must show or collapse this row.
        UIElement translationAnchorRow = row(text("label.translation_anchor"), translationAnchorButton);

        // Each handler follows the same order: change manager state and take the new button text,
        // re-read the axis labels and values that depend on that state, then post a status
        // message.
        frameButton.setOnClick(event -> {
            frameButton.setText(ClientEngageGizmoManager.toggleReferenceFrame());
            refreshAxisRows(xLabel, yLabel, zLabel, xField, yField, zField);
            status.setText(text("status.reference_frame_toggled"));
        });
        modeButton.setOnClick(event -> {
            modeButton.setText(ClientEngageGizmoManager.toggleOperationMode());
            // The mode decides between rotation and translation, so the anchor row's visibility
            // and all three axis captions and values must be recomputed.
            refreshTranslationAnchorRow(translationAnchorRow);
            refreshAxisRows(xLabel, yLabel, zLabel, xField, yField, zField);
            status.setText(text("status.operation_mode_toggled"));
        });
        translationAnchorButton.setOnClick(event -> {
            translationAnchorButton.setText(ClientEngageGizmoManager.toggleTranslationAnchor());
            refreshAxisRows(xLabel, yLabel, zLabel, xField, yField, zField);
            status.setText(text("status.translation_anchor_toggled"));
        });
        resetTranslationButton.setOnClick(event -> {
            ClientEngageGizmoManager.resetTranslation();
            refreshAxisRows(xLabel, yLabel, zLabel, xField, yField, zField);
            status.setText(text("status.translation_reset"));
        });
        resetRotationButton.setOnClick(event -> {
            ClientEngageGizmoManager.resetRotation();
            refreshAxisRows(xLabel, yLabel, zLabel, xField, yField, zField);
            status.setText(text("status.rotation_reset"));
        });
        // Visibility is read back from constraintPanelOpen rather than flipped locally, so the
        // panel always matches the manager's state.
        weldButton.setOnClick(event -> {
            weldButton.setText(ClientEngageGizmoManager.toggleConstraintPanel());
            constraintPanel.setVisible(ClientEngageGizmoManager.constraintPanelOpen());
            status.setText(text("status.weld_panel_toggled"));
        });

        // Applies the static flag in three places: content visibility, the expand/minimize
        // caption, and the panel height. Minimized pins the height to 26, while expanded returns
        // to auto height so the content column sizes the panel.
        Runnable refreshMinimized = () -> {
            fullContent.setVisible(!minimized);
            minimizeButton.setText(text(minimized ? "action.expand" : "action.minimize"));
            panel.layout(layout -> {
                layout.width(minimized ? MINIMIZED_WIDTH : PANEL_WIDTH);
                if (minimized) {
                    layout.height(MINIMIZED_HEIGHT);
                } else {
                    layout.heightAuto();
                }
            });
        };
        // Flips the shared static flag, so the change also carries over to overlays opened later.
        minimizeButton.setOnClick(event -> {
            minimized = !minimized;
            refreshMinimized.run();
        });
        // The text responders write each edit through to the manager; they are attached after
        // construction because they post messages to the status label.
        bindAxisField(xField, ClientEngageGizmoManager.Axis.X, status);
        bindAxisField(yField, ClientEngageGizmoManager.Axis.Y, status);
        bindAxisField(zField, ClientEngageGizmoManager.Axis.Z, status);

        // The weld button sits directly in the column rather than inside a row, so it gets full
        // width and row height here.
        weldButton.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        // Child order is the top-to-bottom display order.
        fullContent.addChildren(
                status,
                row(text("label.reference"), frameButton),
                row(text("label.operation"), modeButton),
                translationAnchorRow,
                row(xLabel, xField),
                row(yLabel, yField),
                row(zLabel, zField),
                buttonRow(resetTranslationButton, resetRotationButton),
                weldButton
        );
        panel.addChildren(title, fullContent);
        // Run once before display: row() gave the anchor row full height, and the panel starts
        // with auto height, so both must be brought in line with the current state.
        refreshTranslationAnchorRow(translationAnchorRow);
        refreshMinimized.run();
        // The title bar is the drag handle, and only a non-null left-button event (button 0)
        // starts a drag.
        WindowDragHelper.setDragMove(title, panel, event -> event != null && event.button == 0, null);
        root.addChild(panel);
        // Follows the manager so a reopened overlay shows the constraint panel if it was left
        // open.
        constraintPanel.setVisible(ClientEngageGizmoManager.constraintPanelOpen());
        root.addChild(constraintPanel);

        // The size function returns the screen's own width and height, so the root's 100% layout
        // covers the full screen. Esc closing is turned off, so Esc leaves the overlay open.
        return ModularUI.of(
                UI.of(
                        root,
                        List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED)),
                        screen -> Size.of(screen.getWidth(), screen.getHeight())
                ),
                player
        ).shouldCloseOnEsc(false);
    }

    /**
     * Main panel: absolute at 12,12, a 151-wide column with 6 padding and 4 gaps. Interaction
     * events stop at the panel, so clicks on it do not reach elements behind it.
     */
    private static UIElement panel() {
        return new UIElement()
                .setId("synaxis_engage_gizmo_m0_panel")
                .addClass("__blueprint_library_root__")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(12);
                    layout.top(12);
                    layout.width(PANEL_WIDTH);
                    layout.heightAuto();
                    layout.paddingAll(PANEL_PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(ROW_GAP);
                })
                .style(style -> style.overflowVisible(true))
                .stopInteractionEventsPropagation();
    }

    /**
     * Same frame as the main panel but at a fixed offset of 138 from the top, and with an explicit
     * height set by refreshRows instead of auto height.
     */
    private static UIElement constraintPanel(Button weldButton) {
        UIElement panel = new UIElement()
                .setId("synaxis_engage_gizmo_constraint_panel")
                .addClass("__blueprint_library_root__")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(12);
                    layout.top(138);
                    layout.width(PANEL_WIDTH);
                    layout.heightAuto();
                    layout.paddingAll(PANEL_PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(ROW_GAP);
                })
                .style(style -> style.overflowVisible(true))
                .stopInteractionEventsPropagation();

        // Polled every tick; it switches between the pick-axis prompt and the ready message
        // depending on whether the current mode needs an axis.
        Label status = dynamicValueLabel(() -> ClientEngageGizmoManager.constraintModeRequiresAxis()
                ? text("constraint.status.pick_axis")
                : text("constraint.status.ready"));
        Button modeButton = button(ClientEngageGizmoManager.constraintModeText());
        Button contactButton = button(ClientEngageGizmoManager.constraintContactText());
        // Plain buttons whose text is rewritten by refreshRows after every change.
        Button axisButton = button(ClientEngageGizmoManager.constraintSelectedAxisText());
        Button limitButton = button(ClientEngageGizmoManager.constraintLimitEnabledText());
        // Polled every tick and also rewritten by refreshRows.
        Button arcButton = dynamicButton(ClientEngageGizmoManager::constraintLimitArcText);
        TextField limitMinField = limitField("synaxis_engage_limit_min", true);
        TextField limitMaxField = limitField("synaxis_engage_limit_max", false);
        Label axisLabel = label(ClientEngageGizmoManager.constraintAxisLabelText(), Horizontal.LEFT, MUTED_TEXT_COLOR);
        Label limitMinLabel = label(ClientEngageGizmoManager.constraintLimitMinLabelText(), Horizontal.LEFT, MUTED_TEXT_COLOR);
        Label limitMaxLabel = label(ClientEngageGizmoManager.constraintLimitMaxLabelText(), Horizontal.LEFT, MUTED_TEXT_COLOR);
        UIElement contactRow = row(text("constraint.label.contact"), contactButton);
        UIElement axisRow = row(axisLabel, axisButton);
        UIElement limitToggleRow = row(text("constraint.label.limit_enabled"), limitButton);
        UIElement limitMinRow = row(limitMinLabel, limitMinField);
        UIElement limitMaxRow = row(limitMaxLabel, limitMaxField);
        UIElement limitArcRow = row(text("constraint.label.limit_arc"), arcButton);
        // Rows whose visibility depends on the current constraint mode; they are grouped so their
        // combined height can be set in one place.
        UIElement optionalRows = optionalRows(axisRow, contactRow, limitToggleRow, limitMinRow, limitMaxRow, limitArcRow);
        Button applyButton = button(text("constraint.action.apply"));
        Button cancelButton = button(text("constraint.action.cancel"));
        UIElement actions = buttonRow(applyButton, cancelButton);

        // Re-reads every caption, then shows or collapses each optional row and sets explicit
        // heights. The min and max rows follow constraintLimitEnabled alone and count as two.
        // Example: axis and limit toggle visible, limit enabled, contact and arc hidden gives 1 +
        // 1 + 2 = 4, rows 4 * 18 = 72, panel 12 + 56 + 72 + 16 = 156.
        Runnable refreshRows = () -> {
            modeButton.setText(ClientEngageGizmoManager.constraintModeText());
            contactButton.setText(ClientEngageGizmoManager.constraintContactText());
            axisButton.setText(ClientEngageGizmoManager.constraintSelectedAxisText());
            limitButton.setText(ClientEngageGizmoManager.constraintLimitEnabledText());
            arcButton.setText(ClientEngageGizmoManager.constraintLimitArcText());
            axisLabel.setText(ClientEngageGizmoManager.constraintAxisLabelText());
            limitMinLabel.setText(ClientEngageGizmoManager.constraintLimitMinLabelText());
            limitMaxLabel.setText(ClientEngageGizmoManager.constraintLimitMaxLabelText());
            boolean contactVisible = ClientEngageGizmoManager.constraintModeSupportsContactToggle();
            boolean axisVisible = ClientEngageGizmoManager.constraintModeRequiresAxis();
            boolean limitToggleVisible = ClientEngageGizmoManager.constraintModeSupportsLimit();
            boolean limitDetailsVisible = ClientEngageGizmoManager.constraintLimitEnabled();
            boolean limitArcVisible = ClientEngageGizmoManager.constraintLimitArcVisible();
            setOptionalRowVisible(axisRow, axisVisible);
            setOptionalRowVisible(contactRow, contactVisible);
            setOptionalRowVisible(limitToggleRow, limitToggleVisible);
            setOptionalRowVisible(limitMinRow, limitDetailsVisible);
            setOptionalRowVisible(limitMaxRow, limitDetailsVisible);
            setOptionalRowVisible(limitArcRow, limitArcVisible);
            int optionalRowCount = (contactVisible ? 1 : 0)
                    + (axisVisible ? 1 : 0)
                    + (limitToggleVisible ? 1 : 0)
                    + (limitDetailsVisible ? 2 : 0)
                    + (limitArcVisible ? 1 : 0);
            // With no optional rows the container is hidden and optionalRowsHeight gives it zero
            // height.
            optionalRows.setVisible(optionalRowCount > 0);
            optionalRows.layout(layout -> layout.height(optionalRowsHeight(optionalRowCount)));
            // The panel height is computed, not auto, so it always matches the number of visible
            // rows.
            panel.layout(layout -> layout.height(constraintPanelHeight(optionalRowCount)));
        };
        modeButton.setOnClick(event -> {
            ClientEngageGizmoManager.cycleConstraintMode();
            refreshRows.run();
        });
        contactButton.setOnClick(event -> {
            ClientEngageGizmoManager.toggleConstraintContacts();
            refreshRows.run();
        });
        axisButton.setOnClick(event -> {
            // Right click cycles backwards, anything else forwards
            ClientEngageGizmoManager.cycleConstraintAxis(event == null || event.button != 1);
            refreshRows.run();
        });
        limitButton.setOnClick(event -> {
            ClientEngageGizmoManager.toggleConstraintLimit();
            refreshRows.run();
        });
        arcButton.setOnClick(event -> {
            ClientEngageGizmoManager.toggleConstraintLimitArc();
            refreshRows.run();
        });
        // Applying neither closes the panel nor refreshes it.
        applyButton.setOnClick(event -> ClientEngageGizmoManager.applyConstraint());
        cancelButton.setOnClick(event -> {
            // closeConstraintPanel returns the weld button's new text; the panel is hidden here
            // directly.
            weldButton.setText(ClientEngageGizmoManager.closeConstraintPanel());
            panel.setVisible(false);
        });

        UIElement title = compactTitle(text("constraint.title"));
        panel.addChildren(
                title,
                status,
                row(text("constraint.label.mode"), modeButton),
                optionalRows,
                actions
        );
        // Run once so the panel's initial heights and captions match the current constraint mode
        // before it is shown.
        refreshRows.run();
        // The compact title is the drag handle, and only a left click (button 0) starts a drag.
        WindowDragHelper.setDragMove(title, panel, event -> event != null && event.button == 0, null);
        return panel;
    }

    /**
     * The column under the title bar that minimizing hides; its auto height is what sizes the
     * expanded panel.
     */
    private static UIElement contentColumn() {
        return new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightAuto();
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(ROW_GAP);
                })
                .style(style -> style.overflowVisible(true));
    }

    /**
     * No gap here, because setOptionalRowVisible already gives each visible row 14 + 4 = 18
     * height, which supplies the spacing itself.
     */
    private static UIElement optionalRows(UIElement... rows) {
        UIElement column = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightAuto();
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(0.0f);
                })
                .style(style -> style.overflowVisible(true));
        column.addChildren(rows);
        return column;
    }

    /**
     * Visible rows get ROW_HEIGHT + ROW_GAP and hidden rows get 0, so each visible row adds
     * exactly the 18 that optionalRowsHeight counts per row.
     */
    private static void setOptionalRowVisible(UIElement row, boolean visible) {
        row.setVisible(visible);
        row.layout(layout -> layout.height(visible ? ROW_HEIGHT + ROW_GAP : 0.0f));
    }

    /**
     * Unlike the optional rows, this one sits in a gapped column, so when visible it gets only
     * ROW_HEIGHT; when hidden it collapses to 0.
     */
    private static void refreshTranslationAnchorRow(UIElement row) {
        boolean visible = ClientEngageGizmoManager.translationAnchorToggleVisible();
        row.setVisible(visible);
        row.layout(layout -> layout.height(visible ? ROW_HEIGHT : 0.0f));
    }

    /**
     * A fixed-height row with the title caption at 60% width and the minimize button at 40%,
     * spaced by 3.
     */
    private static UIElement titleBar(Button minimizeButton) {
        UIElement row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.justifyContent(AlignContent.STRETCH);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(3.0f);
                });
        Label title = label(text("title.weld_m0"), Horizontal.LEFT, TEXT_COLOR);
        title.layout(layout -> {
            layout.widthPercent(60);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(3);
        }).addClass("__blueprint_library_state__");
        minimizeButton.layout(layout -> {
            layout.widthPercent(40);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(title, minimizeButton);
        return row;
    }

    /**
     * A single caption that fills the row through flex 1, on the same state background used by the
     * status labels.
     */
    private static UIElement compactTitle(Component text) {
        UIElement row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                })
                .addClass("__blueprint_library_state__");
        Label title = label(text, Horizontal.LEFT, TEXT_COLOR);
        title.layout(layout -> {
            layout.flex(1.0f);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(3);
        });
        row.addChild(title);
        return row;
    }

    /**
     * Convenience overload that wraps plain text in a muted, left-aligned caption.
     */
    private static UIElement row(Component labelText, UIElement control) {
        return row(label(labelText, Horizontal.LEFT, MUTED_TEXT_COLOR), control);
    }

    /**
     * Overwrites the control's layout with flex 1 and ROW_HEIGHT, so any sizing set on the control
     * before this call is replaced. The label is fixed at LABEL_WIDTH.
     */
    private static UIElement row(Label label, UIElement control) {
        UIElement row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(ROW_GAP);
                });
        label.layout(layout -> {
            layout.width(LABEL_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        control.layout(layout -> {
            layout.flex(1.0f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, control);
        return row;
    }

    /**
     * Two buttons that split the row equally through flex 1 each.
     */
    private static UIElement buttonRow(Button left, Button right) {
        UIElement row = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(ROW_GAP);
                });
        left.layout(layout -> {
            layout.flex(1.0f);
            layout.height(ROW_HEIGHT);
        });
        right.layout(layout -> {
            layout.flex(1.0f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(left, right);
        return row;
    }

    private static Label axisLabel(ClientEngageGizmoManager.Axis axis) {
        return label(axisLabelText(axis), Horizontal.LEFT, MUTED_TEXT_COLOR);
    }

    /**
     * Shared caption style: size 8, no shadow, vertically centered, with the given colour and
     * horizontal alignment.
     */
    private static Label label(Component text, Horizontal horizontal, int color) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .textColor(color)
                .textShadow(false)
                .fontSize(8.0f)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Anonymous Label that polls the supplier on each tick. previous starts empty and holds only
     * the last polled value, not the displayed text, so text set by other code persists until the
     * supplier returns something new.
     */
    private static Label dynamicValueLabel(Supplier<Component> supplier) {
        Label label = new Label() {
            private Component previous = Component.empty();

            @Override
            public void screenTick() {
                super.screenTick();
                Component next = EngageGizmoOverlayUi.safeComponent(supplier);
                if (!next.equals(previous)) {
                    previous = next;
                    setText(next);
                }
            }
        };
        // Set at once so the label is not blank before the first tick.
        label.setText(safeComponent(supplier));
        label.textStyle(style -> style
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0f)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(3);
        });
        label.addClass("__blueprint_library_state__");
        return label;
    }

    private static Button button(Component text) {
        Button button = new Button();
        styleButton(button, text);
        return button;
    }

    /**
     * Same polling pattern as dynamicValueLabel, applied to a button.
     */
    private static Button dynamicButton(Supplier<Component> supplier) {
        Button button = new Button() {
            private Component previous = Component.empty();

            @Override
            public void screenTick() {
                super.screenTick();
                Component next = EngageGizmoOverlayUi.safeComponent(supplier);
                if (!next.equals(previous)) {
                    previous = next;
                    setText(next);
                }
            }
        };
        styleButton(button, safeComponent(supplier));
        return button;
    }

    /**
     * Turns a null supplier or a null result into an empty component, so the equals checks in the
     * ticking elements never see null.
     */
    private static Component safeComponent(Supplier<Component> supplier) {
        if (supplier == null) {
            return Component.empty();
        }
        Component component = supplier.get();
        return component == null ? Component.empty() : component;
    }

    /**
     * Centered size-8 text without shadow, used by both plain and dynamic buttons.
     */
    private static void styleButton(Button button, Component text) {
        button.setText(text);
        button.textStyle(style -> style
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
    }

    /**
     * Each tick, an unfocused field is refreshed from the manager's current axis value. Skipping
     * focused fields keeps an edit from being overwritten mid-typing.
     */
    private static TextField axisField(String id, ClientEngageGizmoManager.Axis axis) {
        TextField field = new TextField() {
            @Override
            public void screenTick() {
                super.screenTick();
                if (isFocused()) {
                    return;
                }
                String value = axisComponentText(axis);
                if (!getText().equals(value)) {
                    setText(value, false);
                }
            }
        };
        field.setId(id);
        field.addClass("__blueprint_library_name__");
        // Accepts only numbers from -1,000,000 to 1,000,000.
        field.setNumbersOnlyDouble(-1.0E6, 1.0E6);
        field.setText(axisComponentText(axis), false);
        field.textFieldStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0f));
        field.layout(layout -> {
            layout.paddingHorizontal(3.0f);
            layout.paddingVertical(1.0f);
        });
        return field;
    }

    /**
     * lower selects the lower-limit getter and setter; false selects the upper ones. It uses the
     * same focus-skipping refresh as axisField.
     */
    private static TextField limitField(String id, boolean lower) {
        TextField field = new TextField() {
            @Override
            public void screenTick() {
                super.screenTick();
                if (isFocused()) {
                    return;
                }
                String value = lower
                        ? ClientEngageGizmoManager.constraintLimitLowerText()
                        : ClientEngageGizmoManager.constraintLimitUpperText();
                if (!getText().equals(value)) {
                    setText(value, false);
                }
            }
        };
        field.setId(id);
        field.addClass("__blueprint_library_name__");
        field.setNumbersOnlyDouble(-1.0E6, 1.0E6);
        field.setText(lower
                ? ClientEngageGizmoManager.constraintLimitLowerText()
                : ClientEngageGizmoManager.constraintLimitUpperText(), false);
        // Blank or unparsable input is dropped silently, leaving the manager's limit unchanged; no
        // status message is posted here.
        field.setTextResponder(value -> {
            if (value == null || value.isBlank()) {
                return;
            }
            try {
                double parsed = Double.parseDouble(value);
                if (lower) {
                    ClientEngageGizmoManager.setConstraintLimitLowerValue(parsed);
                } else {
                    ClientEngageGizmoManager.setConstraintLimitUpperValue(parsed);
                }
            } catch (NumberFormatException ignored) {
            }
        });
        field.textFieldStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0f));
        field.layout(layout -> {
            layout.paddingHorizontal(3.0f);
            layout.paddingVertical(1.0f);
        });
        return field;
    }

    /**
     * The four fixed rows are title, status, mode row and actions. The four gaps sit between the
     * panel's five children, and padding is counted twice. With no optional rows: 12 + 56 + 0 + 16
     * = 84.
     */
    private static float constraintPanelHeight(int optionalRows) {
        return PANEL_PADDING * 2.0f
                + ROW_HEIGHT * 4.0f
                + optionalRowsHeight(optionalRows)
                + ROW_GAP * 4.0f;
    }

    /**
     * Each visible optional row takes 14 + 4 = 18, so three rows give 54; a zero or negative count
     * gives 0.
     */
    private static float optionalRowsHeight(int rows) {
        if (rows <= 0) {
            return 0.0f;
        }
        return rows * (ROW_HEIGHT + ROW_GAP);
    }

    /**
     * The current mode at the time of each edit decides whether the value becomes a rotation or a
     * translation component. Blank or unparsable text posts invalid_number; success posts the axis
     * name and the raw text as typed.
     */
    private static void bindAxisField(TextField field, ClientEngageGizmoManager.Axis axis, Label status) {
        field.setTextResponder(value -> {
            if (value == null || value.isBlank()) {
                status.setText(text("status.invalid_number"));
                return;
            }
            try {
                double parsed = Double.parseDouble(value);
                if (ClientEngageGizmoManager.rotationMode()) {
                    ClientEngageGizmoManager.setRotationComponent(axis, parsed);
                } else {
                    ClientEngageGizmoManager.setTranslationComponent(axis, parsed);
                }
                status.setText(text("status.axis_value", axis.name(), value));
            } catch (NumberFormatException ignored) {
                status.setText(text("status.invalid_number"));
            }
        });
    }

    /**
     * Rewrites labels and values right away, including a focused field, which the tick refresh
     * would otherwise skip.
     */
    private static void refreshAxisRows(
            Label xLabel,
            Label yLabel,
            Label zLabel,
            TextField xField,
            TextField yField,
            TextField zField
    ) {
        xLabel.setText(axisLabelText(ClientEngageGizmoManager.Axis.X));
        yLabel.setText(axisLabelText(ClientEngageGizmoManager.Axis.Y));
        zLabel.setText(axisLabelText(ClientEngageGizmoManager.Axis.Z));
        xField.setText(axisComponentText(ClientEngageGizmoManager.Axis.X), false);
        yField.setText(axisComponentText(ClientEngageGizmoManager.Axis.Y), false);
        zField.setText(axisComponentText(ClientEngageGizmoManager.Axis.Z), false);
    }

    /**
     * Picks a rotation or an offset caption per axis from the current mode.
     */
    private static Component axisLabelText(ClientEngageGizmoManager.Axis axis) {
        boolean rotate = ClientEngageGizmoManager.rotationMode();
        return switch (axis) {
            case X -> text(rotate ? "label.x_rotation" : "label.x_offset");
            case Y -> text(rotate ? "label.y_rotation" : "label.y_offset");
            case Z -> text(rotate ? "label.z_rotation" : "label.z_offset");
        };
    }

    /**
     * Returns text from the manager rather than a number; the per-tick refresh compares this
     * string against the field's text.
     */
    private static String axisComponentText(ClientEngageGizmoManager.Axis axis) {
        return ClientEngageGizmoManager.rotationMode()
                ? ClientEngageGizmoManager.rotationComponentText(axis)
                : ClientEngageGizmoManager.translationComponentText(axis);
    }

    /**
     * Local stylesheet attached to the root. It gives the root-panel class its border background
     * and the state and name classes a rect background with horizontal padding.
     */
    private static String overlayStylesheet() {
        return ".__blueprint_library_root__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n\n"
                + ".__blueprint_library_state__, .__blueprint_library_name__ {\n  background: built-in(ui-ore:RECT2);\n  padding-horizontal: 2;\n}\n\n"
                + ".__blueprint_library_tile__ {\n  background: empty;\n  padding-all: 0;\n}\n\n"
                + ".__blueprint_library_tile__:hovered {\n  background: #66383838;\n}\n\n"
                + ".__blueprint_library_preview__ {\n  background: built-in(ui-ore:RECT2);\n  padding-all: 2;\n}\n\n"
                + ".__blueprint_library_details__ {\n  background: built-in(ui-ore:RECT2);\n  padding-all: 4;\n}\n\n"
                + ".__blueprint_library_overlay__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n";
    }

    /**
     * Prefixes the key for translation: text("status.axis_value", "X", "1.5") resolves
     * gui.synaxis.engage_gizmo.status.axis_value with arguments X and 1.5.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gui.synaxis.engage_gizmo." + key, args);
    }
}
