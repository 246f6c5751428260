/*
 * Lets the player edit control-chair input bindings on a client-side screen, working on a profile
 * taken from ControlChairBindingsStore.current().copy() and handing it to
 * ControlChairBindingsStore.replace only in onClose. Eight reused widget rows show one page of
 * either axis directions or buttons. refreshRows rebuilds each row's RowContext from the working
 * profile, and applyRowContext pushes that data onto the row's widgets. Pressing a slot button
 * starts a capture: the next suitable key, mouse click, mouse movement or gamepad change is
 * written into the profile, then capture ends and the rows refresh. Gamepad changes are polled
 * each tick against a baseline snapshot. The screen closes itself once no chair is active.
 */
package com.brabefen.synaxis.content.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.synaxis.content.gui.widgets.FormattedLabel;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsProfile;
import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.input.ControlChairGamepadManager;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only screen. Widgets are created once per init, and the same eight rows are reconfigured
 * whenever the category, page or a binding changes.
 */
@OnlyIn(Dist.CLIENT)
public class ControlChairBindingsScreen extends Screen {
    private static final int WINDOW_WIDTH = 464;
    private static final int WINDOW_HEIGHT = 268;
    private static final int ROWS_PER_PAGE = 8;

    private static final int TITLE_COLOR = 0xF1F4FB;
    private static final int LABEL_COLOR = 0xD7DEEB;
    private static final int HEADER_COLOR = 0xAAB4C7;
    private static final int FOOTER_COLOR = 0xBDC6D8;
    private static final int BORDER_COLOR = 0xFF101216;
    private static final int PANEL_TOP_COLOR = 0xFF383C44;
    private static final int PANEL_BOTTOM_COLOR = 0xFF23262C;
    private static final int TITLE_BAR_TOP = 0xFF4D5360;
    private static final int TITLE_BAR_BOTTOM = 0xFF3A3E47;
    private static final int SECTION_COLOR = 0x66111217;
    private static final int DIVIDER_COLOR = 0xFF676E7D;
    private static final int ACCENT_COLOR = 0xFF6F7752;

    /**
     * Layout offsets are relative to guiTop, or to the content column that starts at
     * contentLeft().
     */
    private static final int SIDE_PADDING = 12;
    private static final int TOP_CONTROLS_Y = 24;
    private static final int HEADER_Y = 50;
    private static final int ROWS_Y = 62;
    private static final int FOOTER_Y = 236;
    private static final int BUTTON_HEIGHT = 15;
    private static final int ROW_SPACING = 4;
    private static final int COLUMN_SPACING = 6;

    /**
     * The row layout and the header layout use the same column widths, so header labels sit over
     * their row columns.
     */
    private static final int LABEL_WIDTH = 42;
    private static final int SLOT_BUTTON_WIDTH = 102;
    private static final int CLEAR_BUTTON_WIDTH = 18;
    private static final int SENSITIVITY_WIDTH = 45;
    private static final int TAB_AXES_WIDTH = 62;
    private static final int TAB_BUTTONS_WIDTH = 78;
    private static final int PAGE_ARROW_WIDTH = 18;
    private static final int PAGE_LABEL_WIDTH = 58;
    private static final int RESET_BUTTON_WIDTH = 74;
    private static final int DONE_BUTTON_WIDTH = 60;
    private static final int BINDING_TEXT_PADDING = 6;

    private static final int SLIDER_TRACK_HEIGHT = 4;
    private static final int SLIDER_HANDLE_WIDTH = 6;
    private static final int SLIDER_HANDLE_HEIGHT = 9;
    private static final int SLIDER_TEXT_COLOR = 0xF1F4FB;
    private static final int SLIDER_TEXT_DISABLED_COLOR = 0x7E879A;
    private static final int SLIDER_TRACK_COLOR = 0xFF17191F;
    private static final int SLIDER_TRACK_FILL_COLOR = 0xFF6F7752;
    private static final int SLIDER_TRACK_FILL_HOVER_COLOR = 0xFF899364;
    private static final int SLIDER_HANDLE_COLOR = 0xFFE7EDF7;
    private static final int SLIDER_HANDLE_DISABLED_COLOR = 0xFF8E97A8;
    /**
     * Marquee timing for binding labels that are too wide for their button: the label holds at
     * each end for MARQUEE_HOLD_MS and travels at MARQUEE_PIXELS_PER_SECOND in between.
     */
    private static final int MARQUEE_HOLD_MS = 420;
    private static final int MARQUEE_PIXELS_PER_SECOND = 42;
    /**
     * Minimum movement, in screen units within a single mouseMoved event, before a mouse movement
     * is captured as a yaw or pitch binding.
     */
    private static final double MOUSE_CAPTURE_THRESHOLD = 8.0;
    /**
     * Minimum change of a normalized gamepad axis from the baseline snapshot before that axis is
     * captured.
     */
    private static final double GAMEPAD_AXIS_CAPTURE_THRESHOLD = 0.45;

    /**
     * Every edit made on this screen goes to this profile. Because the field is final,
     * resetBindings overwrites its entries instead of swapping the object.
     */
    private final ControlChairBindingsProfile workingCopy = ControlChairBindingsStore.current().copy();
    /**
     * Fixed set of ROWS_PER_PAGE widget rows, reused for every page and category. Each row's data
     * lives in its RowContext.
     */
    private final RowContext[] rows = new RowContext[ROWS_PER_PAGE];

    private int guiLeft;
    private int guiTop;
    private int windowWidth = WINDOW_WIDTH;
    private int windowHeight = WINDOW_HEIGHT;

    private GridLayout tabsLayout;
    private GridLayout pageLayout;
    private GridLayout headerLayout;
    private GridLayout footerLayout;

    private Button axesTabButton;
    private Button buttonsTabButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button resetButton;
    private Button doneButton;

    private FormattedLabel pageIndicatorLabel;
    private FormattedLabel slotHeaderLabel;
    private FormattedLabel primaryHeaderLabel;
    private FormattedLabel secondaryHeaderLabel;
    private FormattedLabel sensitivityHeaderLabel;

    /**
     * Category and page survive a re-init, because init rebuilds the widgets and then calls
     * refreshRows, which reads these fields.
     */
    private Category category = Category.AXES;
    private int page = 0;
    /**
     * Null when no capture is running. While it is set, key, click, movement and gamepad input are
     * routed to the captured slot.
     */
    @Nullable private CaptureTarget captureTarget;
    /**
     * Gamepad state recorded when capture began. Only changes relative to this snapshot count, so
     * a button or stick already held at that moment does not bind itself.
     */
    private ControlChairGamepadManager.Snapshot captureBaseline = ControlChairGamepadManager.Snapshot.disconnected();
    /**
     * Set by beginCapture so that the click which pressed a slot button is not captured as a mouse
     * binding. mouseClicked checks it and consumes it.
     */
    private boolean ignoreNextMouseClick = false;
    /**
     * Makes the first analog-capture mouse movement after a capture starts get discarded, instead
     * of being read as a yaw or pitch binding.
     */
    private boolean ignoreNextMouseMove = false;
    /**
     * Last cursor position, updated on every move, so mouseMoved can compute the per-event delta.
     */
    private double lastMouseX = 0.0;
    private double lastMouseY = 0.0;

    public ControlChairBindingsScreen() {
        super(Component.empty());
    }

    /**
     * Runs on first open and again whenever the screen is re-initialised. It drops the old
     * widgets, recentres the window, builds fresh widgets, positions them and then refills them
     * from the working profile, so edits made earlier are kept.
     */
    @Override
    protected void init() {
        super.init();
        clearWidgets();
        windowWidth = WINDOW_WIDTH;
        windowHeight = WINDOW_HEIGHT;
        guiLeft = (width - windowWidth) / 2;
        guiTop = (height - windowHeight) / 2;
        createControls();
        layoutControls();
        refreshRows();
    }

    /**
     * Closes the screen, which saves through onClose, as soon as the client has no active chair.
     * Gamepad input is polled only while a capture is running.
     */
    @Override
    public void tick() {
        super.tick();
        if (!ClientControlChairManager.hasActiveChair()) {
            onClose();
            return;
        }
        if (captureTarget != null) {
            pollGamepadCapture();
        }
    }

    /**
     * During a capture, every key is consumed. Escape cancels the capture and leaves the binding
     * unchanged. Delete or Backspace unbinds the slot. Any other key becomes a keyboard binding if
     * the slot accepts digital input. An analog slot swallows the key, so keys cannot reach
     * widgets while capturing.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (captureTarget != null) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                finishCapture();
                return true;
            }
            if (keyCode == InputConstants.KEY_DELETE || keyCode == InputConstants.KEY_BACKSPACE) {
                clearCaptureTargetBinding();
                return true;
            }
            if (captureTarget.acceptsDigital()) {
                applyCapturedDigital(ControlChairBindingsProfile.DigitalBinding.key(keyCode));
                return true;
            }
            return true;
        }

        // Escape outside a capture goes through onClose, so the working profile is still handed to
        // the store.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Widgets get the click first. If that click started a capture, beginCapture sets
     * ignoreNextMouseClick and the click is swallowed. Otherwise, a click made during a digital
     * capture binds the mouse button, even when it lands on empty space. A widget that ends the
     * capture, such as a clear button or a tab, leaves captureTarget null, so its click is not
     * captured.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        ignoreNextMouseClick = false;
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (ignoreNextMouseClick) {
            ignoreNextMouseClick = false;
            return true;
        }
        if (captureTarget != null && captureTarget.acceptsDigital()) {
            applyCapturedDigital(ControlChairBindingsProfile.DigitalBinding.mouse(button));
            return true;
        }
        return handled;
    }

    /**
     * The delta is computed on every call so that lastMouseX and lastMouseY stay current even when
     * no capture is running.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        double dx = mouseX - lastMouseX;
        double dy = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        if (captureTarget == null || !captureTarget.acceptsAnalog()) {
            return;
        }
        // This check comes after the analog test, so the skip flag is used up only by an analog
        // capture.
        if (ignoreNextMouseMove) {
            ignoreNextMouseMove = false;
            return;
        }
        // The larger component decides yaw or pitch. Example: dx 10, dy 3 gives positive yaw. dx
        // 5, dy -9 fails the first test, and |dy| 9 ≥ 8 gives negative pitch. dx 5, dy 5 binds
        // nothing, because neither value reaches 8.
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= MOUSE_CAPTURE_THRESHOLD) {
            applyCapturedAnalog(dx > 0.0
                ? ControlChairBindingsProfile.AnalogBinding.mouseYawPositive()
                : ControlChairBindingsProfile.AnalogBinding.mouseYawNegative());
        } else if (Math.abs(dy) >= MOUSE_CAPTURE_THRESHOLD) {
            applyCapturedAnalog(dy > 0.0
                ? ControlChairBindingsProfile.AnalogBinding.mousePitchPositive()
                : ControlChairBindingsProfile.AnalogBinding.mousePitchNegative());
        }
    }

    /**
     * Hands the working profile to the store before the screen is closed.
     */
    @Override
    public void onClose() {
        ControlChairBindingsStore.replace(workingCopy);
        super.onClose();
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Drawing order matters. The panel is drawn under the widgets, and the binding labels are
     * drawn after super.render so they sit on top of their buttons, whose own messages are empty.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);
        renderWindow(graphics);
        super.render(graphics, mouseX, mouseY, partialTicks);
        renderWindowForeground(graphics);
    }

    private void renderWindow(GuiGraphics graphics) {
        renderPanelBackground(graphics);
        graphics.drawCenteredString(font, SynaxisUiText.text("control_chair.bindings.title"), guiLeft + windowWidth / 2, guiTop + 10, TITLE_COLOR);

        // The footer text is limited to the space left of the Defaults and Done buttons, minus a 6
        // px gap, and is cut with an ellipsis when it is too long.
        int contentLeft = contentLeft();
        int footerButtonsX = contentLeft + contentWidth() - layoutWidth(footerLayout);
        int footerTextWidth = Math.max(0, footerButtonsX - contentLeft - 6);
        graphics.drawString(font, trimText(footerText(), footerTextWidth), contentLeft, guiTop + FOOTER_Y + 6, FOOTER_COLOR, false);
    }

    private void renderWindowForeground(GuiGraphics graphics) {
        renderBindingButtonText(graphics);
    }

    /**
     * Builds all widgets and the grid layouts that hold them, then registers every child as a
     * renderable widget. Positions are set afterwards in layoutControls.
     */
    private void createControls() {
        tabsLayout = new GridLayout();
        pageLayout = new GridLayout();
        headerLayout = new GridLayout();
        footerLayout = new GridLayout();

        axesTabButton = button(SynaxisUiText.text("control_chair.bindings.tab.axes"), button -> switchCategory(Category.AXES), TAB_AXES_WIDTH);
        buttonsTabButton = button(SynaxisUiText.text("control_chair.bindings.tab.buttons"), button -> switchCategory(Category.BUTTONS), TAB_BUTTONS_WIDTH);
        // The arrows move one page. changePage clamps the result and ignores presses that would
        // not change the page.
        previousPageButton = button(Component.literal("<"), button -> changePage(-1), PAGE_ARROW_WIDTH);
        nextPageButton = button(Component.literal(">"), button -> changePage(1), PAGE_ARROW_WIDTH);
        resetButton = button(SynaxisUiText.text("control_chair.bindings.action.defaults"), button -> resetBindings(), RESET_BUTTON_WIDTH);
        doneButton = button(CommonComponents.GUI_DONE, button -> onClose(), DONE_BUTTON_WIDTH);

        pageIndicatorLabel = headerLabel(pageLabel(), PAGE_LABEL_WIDTH);
        slotHeaderLabel = headerLabel(SynaxisUiText.text("control_chair.bindings.header.slot"), LABEL_WIDTH);
        primaryHeaderLabel = headerLabel(primaryHeader(), SLOT_BUTTON_WIDTH);
        secondaryHeaderLabel = headerLabel(secondaryHeader(), SLOT_BUTTON_WIDTH);
        sensitivityHeaderLabel = headerLabel(sensitivityHeader(), SENSITIVITY_WIDTH);

        tabsLayout.addChild(axesTabButton, 0, 0);
        tabsLayout.addChild(buttonsTabButton, 0, 1);
        tabsLayout.columnSpacing(COLUMN_SPACING);

        pageLayout.addChild(previousPageButton, 0, 0);
        pageLayout.addChild(pageIndicatorLabel, 0, 1);
        pageLayout.addChild(nextPageButton, 0, 2);
        pageLayout.columnSpacing(COLUMN_SPACING);

        headerLayout.addChild(slotHeaderLabel, 0, 0);
        headerLayout.addChild(primaryHeaderLabel, 0, 1);
        // Empty spacer cells keep header columns aligned with each row's clear buttons, which have
        // no header.
        headerLayout.addChild(spacerLabel(CLEAR_BUTTON_WIDTH), 0, 2);
        headerLayout.addChild(secondaryHeaderLabel, 0, 3);
        headerLayout.addChild(spacerLabel(CLEAR_BUTTON_WIDTH), 0, 4);
        headerLayout.addChild(sensitivityHeaderLabel, 0, 5);
        headerLayout.columnSpacing(COLUMN_SPACING);

        footerLayout.addChild(resetButton, 0, 0);
        footerLayout.addChild(doneButton, 0, 1);
        footerLayout.columnSpacing(COLUMN_SPACING);

        addLayoutWidgets(tabsLayout);
        addLayoutWidgets(pageLayout);
        addLayoutWidgets(headerLayout);
        addLayoutWidgets(footerLayout);

        // Each row registers its widgets once. Later refreshes only change their text, visibility
        // and actions.
        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            rows[row] = createRow(row);
            addLayoutWidgets(rows[row].layout);
        }
    }

    /**
     * The tabs go at the top left, page controls and footer buttons are right-aligned to the
     * content width, and each row goes 19 px below the previous one (BUTTON_HEIGHT 15 +
     * ROW_SPACING 4). Example: row 7 starts at guiTop + 62 + 133 = guiTop + 195.
     */
    private void layoutControls() {
        int contentLeft = contentLeft();
        int contentWidth = contentWidth();

        positionLayout(tabsLayout, contentLeft, guiTop + TOP_CONTROLS_Y);
        positionLayout(pageLayout, contentLeft + contentWidth - layoutWidth(pageLayout), guiTop + TOP_CONTROLS_Y);
        positionLayout(headerLayout, contentLeft, guiTop + HEADER_Y);
        positionLayout(footerLayout, contentLeft + contentWidth - layoutWidth(footerLayout), guiTop + FOOTER_Y);

        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            int y = guiTop + ROWS_Y + row * (BUTTON_HEIGHT + ROW_SPACING);
            positionLayout(rows[row].layout, contentLeft, y);
        }
    }

    /**
     * Each button captures only its row index and slot. The actual behaviour is looked up from the
     * RowContext when pressed, so a refresh can change what a row does without recreating the
     * buttons.
     */
    private RowContext createRow(int rowIndex) {
        RowContext context = new RowContext();
        context.labelWidget = rowLabel();
        context.primaryButton = button(Component.empty(), button -> runRowAction(rowIndex, Slot.PRIMARY), SLOT_BUTTON_WIDTH);
        context.clearPrimaryButton = button(Component.literal("X"), button -> runRowAction(rowIndex, Slot.CLEAR_PRIMARY), CLEAR_BUTTON_WIDTH);
        context.secondaryButton = button(Component.empty(), button -> runRowAction(rowIndex, Slot.SECONDARY), SLOT_BUTTON_WIDTH);
        context.clearSecondaryButton = button(Component.literal("X"), button -> runRowAction(rowIndex, Slot.CLEAR_SECONDARY), CLEAR_BUTTON_WIDTH);
        context.sensitivitySlider = new SensitivitySlider();

        context.layout = new GridLayout();
        context.layout.addChild(context.labelWidget, 0, 0);
        context.layout.addChild(context.primaryButton, 0, 1);
        context.layout.addChild(context.clearPrimaryButton, 0, 2);
        context.layout.addChild(context.secondaryButton, 0, 3);
        context.layout.addChild(context.clearSecondaryButton, 0, 4);
        context.layout.addChild(context.sensitivitySlider, 0, 5);
        context.layout.columnSpacing(COLUMN_SPACING);
        return context;
    }

    /**
     * Size is fixed at creation. The position (0, 0) is a placeholder until the layout places the
     * button.
     */
    private Button button(Component message, Button.OnPress onPress, int width) {
        return Button.builder(message, onPress)
            .bounds(0, 0, width, BUTTON_HEIGHT)
            .build();
    }

    private FormattedLabel rowLabel() {
        return new FormattedLabel(0, 0, Component.empty())
            .withTextStyle(style -> style.withColor(LABEL_COLOR))
            .withWidth(LABEL_WIDTH);
    }

    private FormattedLabel headerLabel(Component text, int width) {
        return new FormattedLabel(0, 0, text)
            .withTextStyle(style -> style.withColor(HEADER_COLOR))
            .withWidth(width);
    }

    private FormattedLabel spacerLabel(int width) {
        return new FormattedLabel(0, 0, Component.empty())
            .withWidth(width);
    }

    /**
     * Adds every widget in the layout to the screen's render and input lists.
     */
    private void addLayoutWidgets(GridLayout layout) {
        layout.visitWidgets(child -> addRenderableWidget(child));
    }

    /**
     * Arranges once to size the grid, moves it to (x, y), then arranges again so the children are
     * placed from the new origin.
     */
    private void positionLayout(GridLayout layout, int x, int y) {
        layout.arrangeElements();
        layout.setX(x);
        layout.setY(y);
        layout.arrangeElements();
    }

    /**
     * Arranges before measuring so the width reflects the current children.
     */
    private int layoutWidth(GridLayout layout) {
        layout.arrangeElements();
        return layout.getWidth();
    }

    /**
     * The header row defines the content width. With columns of 42, 102, 18, 102, 18 and 45 px and
     * five 6 px gaps, it is 327 + 30 = 357 px wide.
     */
    private int contentWidth() {
        return layoutWidth(headerLayout);
    }

    /**
     * Centres the content column in the window, but never closer than SIDE_PADDING to the left
     * edge. Example: (464 - 357) / 2 = 53, so content starts at guiLeft + 53.
     */
    private int contentLeft() {
        return guiLeft + Math.max(SIDE_PADDING, (windowWidth - contentWidth()) / 2);
    }

    /**
     * Switching category resets to the first page and cancels any running capture, because the row
     * being captured may no longer be shown.
     */
    private void switchCategory(Category nextCategory) {
        if (category == nextCategory) {
            return;
        }
        category = nextCategory;
        page = 0;
        finishCapture();
        refreshRows();
    }

    /**
     * Clamps to [0, totalPages() - 1]. Example: on page 0, a delta of -1 gives 0, which equals the
     * current page, so nothing happens.
     */
    private void changePage(int delta) {
        int nextPage = Math.max(0, Math.min(page + delta, totalPages() - 1));
        if (nextPage == page) {
            return;
        }
        page = nextPage;
        finishCapture();
        refreshRows();
    }

    /**
     * Copies every direction binding, axis sensitivity and button binding from a fresh default
     * profile into the working profile. Nothing reaches the store until the screen closes.
     */
    private void resetBindings() {
        ControlChairBindingsProfile defaults = ControlChairBindingsProfile.defaults();
        for (ControlChairBindingsProfile.AxisDirection direction : ControlChairBindingsProfile.AxisDirection.VALUES) {
            workingCopy.setDirectionAnalogBinding(direction, defaults.directionBinding(direction).analogBinding());
            workingCopy.setDirectionButtonBinding(direction, defaults.directionBinding(direction).buttonBinding());
        }
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            workingCopy.setAxisSensitivity(axis, defaults.axisSensitivity(axis));
        }
        for (ControlChairButton button : ControlChairButton.VALUES) {
            workingCopy.setButtonBindings(button, defaults.buttonBindings(button));
        }
        finishCapture();
        refreshRows();
    }

    /**
     * Hidden rows ignore presses. Their buttons are also made inactive, but this check keeps a
     * stale action from running.
     */
    private void runRowAction(int rowIndex, Slot slot) {
        RowContext context = rows[rowIndex];
        if (!context.visible) {
            return;
        }
        switch (slot) {
            case PRIMARY -> context.primaryAction.run();
            case CLEAR_PRIMARY -> context.clearPrimaryAction.run();
            case SECONDARY -> context.secondaryAction.run();
            case CLEAR_SECONDARY -> context.clearSecondaryAction.run();
        }
    }

    /**
     * Tab buttons are disabled for the tab already shown, and page arrows are disabled at the
     * ends. Header texts are re-read because they depend on category and page.
     */
    private void refreshRows() {
        axesTabButton.active = category != Category.AXES;
        buttonsTabButton.active = category != Category.BUTTONS;
        previousPageButton.active = page > 0;
        nextPageButton.active = page + 1 < totalPages();

        pageIndicatorLabel.setTextOnly(styled(pageLabel(), HEADER_COLOR));
        primaryHeaderLabel.setTextOnly(styled(primaryHeader(), HEADER_COLOR));
        secondaryHeaderLabel.setTextOnly(styled(secondaryHeader(), HEADER_COLOR));
        sensitivityHeaderLabel.setTextOnly(styled(sensitivityHeader(), HEADER_COLOR));

        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            RowContext context = rows[row];
            // Maps a row to an entry. Example: page 1, row 2 is entry 1 * 8 + 2 = 10. Rows past
            // the last entry are reset and hidden.
            int index = page * ROWS_PER_PAGE + row;
            if (index >= entryCount()) {
                context.clear();
                applyRowContext(context);
                continue;
            }

            if (category == Category.AXES) {
                configureAxisRow(context, ControlChairBindingsProfile.AxisDirection.VALUES[index]);
            } else {
                configureButtonRow(context, ControlChairButton.VALUES[index]);
            }
            applyRowContext(context);
        }
    }

    /**
     * For an axis direction, the primary slot holds the analog binding and the secondary slot
     * holds a digital button binding. Each clear action unbinds its slot, ends any capture and
     * refreshes the rows.
     */
    private void configureAxisRow(RowContext context, ControlChairBindingsProfile.AxisDirection direction) {
        ControlChairBindingsProfile.DirectionBinding binding = workingCopy.directionBinding(direction);
        context.visible = true;
        context.label = styled(axisRowLabel(direction), LABEL_COLOR);
        context.primaryLabel = analogBindingLabel(binding.analogBinding());
        context.secondaryLabel = digitalBindingLabel(binding.buttonBinding());
        context.primaryAction = () -> beginCapture(CaptureTarget.axisAnalog(direction));
        context.clearPrimaryAction = () -> {
            workingCopy.setDirectionAnalogBinding(direction, ControlChairBindingsProfile.AnalogBinding.unbound());
            finishCapture();
            refreshRows();
        };
        context.secondaryAction = () -> beginCapture(CaptureTarget.axisDigital(direction));
        context.clearSecondaryAction = () -> {
            workingCopy.setDirectionButtonBinding(direction, ControlChairBindingsProfile.DigitalBinding.unbound());
            finishCapture();
            refreshRows();
        };
        // Sensitivity belongs to the axis, not the direction, so the slider is shown only on the
        // positive-direction row to avoid editing the same value twice.
        context.showSensitivity = direction.positive();
        context.sensitivityAxis = direction.axis();
        context.sensitivity = workingCopy.axisSensitivity(direction.axis());
    }

    /**
     * For buttons, both slots hold digital bindings, and no sensitivity slider is shown.
     */
    private void configureButtonRow(RowContext context, ControlChairButton button) {
        ControlChairBindingsProfile.ButtonBindings bindings = workingCopy.buttonBindings(button);
        context.visible = true;
        context.label = styled(buttonRowLabel(button), LABEL_COLOR);
        context.primaryLabel = digitalBindingLabel(bindings.primary());
        context.secondaryLabel = digitalBindingLabel(bindings.secondary());
        context.primaryAction = () -> beginCapture(CaptureTarget.buttonPrimary(button));
        context.clearPrimaryAction = () -> {
            workingCopy.setButtonPrimaryBinding(button, ControlChairBindingsProfile.DigitalBinding.unbound());
            finishCapture();
            refreshRows();
        };
        context.secondaryAction = () -> beginCapture(CaptureTarget.buttonSecondary(button));
        context.clearSecondaryAction = () -> {
            workingCopy.setButtonSecondaryBinding(button, ControlChairBindingsProfile.DigitalBinding.unbound());
            finishCapture();
            refreshRows();
        };
        context.showSensitivity = false;
        context.sensitivityAxis = null;
        context.sensitivity = 1.0;
    }

    /**
     * Pushes the row data onto its widgets. Slot buttons get an empty message, because
     * renderBindingButtonText draws their labels with clipping and scrolling. The tooltip shows
     * the full label.
     */
    private void applyRowContext(RowContext context) {
        context.labelWidget.visible = context.visible;
        context.primaryButton.visible = context.visible;
        context.clearPrimaryButton.visible = context.visible;
        context.secondaryButton.visible = context.visible;
        context.clearSecondaryButton.visible = context.visible;
        context.sensitivitySlider.visible = context.visible && context.showSensitivity;

        context.primaryButton.active = context.visible;
        context.clearPrimaryButton.active = context.visible;
        context.secondaryButton.active = context.visible;
        context.clearSecondaryButton.active = context.visible;
        context.sensitivitySlider.active = context.visible && context.showSensitivity;

        context.labelWidget.setTextOnly(context.label);
        context.primaryButton.setMessage(CommonComponents.EMPTY);
        context.primaryButton.setTooltip(context.visible ? Tooltip.create(context.primaryLabel) : null);
        context.secondaryButton.setMessage(CommonComponents.EMPTY);
        context.secondaryButton.setTooltip(context.visible ? Tooltip.create(context.secondaryLabel) : null);
        // Binding the slider sets its value from the profile without writing back. Clearing it
        // detaches the axis, so moving a hidden slider changes nothing.
        if (context.showSensitivity && context.sensitivityAxis != null) {
            context.sensitivitySlider.bind(context.sensitivityAxis, context.sensitivity);
        } else {
            context.sensitivitySlider.clearBinding();
        }
    }

    /**
     * Starts waiting for input for one slot. The gamepad state is copied now so that polling only
     * reacts to later changes. Both ignore flags are set so the click that started the capture,
     * and the next analog movement, are not captured.
     */
    private void beginCapture(CaptureTarget nextTarget) {
        captureTarget = nextTarget;
        captureBaseline = ControlChairGamepadManager.snapshot().copy();
        ignoreNextMouseClick = true;
        ignoreNextMouseMove = true;
    }

    /**
     * Leaves the ignore flags false so the next click or move is handled normally. The
     * captureBaseline is left as it is, and beginCapture replaces it.
     */
    private void finishCapture() {
        captureTarget = null;
        ignoreNextMouseClick = false;
        ignoreNextMouseMove = false;
    }

    /**
     * Unbinds whichever slot the capture targets, using the direction or button stored in the
     * target.
     */
    private void clearCaptureTargetBinding() {
        if (captureTarget == null) {
            return;
        }
        switch (captureTarget.slotType) {
            case AXIS_ANALOG -> workingCopy.setDirectionAnalogBinding(captureTarget.axisDirection, ControlChairBindingsProfile.AnalogBinding.unbound());
            case AXIS_DIGITAL -> workingCopy.setDirectionButtonBinding(captureTarget.axisDirection, ControlChairBindingsProfile.DigitalBinding.unbound());
            case BUTTON_PRIMARY -> workingCopy.setButtonPrimaryBinding(captureTarget.button, ControlChairBindingsProfile.DigitalBinding.unbound());
            case BUTTON_SECONDARY -> workingCopy.setButtonSecondaryBinding(captureTarget.button, ControlChairBindingsProfile.DigitalBinding.unbound());
        }
        finishCapture();
        refreshRows();
    }

    /**
     * A digital input never replaces an analog axis slot. In that case the capture simply keeps
     * running.
     */
    private void applyCapturedDigital(ControlChairBindingsProfile.DigitalBinding binding) {
        if (captureTarget == null) {
            return;
        }
        switch (captureTarget.slotType) {
            case AXIS_ANALOG -> {
                return;
            }
            case AXIS_DIGITAL -> workingCopy.setDirectionButtonBinding(captureTarget.axisDirection, binding);
            case BUTTON_PRIMARY -> workingCopy.setButtonPrimaryBinding(captureTarget.button, binding);
            case BUTTON_SECONDARY -> workingCopy.setButtonSecondaryBinding(captureTarget.button, binding);
        }
        finishCapture();
        refreshRows();
    }

    /**
     * Only analog axis slots take analog input. Any other target leaves the capture running.
     */
    private void applyCapturedAnalog(ControlChairBindingsProfile.AnalogBinding binding) {
        if (captureTarget == null || !captureTarget.acceptsAnalog()) {
            return;
        }
        workingCopy.setDirectionAnalogBinding(captureTarget.axisDirection, binding);
        finishCapture();
        refreshRows();
    }

    /**
     * While the gamepad is disconnected, the capture just waits. For digital slots, the
     * lowest-numbered button that is down now but was not down in the baseline wins. A button held
     * through the start of the capture cannot bind until a new capture begins.
     */
    private void pollGamepadCapture() {
        if (captureTarget == null) {
            return;
        }
        ControlChairGamepadManager.Snapshot snapshot = ControlChairGamepadManager.snapshot();
        if (!snapshot.connected()) {
            return;
        }
        if (captureTarget.acceptsDigital()) {
            for (int button = 0; button < snapshot.buttons().length; button++) {
                if (snapshot.buttonDown(button) && !captureBaseline.buttonDown(button)) {
                    applyCapturedDigital(ControlChairBindingsProfile.DigitalBinding.gamepad(button));
                    return;
                }
            }
            return;
        }

        ControlChairBindingsProfile.AnalogBinding gamepadAxisBinding = detectGamepadAxisBinding(snapshot, captureBaseline);
        if (gamepadAxisBinding != null) {
            applyCapturedAnalog(gamepadAxisBinding);
        }
    }

    /**
     * Picks the axis whose normalized value moved furthest from the baseline, provided the change
     * is at least 0.45. Because the check is "less than best, skip", a later axis with an equal
     * change replaces an earlier one. Example: an axis at 0.1 (0 after the deadzone) moving to
     * -0.6 gives delta -0.6 and a negative binding. Triggers always give a positive binding.
     * Returns null when nothing moved enough.
     */
    @Nullable
    private ControlChairBindingsProfile.AnalogBinding detectGamepadAxisBinding(
        ControlChairGamepadManager.Snapshot snapshot,
        ControlChairGamepadManager.Snapshot baseline
    ) {
        double bestDelta = GAMEPAD_AXIS_CAPTURE_THRESHOLD;
        ControlChairBindingsProfile.AnalogBinding bestBinding = null;
        for (int axis = 0; axis < snapshot.axes().length; axis++) {
            double current = normalizedAxisValue(snapshot, axis);
            double previous = normalizedAxisValue(baseline, axis);
            double delta = current - previous;
            double magnitude = Math.abs(delta);
            if (magnitude < bestDelta) {
                continue;
            }
            if (delta >= 0.0 || isTriggerAxis(snapshot, axis)) {
                bestBinding = ControlChairBindingsProfile.AnalogBinding.gamepadAxisPositive(axis);
                bestDelta = magnitude;
            } else {
                bestBinding = ControlChairBindingsProfile.AnalogBinding.gamepadAxisNegative(axis);
                bestDelta = magnitude;
            }
        }
        return bestBinding;
    }

    /**
     * Values under 0.15 in magnitude count as 0, so small stick drift does not register as a
     * change.
     */
    private double normalizedAxisValue(ControlChairGamepadManager.Snapshot snapshot, int axis) {
        double raw = snapshot.axisValue(axis);
        // Triggers report -1..1; remap them to 0..1 before applying the deadzone.
        if (isTriggerAxis(snapshot, axis)) {
            raw = (raw + 1.0) * 0.5;
        }
        if (Math.abs(raw) < 0.15) {
            return 0.0;
        }
        return raw;
    }

    /**
     * Axes 4 and 5 are treated as triggers only when the snapshot reports a mapped gamepad.
     */
    private boolean isTriggerAxis(ControlChairGamepadManager.Snapshot snapshot, int axis) {
        return snapshot.mappedGamepad() && (axis == 4 || axis == 5);
    }

    /**
     * Ceiling division, with at least one page. Example: 8 entries give (8 + 7) / 8 = 1 page, 9
     * give 2, and 0 still give 1.
     */
    private int totalPages() {
        return Math.max(1, (entryCount() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    private int entryCount() {
        return category == Category.AXES
            ? ControlChairBindingsProfile.AxisDirection.VALUES.length
            : ControlChairButton.VALUES.length;
    }

    private Component primaryHeader() {
        return category == Category.AXES
            ? SynaxisUiText.text("control_chair.bindings.header.axis")
            : SynaxisUiText.text("control_chair.bindings.header.button_a");
    }

    private Component secondaryHeader() {
        return category == Category.AXES
            ? SynaxisUiText.text("control_chair.bindings.header.button")
            : SynaxisUiText.text("control_chair.bindings.header.button_b");
    }

    private Component sensitivityHeader() {
        return category == Category.AXES
            ? SynaxisUiText.text("control_chair.bindings.header.gain")
            : Component.empty();
    }

    private Component pageLabel() {
        return SynaxisUiText.text("control_chair.bindings.page", page + 1, totalPages());
    }

    /**
     * Shows a capture prompt while capturing. Otherwise it shows the connected gamepad's name, a
     * generic connected message when the name is null, or a sensitivity hint when no gamepad is
     * connected.
     */
    private Component footerText() {
        if (captureTarget != null) {
            if (captureTarget.acceptsAnalog()) {
                return SynaxisUiText.text("control_chair.bindings.footer.capture_axis");
            }
            return SynaxisUiText.text("control_chair.bindings.footer.capture_button");
        }
        ControlChairGamepadManager.Snapshot snapshot = ControlChairGamepadManager.snapshot();
        if (snapshot.connected()) {
            return snapshot.name() == null
                ? SynaxisUiText.text("control_chair.bindings.footer.gamepad_connected")
                : SynaxisUiText.text("control_chair.bindings.footer.gamepad_named", snapshot.name());
        }
        return SynaxisUiText.text("control_chair.bindings.footer.gain_hint");
    }

    /**
     * Keyboard bindings use the game's own key display name, mouse bindings use the labels in
     * mouseButtonLabel, and gamepad bindings use ControlChairGamepadManager's label for the code.
     */
    private Component digitalBindingLabel(ControlChairBindingsProfile.DigitalBinding binding) {
        if (!binding.isBound()) {
            return SynaxisUiText.text("control_chair.bindings.binding.none");
        }
        return switch (binding.type()) {
            case NONE -> SynaxisUiText.text("control_chair.bindings.binding.none");
            case KEYBOARD_KEY -> InputConstants.Type.KEYSYM.getOrCreate(binding.code()).getDisplayName();
            case MOUSE_BUTTON -> mouseButtonLabel(binding.code());
            case GAMEPAD_BUTTON -> Component.literal(ControlChairGamepadManager.buttonLabel(binding.code()));
        };
    }

    /**
     * Gamepad axis bindings show the axis label followed by " +" or " -" for their direction.
     * Mouse bindings use translated text.
     */
    private Component analogBindingLabel(ControlChairBindingsProfile.AnalogBinding binding) {
        if (!binding.isBound()) {
            return SynaxisUiText.text("control_chair.bindings.binding.none");
        }
        return switch (binding.type()) {
            case NONE -> SynaxisUiText.text("control_chair.bindings.binding.none");
            case GAMEPAD_AXIS_POSITIVE -> Component.literal(ControlChairGamepadManager.axisLabel(binding.code()) + " +");
            case GAMEPAD_AXIS_NEGATIVE -> Component.literal(ControlChairGamepadManager.axisLabel(binding.code()) + " -");
            case MOUSE_YAW_POSITIVE -> SynaxisUiText.text("control_chair.bindings.binding.mouse_yaw_positive");
            case MOUSE_YAW_NEGATIVE -> SynaxisUiText.text("control_chair.bindings.binding.mouse_yaw_negative");
            case MOUSE_PITCH_POSITIVE -> SynaxisUiText.text("control_chair.bindings.binding.mouse_pitch_positive");
            case MOUSE_PITCH_NEGATIVE -> SynaxisUiText.text("control_chair.bindings.binding.mouse_pitch_negative");
        };
    }

    /**
     * Returns plain text with its styling dropped. When the text is too wide, it keeps as much as
     * fits in maxWidth minus the width of "..." and then adds the ellipsis.
     */
    private Component trimText(Component component, int maxWidth) {
        String text = component.getString();
        if (font.width(text) <= maxWidth) {
            return Component.literal(text);
        }
        String trimmed = font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("...")));
        return Component.literal(trimmed + "...");
    }

    /**
     * Maps sensitivity linearly onto the slider's 0..1 range, with 0.1 at 0 and 5.0 at 1. Example:
     * 1.0 gives 0.9 / 4.9 ≈ 0.184.
     */
    private static double sensitivityToSlider(double sensitivity) {
        double clamped = ControlChairBindingsProfile.clampSensitivity(sensitivity);
        return (clamped - 0.1) / 4.9;
    }

    private static double sliderToSensitivity(double sliderValue) {
        return 0.1 + sliderValue * 4.9;
    }

    /**
     * Rounds to one decimal place between two clamps. Example: 1.234 becomes 12.34, rounds to 12
     * and gives 1.2.
     */
    private static double snapSensitivity(double sensitivity) {
        double snapped = Math.round(ControlChairBindingsProfile.clampSensitivity(sensitivity) * 10.0) / 10.0;
        return ControlChairBindingsProfile.clampSensitivity(snapped);
    }

    private Component styled(Component component, int color) {
        return component.copy().withStyle(style -> style.withColor(color));
    }

    /**
     * GLFW numbering: 0 is left, 1 is right and 2 is middle. Other buttons show their number.
     */
    private Component mouseButtonLabel(int button) {
        return switch (button) {
            case 0 -> SynaxisUiText.text("control_chair.bindings.binding.mouse_left");
            case 1 -> SynaxisUiText.text("control_chair.bindings.binding.mouse_right");
            case 2 -> SynaxisUiText.text("control_chair.bindings.binding.mouse_middle");
            default -> SynaxisUiText.text("control_chair.bindings.binding.mouse_number", button);
        };
    }

    private Component axisRowLabel(ControlChairBindingsProfile.AxisDirection direction) {
        return switch (direction) {
            case YAW_POS -> SynaxisUiText.text("control_chair.bindings.axis.yaw_positive");
            case YAW_NEG -> SynaxisUiText.text("control_chair.bindings.axis.yaw_negative");
            case PITCH_POS -> SynaxisUiText.text("control_chair.bindings.axis.pitch_positive");
            case PITCH_NEG -> SynaxisUiText.text("control_chair.bindings.axis.pitch_negative");
            case ROLL_POS -> SynaxisUiText.text("control_chair.bindings.axis.roll_positive");
            case ROLL_NEG -> SynaxisUiText.text("control_chair.bindings.axis.roll_negative");
            case THRUST_POS -> SynaxisUiText.text("control_chair.bindings.axis.thrust_positive");
            case THRUST_NEG -> SynaxisUiText.text("control_chair.bindings.axis.thrust_negative");
        };
    }

    /**
     * Rows are numbered by the button's ordinal, so the first button shows 0.
     */
    private Component buttonRowLabel(ControlChairButton button) {
        return SynaxisUiText.text("control_chair.bindings.button.number", button.ordinal());
    }

    /**
     * Draws a 1 px border, then a gradient body, a 30 px title bar, a 5 px accent strip at the
     * bottom, and a darker section behind the header and rows. The section extends 6 px beyond the
     * content column on each side.
     */
    private void renderPanelBackground(GuiGraphics graphics) {
        int left = guiLeft;
        int top = guiTop;
        int right = guiLeft + windowWidth;
        int bottom = guiTop + windowHeight;

        graphics.fill(left, top, right, bottom, BORDER_COLOR);
        graphics.fillGradient(left + 1, top + 1, right - 1, bottom - 1, PANEL_TOP_COLOR, PANEL_BOTTOM_COLOR);
        graphics.fillGradient(left + 1, top + 1, right - 1, top + 30, TITLE_BAR_TOP, TITLE_BAR_BOTTOM);
        graphics.fill(left + 1, bottom - 6, right - 1, bottom - 1, ACCENT_COLOR);

        int contentLeft = contentLeft() - 6;
        int contentRight = contentLeft() + contentWidth() + 6;
        graphics.fill(contentLeft, guiTop + HEADER_Y - 6, contentRight, guiTop + FOOTER_Y - 10, SECTION_COLOR);

        graphics.hLine(left + 1, right - 2, top + 30, DIVIDER_COLOR);
        graphics.hLine(contentLeft, contentRight, guiTop + HEADER_Y - 8, DIVIDER_COLOR);
        graphics.hLine(contentLeft, contentRight, guiTop + FOOTER_Y - 8, DIVIDER_COLOR);
    }

    /**
     * Hidden rows are skipped, so cleared rows draw no binding text.
     */
    private void renderBindingButtonText(GuiGraphics graphics) {
        for (RowContext context : rows) {
            if (!context.visible) {
                continue;
            }
            renderButtonText(graphics, context.primaryButton, context.primaryLabel);
            renderButtonText(graphics, context.secondaryButton, context.secondaryLabel);
        }
    }

    /**
     * Text is centred when it fits within the button minus 6 px padding on each side. Example: a
     * 102 px button leaves 90 px. Longer text starts at the left edge and scrolls only while the
     * button is hovered or focused. The scissor clips it to the padded area.
     */
    private void renderButtonText(GuiGraphics graphics, Button button, Component text) {
        if (!button.visible) {
            return;
        }
        String label = text.getString();
        if (label.isEmpty()) {
            return;
        }

        int left = button.getX() + BINDING_TEXT_PADDING;
        int right = button.getX() + button.getWidth() - BINDING_TEXT_PADDING;
        int availableWidth = right - left;
        if (availableWidth <= 0) {
            return;
        }

        int textWidth = font.width(label);
        int y = button.getY() + (button.getHeight() - font.lineHeight) / 2;
        int drawX;
        if (textWidth <= availableWidth) {
            drawX = left + (availableWidth - textWidth) / 2;
        } else {
            int overflow = textWidth - availableWidth;
            int offset = button.isHoveredOrFocused() ? marqueeOffset(overflow) : 0;
            drawX = left - offset;
        }

        int color = button.active ? 0xFFFFFF : 0xA0A0A0;
        graphics.enableScissor(left, button.getY() + 2, right, button.getY() + button.getHeight() - 2);
        graphics.drawString(font, label, drawX, y, color, false);
        graphics.disableScissor();
    }

    /**
     * One cycle is: hold at the start, scroll forward, hold at the end, scroll back. Example:
     * overflow 21 px gives 500 ms of travel and an 1840 ms cycle. At phase 670, 250 ms of travel
     * has passed, so the offset is round(21 * 0.5) = 11.
     */
    private int marqueeOffset(int overflow) {
        if (overflow <= 0) {
            return 0;
        }
        double travelDuration = overflow * 1000.0 / MARQUEE_PIXELS_PER_SECOND;
        double cycle = MARQUEE_HOLD_MS + travelDuration + MARQUEE_HOLD_MS + travelDuration;
        double phase = Util.getMillis() % cycle;
        if (phase < MARQUEE_HOLD_MS) {
            return 0;
        }
        phase -= MARQUEE_HOLD_MS;
        if (phase < travelDuration) {
            return (int) Math.round(overflow * (phase / travelDuration));
        }
        phase -= travelDuration;
        if (phase < MARQUEE_HOLD_MS) {
            return overflow;
        }
        phase -= MARQUEE_HOLD_MS;
        return overflow - (int) Math.round(overflow * (phase / travelDuration));
    }

    private enum Category {
        AXES,
        BUTTONS
    }

    /**
     * Which of a row's four buttons was pressed. runRowAction maps each one to the matching
     * RowContext action.
     */
    private enum Slot {
        PRIMARY,
        CLEAR_PRIMARY,
        SECONDARY,
        CLEAR_SECONDARY
    }

    private enum CaptureSlotType {
        AXIS_ANALOG,
        AXIS_DIGITAL,
        BUTTON_PRIMARY,
        BUTTON_SECONDARY
    }

    /**
     * What a running capture will write to. The factory methods set axisDirection for axis slots
     * and button for button slots, and leave the other one null.
     */
    private record CaptureTarget(
        CaptureSlotType slotType,
        @Nullable ControlChairBindingsProfile.AxisDirection axisDirection,
        @Nullable ControlChairButton button
    ) {
        private static CaptureTarget axisAnalog(ControlChairBindingsProfile.AxisDirection direction) {
            return new CaptureTarget(CaptureSlotType.AXIS_ANALOG, direction, null);
        }

        private static CaptureTarget axisDigital(ControlChairBindingsProfile.AxisDirection direction) {
            return new CaptureTarget(CaptureSlotType.AXIS_DIGITAL, direction, null);
        }

        private static CaptureTarget buttonPrimary(ControlChairButton button) {
            return new CaptureTarget(CaptureSlotType.BUTTON_PRIMARY, null, button);
        }

        private static CaptureTarget buttonSecondary(ControlChairButton button) {
            return new CaptureTarget(CaptureSlotType.BUTTON_SECONDARY, null, button);
        }

        private boolean acceptsDigital() {
            return slotType != CaptureSlotType.AXIS_ANALOG;
        }

        private boolean acceptsAnalog() {
            return slotType == CaptureSlotType.AXIS_ANALOG;
        }
    }

    /**
     * Inner class so that applyValue can write straight into the screen's workingCopy for the
     * bound axis. Values are snapped to steps of 0.1.
     */
    private final class SensitivitySlider extends AbstractSliderButton {
        @Nullable private ControlChairAxis axis = null;
        /**
         * True while the value is being set from the profile. applyValue writes to the profile
         * only when this is false.
         */
        private boolean suppressWrite = false;

        private SensitivitySlider() {
            super(0, 0, SENSITIVITY_WIDTH, BUTTON_HEIGHT, Component.empty(), sensitivityToSlider(1.0));
            updateMessage();
        }

        private void bind(ControlChairAxis axis, double sensitivity) {
            this.axis = axis;
            setSensitivityInternal(sensitivity);
        }

        private void clearBinding() {
            axis = null;
        }

        /**
         * Sets the raw 0..1 value directly from a snapped sensitivity and refreshes the text,
         * without writing to the profile.
         */
        private void setSensitivityInternal(double sensitivity) {
            suppressWrite = true;
            value = sensitivityToSlider(snapSensitivity(sensitivity));
            updateMessage();
            suppressWrite = false;
        }

        private double currentSensitivity() {
            return snapSensitivity(sliderToSensitivity(value));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "%.1f", currentSensitivity())));
        }

        /**
         * Draws the value text at the top and a thin track near the bottom. The track fills up to
         * the value and has a handle. Example: with a width of 45, the track spans 43 px and the
         * handle can move 37 px.
         */
        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            int left = getX();
            int top = getY();
            int width = getWidth();
            int height = getHeight();
            int textColor = active ? SLIDER_TEXT_COLOR : SLIDER_TEXT_DISABLED_COLOR;
            int trackLeft = left + 1;
            int trackRight = left + width - 1;
            int trackY = top + height - SLIDER_TRACK_HEIGHT - 1;
            int handleTravel = Math.max(0, (trackRight - trackLeft) - SLIDER_HANDLE_WIDTH);
            int handleX = trackLeft + (int) Math.round(handleTravel * value);
            int handleY = trackY - ((SLIDER_HANDLE_HEIGHT - SLIDER_TRACK_HEIGHT) / 2);
            int fillRight = trackLeft + (int) Math.round((trackRight - trackLeft) * value);

            graphics.drawCenteredString(font, getMessage(), left + width / 2, top, textColor);

            graphics.fill(trackLeft, trackY, trackRight, trackY + SLIDER_TRACK_HEIGHT, SLIDER_TRACK_COLOR);
            if (fillRight > trackLeft) {
                graphics.fill(trackLeft, trackY, fillRight, trackY + SLIDER_TRACK_HEIGHT, isHoveredOrFocused() ? SLIDER_TRACK_FILL_HOVER_COLOR : SLIDER_TRACK_FILL_COLOR);
            }
            graphics.fill(handleX, handleY, handleX + SLIDER_HANDLE_WIDTH, handleY + SLIDER_HANDLE_HEIGHT, active ? SLIDER_HANDLE_COLOR : SLIDER_HANDLE_DISABLED_COLOR);
        }

        /**
         * Called after the user moves the slider. It snaps the value and stores the snapped
         * position back so the handle jumps to it. Example: 0.5 gives 2.55, which snaps to 2.6 and
         * is stored as 2.5 / 4.9 ≈ 0.510. The value is written only for a bound axis.
         */
        @Override
        protected void applyValue() {
            double snapped = currentSensitivity();
            value = sensitivityToSlider(snapped);
            updateMessage();
            if (!suppressWrite && axis != null) {
                workingCopy.setAxisSensitivity(axis, snapped);
            }
        }
    }

    /**
     * Per-row data, such as text, actions and sensitivity, kept next to the widgets that show it.
     * refreshRows fills the data and applyRowContext applies it.
     */
    private static class RowContext {
        private boolean visible = false;
        private boolean showSensitivity = false;
        @Nullable private ControlChairAxis sensitivityAxis = null;
        private double sensitivity = 1.0;

        private Component label = Component.empty();
        private Component primaryLabel = Component.empty();
        private Component secondaryLabel = Component.empty();
        private Runnable primaryAction = () -> {};
        private Runnable clearPrimaryAction = () -> {};
        private Runnable secondaryAction = () -> {};
        private Runnable clearSecondaryAction = () -> {};

        private GridLayout layout;
        private FormattedLabel labelWidget;
        private Button primaryButton;
        private Button clearPrimaryButton;
        private Button secondaryButton;
        private Button clearSecondaryButton;
        private SensitivitySlider sensitivitySlider;

        /**
         * Resets only the data, leaving the widgets in place. Its actions become no-ops, and
         * applyRowContext will then hide the row.
         */
        private void clear() {
            visible = false;
            showSensitivity = false;
            sensitivityAxis = null;
            sensitivity = 1.0;
            label = Component.empty();
            primaryLabel = Component.empty();
            secondaryLabel = Component.empty();
            primaryAction = () -> {};
            clearPrimaryAction = () -> {};
            secondaryAction = () -> {};
            clearSecondaryAction = () -> {};
        }
    }
}
