/*
 * Shows a plant proxy endpoint's device name and a scrollable list of its target's ports, each
 * with a toggle that sets whether that port is enabled. The name field and the toggles read block
 * entity state and write back only through commands sent via the command bridge; the UI never
 * edits the state lists itself. refreshRows rereads the target schema and both enabled-port lists
 * and compares them with cached copies. It rebuilds every row only when something changed, and it
 * runs from the constructor, from state observers and on every screen and server tick.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.PlantProxyKinds;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyConfig;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

final class PlantProxyExposePanel extends UIElement {
    private static final float PANEL_WIDTH = 220.0f;
    private static final float ROW_HEIGHT = 14.0f;
    private static final float GAP = 4.0f;
    private static final float LABEL_WIDTH = 34.0f;
    private static final float DIR_WIDTH = 20.0f;
    private static final float TYPE_WIDTH = 42.0f;
    private static final float TOGGLE_WIDTH = 14.0f;
    private static final float LIST_HEIGHT = 146.0f;

    private final CimulinkEndpointBlockEntity blockEntity;
    private final Player player;
    private final UiSubscriptionBag subscriptions;
    private final TextField nameField = textField("plant_proxy_name", 184.0f);
    private final ScrollerView portList = new ScrollerView();
    /**
     * These fields cache the values from the last rebuild, and refreshRows compares fresh state
     * against them.
     */
    private ComponentSchema lastSchema = PlantProxyConfig.EMPTY_SCHEMA;
    private List<String> lastEnabledInputs = List.of();
    private List<String> lastEnabledOutputs = List.of();
    /**
     * This flag forces the first refreshRows to rebuild even when the state equals the empty
     * defaults above, so the list is filled once at construction.
     */
    private boolean firstRefresh = true;

    PlantProxyExposePanel(CimulinkEndpointBlockEntity blockEntity, Player player, UiSubscriptionBag subscriptions) {
        this.blockEntity = blockEntity;
        this.player = player;
        this.subscriptions = subscriptions;
        setId("plant_proxy_expose_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        });

        UIElement nameRow = row("plant_proxy_name_row");
        nameRow.addChildren(
                fieldLabel(SynaxisUiText.text("common.field.name"), LABEL_WIDTH),
                nameField
        );

        Label title = bareLabel(Horizontal.LEFT);
        title.setText(Component.literal("Ports"));
        title.layout(layout -> { layout.widthPercent(100.0f); layout.height(ROW_HEIGHT); });
        configurePortList();
        configureBindings();

        addChildren(nameRow, title, portList);
        refreshRows();
    }

    /**
     * The rows are kept current by polling on ticks as well as by observing state. When nothing
     * changed, refreshRows returns after reading and comparing state, without touching the list.
     */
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

    private void configureBindings() {
        // The name field mirrors the device name state, and each edit the responder sees is sent
        // as a set-device-name command for this player.
        LdLibStateBindings.observe(subscriptions, blockEntity, OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> nameField.setText(value, false));
        nameField.setTextResponder(value -> LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, value));
        // These observers ignore the value they receive because refreshRows rereads all three
        // states itself and compares them together.
        LdLibStateBindings.observe(subscriptions, blockEntity, PlantProxyKinds.PROXY_TARGET_SCHEMA, ignored -> refreshRows());
        LdLibStateBindings.observe(subscriptions, blockEntity, PlantProxyKinds.PROXY_ENABLED_INPUTS, ignored -> refreshRows());
        LdLibStateBindings.observe(subscriptions, blockEntity, PlantProxyKinds.PROXY_ENABLED_OUTPUTS, ignored -> refreshRows());
    }

    private void configurePortList() {
        portList.layout(layout -> {
            layout.widthPercent(100.0f);
            layout.height(LIST_HEIGHT);
        });
        portList.style(style -> style.backgroundTexture(BusUiStyle.panelBackground()));
        portList.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100.0f);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2.0f);
        }));
        portList.horizontalScroller(scroller -> scroller.setDisplay(false));
        portList.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4.0f);
            layout.heightPercent(100.0f);
        }));
    }

    private void refreshRows() {
        // A null schema tag becomes an empty tag, and a present one is copied before parsing so
        // the stored tag is not handed to the parser.
        ComponentSchema schema = PlantProxyConfig.schemaFromTag(copyTag(blockEntity.getState(PlantProxyKinds.PROXY_TARGET_SCHEMA)));
        // safeList turns null state into an empty list. The lists are not copied here, so the
        // cache below stores copies of its own.
        List<String> enabledInputs = safeList(blockEntity.getState(PlantProxyKinds.PROXY_ENABLED_INPUTS));
        List<String> enabledOutputs = safeList(blockEntity.getState(PlantProxyKinds.PROXY_ENABLED_OUTPUTS));
        // Rows are only rebuilt when the schema or the enabled port lists changed.
        if (!firstRefresh && Objects.equals(lastSchema, schema)
                && Objects.equals(lastEnabledInputs, enabledInputs)
                && Objects.equals(lastEnabledOutputs, enabledOutputs)) {
            return;
        }
        firstRefresh = false;
        lastSchema = schema;
        // List.copyOf keeps an immutable snapshot, so the next comparison is made against the
        // values seen now, even if the state list object later changes in place.
        lastEnabledInputs = List.copyOf(enabledInputs);
        lastEnabledOutputs = List.copyOf(enabledOutputs);
        rebuildRows(schema, Set.copyOf(enabledInputs), Set.copyOf(enabledOutputs));
    }

    private void rebuildRows(ComponentSchema schema, Set<String> enabledInputs, Set<String> enabledOutputs) {
        // Every row is discarded and recreated, so each toggle starts from the current enabled
        // state rather than keeping an older on or off value.
        portList.clearAllScrollViewChildren();
        // A schema with no inputs and no outputs gets one placeholder label instead of port rows.
        if (schema.inputs().isEmpty() && schema.outputs().isEmpty()) {
            Label empty = valueLabel(Horizontal.LEFT);
            empty.setText(Component.literal("No target ports"));
            empty.layout(layout -> { layout.widthPercent(100.0f); layout.height(ROW_HEIGHT); });
            portList.addScrollViewChild(empty);
            return;
        }
        // Inputs are listed before outputs, each in schema order. A port's toggle starts on only
        // if its name is in the matching enabled set.
        schema.inputs().forEach(port -> portList.addScrollViewChild(portRow(port, true, enabledInputs.contains(port.name()))));
        schema.outputs().forEach(port -> portList.addScrollViewChild(portRow(port, false, enabledOutputs.contains(port.name()))));
    }

    private UIElement portRow(PortDef port, boolean input, boolean enabled) {
        // The direction prefix keeps ids distinct when an input and an output share a name; for
        // example, a port named speed gives plant_proxy_port_in_speed and
        // plant_proxy_port_out_speed.
        UIElement row = row("plant_proxy_port_" + (input ? "in_" : "out_") + port.name());
        Label direction = valueLabel(Horizontal.CENTER);
        direction.setText(Component.literal(input ? "in" : "out"));
        direction.layout(layout -> { layout.width(DIR_WIDTH); layout.height(ROW_HEIGHT); });
        Label name = valueLabel(Horizontal.LEFT);
        name.setText(Component.literal(port.name()));
        // The fixed widths 20 + 124 + 42 + 14 plus three 2-unit gaps come to 206. Adding the row's
        // 5 units of right padding gives 211, which is within the 220 panel width.
        name.layout(layout -> { layout.width(124.0f); layout.height(ROW_HEIGHT); });
        Label type = valueLabel(Horizontal.CENTER);
        // The type column shows the name of the port type's kind constant in lower case, and
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        type.setText(Component.literal(port.type().kind().name().toLowerCase(Locale.ROOT)));
        type.layout(layout -> { layout.width(TYPE_WIDTH); layout.height(ROW_HEIGHT); });
        Toggle toggle = portToggle(enabled);
        // The toggle only sends a request; the rows are rebuilt once the command changes state and
        // refreshRows sees the new list.
        toggle.setOnToggleChanged(value -> togglePort(port.name(), input, value));
        row.addChildren(direction, name, type, toggle);
        return row;
    }

    private void togglePort(String portName, boolean input, boolean enabled) {
        // This reads the live state, not the cached list, so the change is applied to the current
        // enabled list.
        List<String> current = safeList(blockEntity.getState(input ? PlantProxyKinds.PROXY_ENABLED_INPUTS : PlantProxyKinds.PROXY_ENABLED_OUTPUTS));
        // A LinkedHashSet keeps the existing order, appends a newly enabled port at the end and
        // drops duplicate names.
        LinkedHashSet<String> next = new LinkedHashSet<>(current);
        if (enabled) {
            next.add(portName);
        } else {
            next.remove(portName);
        }
        // Nothing is sent when the result equals the current list: for current [a, b], enabling a
        // again gives [a, b] and returns, while enabling c gives [a, b, c], which is sent. A
        // current list that holds duplicates always differs after deduplication, so it is sent.
        if (Objects.equals(current, List.copyOf(next))) {
            return;
        }
        // The command carries the full replacement list for the chosen direction, not a single
        // added or removed name.
        LdLibCommandBridge.invoke(
                blockEntity,
                player,
                input ? PlantProxyKinds.SET_PROXY_ENABLED_INPUTS : PlantProxyKinds.SET_PROXY_ENABLED_OUTPUTS,
                List.copyOf(next)
        );
    }

    private static Toggle portToggle(boolean enabled) {
        Toggle toggle = new Toggle();
        toggle.noText();
        toggle.setOn(enabled, false);
        // The base and hover textures are empty, so only the red off marker or the green on marker
        // is drawn.
        toggle.toggleStyle(style -> style
                .baseTexture(IGuiTexture.EMPTY)
                .hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()));
        toggle.layout(layout -> { layout.width(TOGGLE_WIDTH); layout.height(ROW_HEIGHT); layout.paddingAll(0.0f); });
        return toggle;
    }

    private static UIElement row(String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100.0f);
                    layout.height(ROW_HEIGHT);
                    layout.paddingRight(5.0f);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2.0f);
                });
    }

    private static TextField textField(String id, float width) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
        textField.textFieldStyle(style -> style
                .textColor(BusUiStyle.TEXT_COLOR)
                .cursorColor(BusUiStyle.TEXT_COLOR)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .placeholder(Component.literal("Name"))
                .textShadow(false)
                .fontSize(8.0f));
        textField.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2.0f);
            layout.paddingVertical(1.0f);
        });
        return textField;
    }

    private static Label fieldLabel(Component text, float width) {
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> { layout.width(width); layout.height(ROW_HEIGHT); });
        return label;
    }

    private static Label valueLabel(Horizontal horizontal) {
        return textLabel(horizontal, false);
    }

    private static Label bareLabel(Horizontal horizontal) {
        return textLabel(horizontal, true);
    }

    /**
     * Bare labels have no background, while valueLabel ones use the field background. Adaptive
     * sizing is off, so the caller's layout sets the size, and text that does not fit uses the
     * hover-roll wrap mode.
     */
    private static Label textLabel(Horizontal horizontal, boolean bare) {
        Label label = new Label();
        label.setText(Component.empty());
        label.style(style -> style
                .backgroundTexture(bare ? IGuiTexture.EMPTY : BusUiStyle.fieldBackground())
                .overflowVisible(false));
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0f)
                .textColor(BusUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0f)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    private static CompoundTag copyTag(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * When the list is non-null, this returns that same list, so a caller that keeps it has to
     * copy it.
     */
    private static List<String> safeList(List<String> values) {
        return values == null ? List.of() : values;
    }
}
