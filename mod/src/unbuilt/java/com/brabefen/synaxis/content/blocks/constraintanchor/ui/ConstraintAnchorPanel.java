/*
 * Shows and edits a constraint anchor's body alias and local ID, and lists the constraints related
 * to it. Values flow from the block entity into fields and labels through LdLibStateBindings
 * observers. User actions flow back as LdLibCommandBridge commands: set alias, set local ID,
 * remove one constraint, and clear owned constraints. The constraint list is rebuilt from the
 * CONSTRAINT_ROWS state when an observer fires and on every screen and server tick. A snapshot
 * comparison skips the rebuild whenever the rows are unchanged.
 */
package com.brabefen.synaxis.content.blocks.constraintanchor.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRow;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

final class ConstraintAnchorPanel extends UIElement{
    private static final float PANEL_WIDTH = 220f;
    private static final float ROW_HEIGHT = 12f;
    private static final float GAP = 2f;
    private static final float LABEL_WIDTH = 44f;
    private static final float REMOVE_WIDTH = 12f;
    private static final float KIND_WIDTH = 38f;
    private static final float ROLE_WIDTH = 42f;
    private static final float STATUS_WIDTH = 38f;
    private static final float LIST_HEIGHT = 92f;

    private final ConstraintAnchorBlockEntity blockEntity;
    private final Player player;
    /**
     * 220 − 2 − 44 = 174, so the 44-wide label, one gap and this field exactly fill a 220-wide
     * row.
     */
    private final TextField bodyAliasField = textField("constraint_anchor_body_alias", PANEL_WIDTH - GAP - LABEL_WIDTH);
    private final TextField localIdField = textField("constraint_anchor_local_id", PANEL_WIDTH - GAP - LABEL_WIDTH);
    private final Label addressLabel = valueLabel(Horizontal.LEFT);
    private final Label statusLabel = valueLabel(Horizontal.LEFT);
    private final Label messageLabel = valueLabel(Horizontal.LEFT);
    private final ScrollerView constraintList = new ScrollerView();
    private final Button clearOwnedButton = textButton(Component.literal("Clear Owned"));

    /**
     * Snapshot of the last rows rendered; refreshRows compares the current state against it with
     * List equality.
     */
    private List<BesiegeAnchorConstraintRow> lastRows = List.of();
    /**
     * Forces the first refresh to rebuild even when the state equals the initial empty snapshot,
     * so the "No related constraints" placeholder still appears.
     */
    private boolean firstRefresh = true;

    ConstraintAnchorPanel(
        ConstraintAnchorBlockEntity blockEntity,
        Player player,
        UiSubscriptionBag subscriptions
    ) {
        this.blockEntity = blockEntity;
        this.player = player;
        setId("constraint_anchor_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        });

        var title = bareLabel(Horizontal.LEFT);
        title.setText(Component.literal("Constraint Anchor"));
        title.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        // The list is laid out before the bindings are registered because the CONSTRAINT_ROWS
        // observer rebuilds its contents.
        configureConstraintList();
        configureBindings(subscriptions);

        var bodyRow = row("constraint_anchor_body_row");
        bodyRow.addChildren(fieldLabel(Component.literal("Body ID"), LABEL_WIDTH), bodyAliasField);

        var localRow = row("constraint_anchor_local_row");
        localRow.addChildren(fieldLabel(Component.literal("Local ID"), LABEL_WIDTH), localIdField);

        addressLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        statusLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        messageLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });

        clearOwnedButton.layout(layout -> {
            layout.width(74f);
            layout.height(ROW_HEIGHT);
        });
        // Sends the clear command with no argument; the list changes only once the new
        // CONSTRAINT_ROWS state comes back.
        clearOwnedButton.setOnClick(event -> LdLibCommandBridge.invokeUnit(
            blockEntity,
            player,
            ConstraintAnchorBlockEntity.CLEAR_OWNED_CONSTRAINTS
        ));

        addChildren(
            title,
            bodyRow,
            localRow,
            addressLabel,
            statusLabel,
            messageLabel,
            clearOwnedButton,
            constraintList
        );
        // Fills the list when the panel opens; firstRefresh ensures at least one rebuild.
        refreshRows();
    }

    /**
     * Polls the rows every client tick as well as through the observer. This stays cheap because
     * refreshRows returns early when nothing changed.
     */
    @Override
    public void screenTick() {
        super.screenTick();
        refreshRows();
    }

    /**
     * Same polling on the server side.
     */
    @Override
    public void serverTick() {
        super.serverTick();
        refreshRows();
    }

    private void configureBindings(UiSubscriptionBag subscriptions) {
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.BODY_ALIAS,
            value -> bodyAliasField.setText(value, false)
        );
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.LOCAL_ID,
            value -> localIdField.setText(value, false)
        );
        // The label prefixes are padded so that values line up: "Address" (7) plus 2 spaces and
        // "Status" (6) plus 3 spaces both put the value at column 9.
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.ADDRESS,
            value -> addressLabel.setText(Component.literal("Address  " + value))
        );
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.REGISTRATION_STATUS,
            value -> statusLabel.setText(Component.literal("Status   " + value))
        );
        // The related-constraints text is shown as-is, with no prefix.
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.RELATED_CONSTRAINTS,
            value -> messageLabel.setText(Component.literal(value))
        );
        // The observed value is ignored because refreshRows reads the state itself and applies the
        // snapshot check.
        LdLibStateBindings.observe(
            subscriptions,
            blockEntity,
            ConstraintAnchorBlockEntity.CONSTRAINT_ROWS,
            ignored -> refreshRows()
        );

        // The responder forwards the field's current text to the block entity as the
        // SET_BODY_ALIAS argument.
        bodyAliasField.setTextResponder(value -> LdLibCommandBridge.invoke(
            blockEntity,
            player,
            ConstraintAnchorBlockEntity.SET_BODY_ALIAS,
            value
        ));
        localIdField.setTextResponder(value -> LdLibCommandBridge.invoke(
            blockEntity,
            player,
            ConstraintAnchorBlockEntity.SET_LOCAL_ID,
            value
        ));
    }

    /**
     * The list has a fixed height of 92 while its inner container grows with the rows. Content
     * taller than 92 scrolls vertically through a 4-wide scroller, and horizontal scrolling is
     * hidden.
     */
    private void configureConstraintList() {
        constraintList.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(LIST_HEIGHT);
        });
        constraintList.style(style -> style.backgroundTexture(ConstraintAnchorUiStyle.panelBackground()));
        constraintList.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100f);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        }));
        constraintList.horizontalScroller(scroller -> scroller.setDisplay(false));
        constraintList.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4f);
            layout.heightPercent(100f);
        }));
    }

    /**
     * A null state counts as an empty list. The snapshot is an unmodifiable copy, so later changes
     * to the state's list cannot make the comparison falsely match. The rows must not contain null
     * elements, because List.copyOf rejects them.
     */
    private void refreshRows() {
        var rows = safeRows(blockEntity.getState(ConstraintAnchorBlockEntity.CONSTRAINT_ROWS));
        if (!firstRefresh && Objects.equals(lastRows, rows)) {
            return;
        }

        firstRefresh = false;
        lastRows = List.copyOf(rows);
        rebuildRows(rows);
    }

    /**
     * All children are cleared before rebuilding, so the rows never pile up across refreshes. An
     * empty list gets a single placeholder label instead.
     */
    private void rebuildRows(List<BesiegeAnchorConstraintRow> rows) {
        constraintList.clearAllScrollViewChildren();
        if (rows.isEmpty()) {
            var empty = valueLabel(Horizontal.LEFT);
            empty.setText(Component.literal("No related constraints"));
            empty.layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
            });
            constraintList.addScrollViewChild(empty);
            return;
        }

        rows.forEach(row -> constraintList.addScrollViewChild(constraintRow(row)));
    }

    private UIElement constraintRow(BesiegeAnchorConstraintRow entry) {
        // The element ID suffix is the hex form of the entry ID's hash. For example, hash 255
        // gives "ff", and a negative hash gives eight hex digits.
        var row = row("constraint_anchor_constraint_" + Integer.toHexString(entry.id().hashCode()));

        var remove = textButton(Component.literal("x"));
        remove.layout(layout -> {
            layout.width(REMOVE_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        // The entry ID is captured when the row is built, so the button removes the constraint
        // this row was built for.
        remove.setOnClick(event -> LdLibCommandBridge.invoke(
            blockEntity,
            player,
            ConstraintAnchorBlockEntity.REMOVE_RELATED_CONSTRAINT,
            entry.id()
        ));

        var name = valueLabel(Horizontal.LEFT);
        // Width 70 makes one row 12 + 70 + 38 + 42 + 38 = 200, plus four gaps of 2 = 208, which
        // fits the 220 row less its 5 right padding.
        name.setText(Component.literal(entry.displayName() + " -> " + entry.otherAnchor()));
        name.layout(layout -> {
            layout.width(70f);
            layout.height(ROW_HEIGHT);
        });

        var kind = valueLabel(Horizontal.CENTER);
        kind.setText(Component.literal(entry.kind()));
        kind.layout(layout -> {
            layout.width(KIND_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        var role = valueLabel(Horizontal.CENTER);
        role.setText(Component.literal(entry.role()));
        role.layout(layout -> {
            layout.width(ROLE_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        var status = valueLabel(Horizontal.CENTER);
        status.setText(Component.literal(entry.status()));
        status.layout(layout -> {
            layout.width(STATUS_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        row.addChildren(remove, name, kind, role, status);
        return row;
    }

    /**
     * Shared horizontal row: full width, 12 high, children vertically centered with a gap of 2.
     */
    private static UIElement row(String id) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
                layout.paddingRight(5f);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(GAP);
            });
    }

    /**
     * Creates a one-line, 12-high input with the field background, white 8-size text, an empty
     * placeholder and the shared focus overlay.
     */
    private static TextField textField(String id, float width) {
        var textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(ConstraintAnchorUiStyle.fieldBackground()));
        textField.textFieldStyle(style -> style.textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
            .cursorColor(ConstraintAnchorUiStyle.TEXT_COLOR)
            .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
            .placeholder(Component.literal(""))
            .textShadow(false)
            .fontSize(8f));
        textField.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2f);
            layout.paddingVertical(1f);
        });
        return textField;
    }

    /**
     * Each button gets its own base, hover and pressed textures from the style palette, with its
     * text centered both ways.
     */
    private static Button textButton(Component text) {
        var button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
            .baseTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_COLOR))
            .hoverTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_HOVER_COLOR))
            .pressedTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_PRESSED_COLOR)));
        button.textStyle(style -> style
            .textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER));
        return button;
    }

    private static Label fieldLabel(Component text, float width) {
        var label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Value labels sit on the field background; bare labels (below) draw no background.
     */
    private static Label valueLabel(Horizontal align) {
        return textLabel(align, false);
    }

    private static Label bareLabel(Horizontal align) {
        return textLabel(align, true);
    }

    /**
     * Adaptive sizing is off, so the label keeps the size its layout gives it. Overflow is hidden,
     * and long text falls to the HOVER_ROLL wrap mode rather than widening the row.
     */
    private static Label textLabel(Horizontal align, boolean bareBackground) {
        var label = new Label();
        label.setText(Component.empty());
        label.style(style -> style
            .backgroundTexture(bareBackground ? IGuiTexture.EMPTY : ConstraintAnchorUiStyle.fieldBackground())
            .overflowVisible(false));
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1f)
            .textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Maps a null state to an empty list; a non-null list is returned as it is.
     */
    private static List<BesiegeAnchorConstraintRow> safeRows(List<BesiegeAnchorConstraintRow> rows) {
        return rows == null ? List.of() : rows;
    }
}
