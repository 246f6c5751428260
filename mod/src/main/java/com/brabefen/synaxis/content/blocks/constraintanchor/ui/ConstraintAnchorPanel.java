/*
 * Builds the control panel for a constraint anchor. Two text fields send the body alias and local
 * id to the block entity as commands on every edit. Labels mirror the address, registration status
 * and related-constraints message through state subscriptions. A scrolling list shows one row per
 * related constraint, each with a remove button, and a button clears the owned constraints. The
 * list is rebuilt from CONSTRAINT_ROWS only when its content differs from the last snapshot. That
 * check runs at construction, on every screen and server tick, and whenever the rows state
 * changes.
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

/**
 * All sizes are in layout units, and every single-line widget uses ROW_HEIGHT so rows line up.
 */
final class ConstraintAnchorPanel extends UIElement {
    private static final float PANEL_WIDTH = 220;
    private static final float ROW_HEIGHT = 12;
    private static final float GAP = 2;
    private static final float LABEL_WIDTH = 44;
    private static final float REMOVE_WIDTH = 12;
    private static final float KIND_WIDTH = 38;
    private static final float ROLE_WIDTH = 42;
    private static final float STATUS_WIDTH = 38;
    private static final float LIST_HEIGHT = 92;

    private final ConstraintAnchorBlockEntity blockEntity;
    private final Player player;
    /**
     * Width 174 fills a row after the label and one gap: 220 - 44 - 2 = 174.
     */
    private final TextField bodyAliasField = textField("constraint_anchor_body_alias", 174);
    private final TextField localIdField = textField("constraint_anchor_local_id", 174);
    private final Label addressLabel = valueLabel(Horizontal.LEFT);
    private final Label statusLabel = valueLabel(Horizontal.LEFT);
    private final Label messageLabel = valueLabel(Horizontal.LEFT);
    private final ScrollerView constraintList = new ScrollerView();
    private final Button clearOwnedButton = textButton(text("action.clear_owned"));

    /**
     * Snapshot of the rows last used to build the list; refreshRows compares against it to skip
     * redundant rebuilds.
     */
    private List<BesiegeAnchorConstraintRow> lastRows = List.of();
    /**
     * Forces the first refresh to build the list even when the rows equal the empty starting
     * snapshot.
     */
    private boolean firstRefresh = true;

    ConstraintAnchorPanel(ConstraintAnchorBlockEntity blockEntity, Player player, UiSubscriptionBag subscriptions) {
        this.blockEntity = blockEntity;
        this.player = player;
        setId("constraint_anchor_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        });

        Label title = bareLabel(Horizontal.LEFT);
        title.setText(text("title"));
        title.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });

        // The scroller is configured before any rows are added, since refreshRows at the end of
        // the constructor fills its view container.
        configureConstraintList();
        configureBindings(subscriptions);

        UIElement bodyRow = row("constraint_anchor_body_row");
        bodyRow.addChildren(fieldLabel(text("field.body_id"), LABEL_WIDTH), bodyAliasField);

        UIElement localRow = row("constraint_anchor_local_row");
        localRow.addChildren(fieldLabel(text("field.local_id"), LABEL_WIDTH), localIdField);

        addressLabel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        statusLabel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        messageLabel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        clearOwnedButton.layout(layout -> {
            layout.width(74);
            layout.height(ROW_HEIGHT);
        });
        clearOwnedButton.setOnClick(event -> LdLibCommandBridge.invokeUnit(
                blockEntity,
                player,
                ConstraintAnchorBlockEntity.CLEAR_OWNED_CONSTRAINTS
        ));

        // Children are laid out top to bottom in this order by the column flex layout, with the
        // constraint list last.
        addChildren(title, bodyRow, localRow, addressLabel, statusLabel, messageLabel, clearOwnedButton, constraintList);
        // Initial build, so the list shows content or the empty placeholder before any tick
        // arrives.
        refreshRows();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        refreshRows();
    }

    @Override
    public void serverTick() {
        super.serverTick();
        refreshRows();
    }

    private void configureBindings(UiSubscriptionBag subscriptions) {
        // Each subscription pushes state values into a widget. The fields show the raw value,
        // while the address and status labels wrap it in a translated line.
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.BODY_ALIAS,
                value -> bodyAliasField.setText(value, false));
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.LOCAL_ID,
                value -> localIdField.setText(value, false));
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.ADDRESS,
                value -> addressLabel.setText(text("status.address", value)));
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.REGISTRATION_STATUS,
                value -> statusLabel.setText(text("status.registration", value)));
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.RELATED_CONSTRAINTS,
                value -> messageLabel.setText(Component.literal(value)));
        LdLibStateBindings.observe(subscriptions, blockEntity, ConstraintAnchorBlockEntity.CONSTRAINT_ROWS,
                rows -> refreshRows());

        // Every edit sends the field's whole current text as a command, not just the changed
        // characters.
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

    private void configureConstraintList() {
        constraintList.layout(layout -> {
            layout.widthPercent(100);
            layout.height(LIST_HEIGHT);
        });
        constraintList.style(style -> style.backgroundTexture(ConstraintAnchorUiStyle.panelBackground()));
        constraintList.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        }));
        constraintList.horizontalScroller(scroller -> scroller.setDisplay(false));
        constraintList.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4);
            layout.heightPercent(100);
        }));
    }

    private void refreshRows() {
        // A null state value is treated as no rows, so the empty placeholder appears instead of a
        // failure.
        List<BesiegeAnchorConstraintRow> rows = safeRows(blockEntity.getState(ConstraintAnchorBlockEntity.CONSTRAINT_ROWS));
        // Without the firstRefresh check, an initially empty state would equal the empty starting
        // snapshot and the list would stay blank.
        if (!firstRefresh && Objects.equals(lastRows, rows)) {
            return;
        }

        firstRefresh = false;
        // Keeps a copy, so later comparisons use the content as it was when the list was built.
        lastRows = List.copyOf(rows);
        rebuildRows(rows);
    }

    private void rebuildRows(List<BesiegeAnchorConstraintRow> rows) {
        // The list is rebuilt in full each time; existing rows are discarded rather than patched.
        constraintList.clearAllScrollViewChildren();
        if (rows.isEmpty()) {
            Label empty = valueLabel(Horizontal.LEFT);
            empty.setText(text("constraints.empty"));
            empty.layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
            });
            constraintList.addScrollViewChild(empty);
            return;
        }

        rows.forEach(row -> constraintList.addScrollViewChild(constraintRow(row)));
    }

    private UIElement constraintRow(BesiegeAnchorConstraintRow entry) {
        // The element id comes from the constraint id's hash in hex; for example, a hash of 255
        // gives the suffix "ff".
        UIElement row = row("constraint_anchor_constraint_" + Integer.toHexString(entry.id().hashCode()));
        Button remove = textButton(Component.literal("x"));
        remove.layout(layout -> {
            layout.width(REMOVE_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        // The click sends the constraint id captured when this row was built, not a value looked
        // up at click time.
        remove.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                ConstraintAnchorBlockEntity.REMOVE_RELATED_CONSTRAINT,
                entry.id()
        ));

        Label name = valueLabel(Horizontal.LEFT);
        name.setText(text("constraints.row.name", entry.displayName(), entry.otherAnchor()));
        name.layout(layout -> {
            // Row widths: 12 + 70 + 38 + 42 + 38 = 200, plus four gaps of 2 gives 208, plus right
            // padding 5 gives 213, which fits within the 220-wide panel.
            layout.width(70);
            layout.height(ROW_HEIGHT);
        });

        Label kind = valueLabel(Horizontal.CENTER);
        kind.setText(Component.literal(entry.kind()));
        kind.layout(layout -> {
            layout.width(KIND_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        Label role = valueLabel(Horizontal.CENTER);
        role.setText(Component.literal(entry.role()));
        role.layout(layout -> {
            layout.width(ROLE_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        Label status = valueLabel(Horizontal.CENTER);
        status.setText(Component.literal(entry.status()));
        status.layout(layout -> {
            layout.width(STATUS_WIDTH);
            layout.height(ROW_HEIGHT);
        });

        row.addChildren(remove, name, kind, role, status);
        return row;
    }

    /**
     * Shared horizontal row: full width, children centred vertically, with right padding that
     * keeps content clear of the 4-wide vertical scroller.
     */
    private static UIElement row(String id) {
        return new UIElement().setId(id).layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.paddingRight(5);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP);
        });
    }

    /**
     * Fields take the dark field background and an 8-size unshadowed font, with an empty
     * placeholder so nothing shows when the value is blank.
     */
    private static TextField textField(String id, float width) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(ConstraintAnchorUiStyle.fieldBackground()));
        textField.textFieldStyle(style -> style
                .textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
                .cursorColor(ConstraintAnchorUiStyle.TEXT_COLOR)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .placeholder(Component.literal(""))
                .textShadow(false)
                .fontSize(8));
        textField.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2);
            layout.paddingVertical(1);
        });
        return textField;
    }

    /**
     * Each press state gets its own colour-tinted texture from ConstraintAnchorUiStyle, with the
     * label centred on both axes.
     */
    private static Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
                .baseTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_COLOR))
                .hoverTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_HOVER_COLOR))
                .pressedTexture(ConstraintAnchorUiStyle.buttonTexture(ConstraintAnchorUiStyle.BUTTON_PRESSED_COLOR)));
        button.textStyle(style -> style
                .textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    private static Label fieldLabel(Component text, float width) {
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Value labels draw the field background; bare labels, used for the title and field names,
     * have none.
     */
    private static Label valueLabel(Horizontal align) {
        return textLabel(align, false);
    }

    private static Label bareLabel(Horizontal align) {
        return textLabel(align, true);
    }

    /**
     * Fixed-size labels clip their text, and HOVER_ROLL scrolls text that does not fit while the
     * pointer is over the label.
     */
    private static Label textLabel(Horizontal align, boolean bareBackground) {
        Label label = new Label();
        label.setText(Component.empty());
        label.style(style -> style
                .backgroundTexture(bareBackground ? IGuiTexture.EMPTY : ConstraintAnchorUiStyle.fieldBackground())
                .overflowVisible(false));
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1)
                .textColor(ConstraintAnchorUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    private static List<BesiegeAnchorConstraintRow> safeRows(List<BesiegeAnchorConstraintRow> rows) {
        return rows == null ? List.of() : rows;
    }

    /**
     * All keys share the constraint anchor prefix, so text("title") becomes
     * "gui.synaxis.constraint_anchor.title", and any args fill the translation's placeholders.
     */
    private static net.minecraft.network.chat.Component text(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable("gui.synaxis.constraint_anchor." + key, args);
    }
}
