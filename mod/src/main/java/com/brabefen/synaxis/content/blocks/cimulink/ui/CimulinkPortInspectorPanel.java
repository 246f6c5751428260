/*
 * Shows one Cimulink endpoint's input or output ports, with their live values, and lets the player
 * edit the default value of an input port in an overlay editor. On the client, the panel
 * subscribes to the client view store for the UI scope. It then requests a view for the block's
 * position: once forced at construction and then from every screen tick, held back to one request
 * per five game ticks. Each snapshot that arrives replaces currentEndpoint. The panel then
 * compares a layout key to decide between rebuilding every row and only rewriting the value text.
 * Clicking an input row opens the overlay when a set-default command key is present, and every
 * field edit that parses sends a new default through that command. The fields mode,
 * currentEndpoint, editingPort and valueLabels are shared by the row builders, the snapshot
 * handler and the editor, so they must change together.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointInputDefaultPayload;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Root element laid out as a column: the mode toggle row, then the scrolling port list, then an
 * overlay layer that is absolutely positioned over the whole panel and is hidden unless an input
 * default is being edited.
 */
public final class CimulinkPortInspectorPanel extends UIElement {
    private static final float MODE_ROW_HEIGHT = 14.0f;
    private static final float PORT_ROW_HEIGHT = 22.0f;
    private static final float OVERLAY_HEADER_HEIGHT = 14.0f;
    private static final float OVERLAY_FIELD_ROW_HEIGHT = 14.0f;
    private static final float GAP = 3.0f;
    private static final float PANEL_PADDING = 3.0f;
    private static final float PANEL_GAP = 3.0f;
    private static final float EDITOR_GAP = 2.0f;
    private static final float PORT_NAME_WIDTH_PERCENT = 24.0f;
    private static final float PORT_VALUE_WIDTH_PERCENT = 70.0f;
    private static final float OVERLAY_WIDTH_PERCENT = 84.0f;
    private static final float OVERLAY_PADDING = 4.0f;
    private static final float OVERLAY_LABEL_WIDTH_PERCENT = 28.0f;
    private static final float OVERLAY_FIELD_WIDTH_PERCENT = 72.0f;
    private static final float CLOSE_BUTTON_SIZE = 14.0f;
    /**
     * Minimum gap in game ticks between non-forced view requests; with 5, a request sent at tick
     * 100 blocks ticks 101 to 104, and the next request goes out at tick 105 or later.
     */
    private static final int REQUEST_INTERVAL_TICKS = 5;

    private final NetworkBlockEntityAccess blockEntity;
    private final EndpointId endpointId;
    private final Player player;
    private final CommandKey<CompoundTag> setInputDefaultCommand;
    private final Theme theme;
    private final float panelWidth;
    private final ScrollerView scroller = new ScrollerView();
    private final Button inputsButton;
    private final Button outputsButton;
    private final UIElement overlayLayer = new UIElement();
    /**
     * Value label for each row currently in the scroller, keyed by portKey; it is cleared on every
     * rebuild so it never holds labels of discarded rows.
     */
    private final Map<String, Label> valueLabels = new LinkedHashMap<>();

    /**
     * Null before any snapshot arrives, after a null snapshot, or when the snapshot has neither a
     * focus endpoint nor this endpointId; visiblePorts is empty in each of these cases.
     */
    private CimulinkViewSnapshot.EndpointSummary currentEndpoint;
    /**
     * Input port whose default the overlay is editing; null means the overlay is closed, and field
     * callbacks read this field at send time rather than capturing it.
     */
    private CimulinkViewSnapshot.PortSummary editingPort;
    private Mode mode = Mode.INPUTS;
    /**
     * Key of the row set last built; layoutKey always starts with a mode name and '|', so this
     * initial empty string never matches a real key.
     */
    private String lastLayoutKey = "";
    /**
     * Sentinel for "no request yet"; the constructor's forced request overwrites it before any
     * throttled check can run on the client.
     */
    private long lastRequestTick = Long.MIN_VALUE;

    public CimulinkPortInspectorPanel(
            NetworkBlockEntityAccess blockEntity,
            EndpointId endpointId,
            Player player,
            UiSubscriptionBag subscriptions,
            CommandKey<CompoundTag> setInputDefaultCommand,
            Theme theme,
            float panelWidth
    ) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
        this.player = player;
        this.setInputDefaultCommand = setInputDefaultCommand;
        // A null theme falls back to LUACUIT, so theme is never null for the texture and colour
        // helpers below.
        this.theme = theme == null ? Theme.LUACUIT : theme;
        this.panelWidth = panelWidth;
        // The buttons are built after theme is assigned because textButton reads
        // theme.textColor().
        this.inputsButton = textButton(SynaxisUiText.text("cimulink.port_inspector.inputs"));
        this.outputsButton = textButton(SynaxisUiText.text("cimulink.port_inspector.outputs"));
        this.setId("cimulink_port_inspector_panel");
        layout(layout -> {
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flex(1f);
            // Relative positioning makes this panel the frame for the overlay layer's absolute
            // left 0, top 0 and 100% size.
            layout.positionType(TaffyPosition.RELATIVE);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(PANEL_GAP);
        });

        var modeRow = row("cimulink_port_inspector_modes", MODE_ROW_HEIGHT);
        inputsButton.layout(layout -> { layout.flex(1f); layout.height(MODE_ROW_HEIGHT); });
        outputsButton.layout(layout -> { layout.flex(1f); layout.height(MODE_ROW_HEIGHT); });
        // Clicking the already active mode does nothing, because selectMode ignores it.
        inputsButton.setOnClick(e -> selectMode(Mode.INPUTS));
        outputsButton.setOnClick(e -> selectMode(Mode.OUTPUTS));
        modeRow.addChildren(inputsButton, outputsButton);

        configureScroller();
        configureOverlayLayer();
        // The overlay layer is added after the scroller so that it spans the same panel area as
        // the list.
        addChildren(modeRow, scroller, overlayLayer);
        // The listener is registered before the first request, so the reply snapshot reaches
        // acceptSnapshot.
        configureViewSubscription(subscriptions);
        refreshModeButtons();
        // Forced so that the first request skips the tick throttle; it does nothing off the client
        // side.
        requestView(true);
        // No snapshot has arrived yet, so this shows the empty label and records the initial
        // layout key.
        rebuildRows();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        requestView(false);
    }

    /**
     * Does nothing without a subscription bag or off the client side; otherwise it hands the bag
     * both the snapshot listener and a callback that clears the UI-scope view.
     */
    private void configureViewSubscription(UiSubscriptionBag subscriptions) {
        if (subscriptions == null || player == null || player.level() == null || !player.level().isClientSide()) {
            return;
        }
        subscriptions.add(ClientCimulinkViewStore.listen(ViewScope.UI, this::acceptSnapshot));
        subscriptions.add(() -> SynaxisPackets.clearCimulinkView(ViewScope.UI));
    }

    /**
     * The throttle compares game time, not screen ticks: with lastRequestTick 40, a call at tick
     * 43 returns early and a call at tick 45 sends. A forced call always sends on the client and
     * resets the window.
     */
    private void requestView(boolean force) {
        if (player == null || player.level() == null || !player.level().isClientSide()) {
            return;
        }
        long tick = player.level().getGameTime();
        if (!force && tick - lastRequestTick < REQUEST_INTERVAL_TICKS) {
            return;
        }
        lastRequestTick = tick;
        SynaxisPackets.requestCimulinkView(ViewScope.UI, blockEntity.getBlockPos());
    }

    private void acceptSnapshot(CimulinkViewSnapshot snapshot) {
        // Prefers the snapshot's focus endpoint and falls back to looking up endpointId, so a
        // snapshot focused on another endpoint still shows that focused one.
        currentEndpoint = snapshot == null ? null : snapshot.focusEndpoint().or(() -> snapshot.endpoint(endpointId)).orElse(null);
        String key = layoutKey();
        // A change in mode, port names, port order or port types rebuilds every row; a change in
        // values only rewrites the existing labels, which keeps the scroll content intact.
        if (!Objects.equals(lastLayoutKey, key)) {
            rebuildRows();
        } else {
            refreshValueLabels();
        }
        // Runs after currentEndpoint is replaced, so that the editor is checked against the new
        // port list.
        refreshEditingPortAvailability();
    }

    /**
     * Closes the editor before switching, because the editor only works on input rows and its port
     * would not be among the new mode's rows.
     */
    private void selectMode(Mode nextMode) {
        if (nextMode == null || nextMode == mode) {
            return;
        }
        closeEditor();
        mode = nextMode;
        refreshModeButtons();
        rebuildRows();
    }

    private void refreshModeButtons() {
        styleModeButton(inputsButton, mode == Mode.INPUTS);
        styleModeButton(outputsButton, mode == Mode.OUTPUTS);
    }

    private void configureScroller() {
        this.scroller.setId("cimulink_port_inspector_scroller");
        this.scroller.getScrollerViewStyle().mode(ScrollerMode.VERTICAL);
        this.scroller.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1f);
        });
        this.scroller.style(style -> style.backgroundTexture(theme.panelTexture()));
        this.scroller.viewContainer(container -> container.layout(layout -> {
            layout.widthAuto();
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(PANEL_GAP);
        }));
        this.scroller.horizontalScroller(scrollbar -> scrollbar.setDisplay(false));
        this.scroller.verticalScroller(scrollbar -> scrollbar.layout(layout -> {
            layout.width(4);
            layout.heightPercent(100);
        }));
    }

    private void configureOverlayLayer() {
        overlayLayer.setId("cimulink_port_editor_overlay_layer");
        overlayLayer.layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(0f);
            layout.top(0f);
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.CENTER);
        });
        overlayLayer.style(style -> style.overflowVisible(true));
        overlayLayer.setVisible(false);
        overlayLayer.setDisplay(false);
    }

    /**
     * The key is stored first, so the next snapshot compares against the rows built here.
     */
    private void rebuildRows() {
        this.lastLayoutKey = layoutKey();
        // The old labels belong to the children removed on the next line, so their map entries
        // must go as well.
        this.valueLabels.clear();
        this.scroller.clearAllScrollViewChildren();
        List<CimulinkViewSnapshot.PortSummary> ports = visiblePorts();
        if (ports.isEmpty()) {
            scroller.addScrollViewChild(emptyLabel());
            // No value labels exist in this case, so the refresh at the end is skipped.
            return;
        }
        for (CimulinkViewSnapshot.PortSummary port : ports) {
            scroller.addScrollViewChild(mode == Mode.INPUTS ? inputRow(port) : outputRow(port));
        }
        refreshValueLabels();
    }

    /**
     * Returns the endpoint's input or output list unchanged, in its own order, which is also the
     * order of the rows and of layoutKey.
     */
    private List<CimulinkViewSnapshot.PortSummary> visiblePorts() {
        if (currentEndpoint == null) {
            return List.of();
        }
        return mode == Mode.INPUTS ? currentEndpoint.inputs() : currentEndpoint.outputs();
    }

    private UIElement inputRow(CimulinkViewSnapshot.PortSummary port) {
        return portRow("cimulink_port_input_" + port.name(), port, true);
    }

    private UIElement outputRow(CimulinkViewSnapshot.PortSummary port) {
        return portRow("cimulink_port_output_" + port.name(), port, false);
    }

    /**
     * Only input rows become clickable buttons, and only when a set-default command key was given;
     * output rows and inputs without a command are plain elements. Both kinds get the port panel
     * background, and buttons also get hover and pressed textures.
     */
    private UIElement portRow(String id, CimulinkViewSnapshot.PortSummary port, boolean editable) {
        UIElement row = editable && setInputDefaultCommand != null
            ? clickablePortRow(id, port)
            : plainPortRow(id);
        row.layout(layout -> {
            layout.widthAuto();
            layout.height(PORT_ROW_HEIGHT);
            layout.flex(1f);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.paddingAll(PANEL_PADDING);
            layout.gapAll(GAP);
            layout.justifyContent(AlignContent.SPACE_EVENLY);
        });
        row.style(style -> style.backgroundTexture(theme.portPanelTexture()));
        if (row instanceof Button button) {
            button.buttonStyle(style -> style
                .baseTexture(theme.portPanelTexture())
                .hoverTexture(theme.portPanelHoverTexture())
                .pressedTexture(theme.buttonTexture(true, false)));
        }
        return populatePortRow(row, port);
    }

    private UIElement plainPortRow(String id) {
        return new UIElement().setId(id);
    }

    /**
     * The click handler captures the port summary from build time; openEditor swaps it for the
     * current summary with the same name.
     */
    private UIElement clickablePortRow(String id, CimulinkViewSnapshot.PortSummary port) {
        Button button = new Button();
        button.setId(id);
        button.noText();
        button.setOnClick(e -> openEditor(port));
        return button;
    }

    /**
     * Adds a name label and an empty value label; the value label is registered under portKey so
     * that refreshValueLabels can fill and update it later.
     */
    private UIElement populatePortRow(UIElement row, CimulinkViewSnapshot.PortSummary port) {
        Label name = valueLabel(Horizontal.CENTER);
        name.setText(Component.literal(port.name()));
        name.layout(layout -> {
            layout.widthPercent(PORT_NAME_WIDTH_PERCENT);
            layout.heightPercent(100);
        });
        Label value = valueLabel(Horizontal.CENTER);
        value.layout(layout -> {
            layout.widthPercent(PORT_VALUE_WIDTH_PERCENT);
            layout.heightPercent(100);
        });
        valueLabels.put(portKey(port), value);
        row.addChildren(name, value);
        return row;
    }

    /**
     * A null port, an output port or a missing command key closes any open editor instead of
     * opening one. Otherwise the port is looked up again by name among the visible input ports, so
     * the editor uses the latest type and default; the clicked summary is only used when no match
     * is found.
     */
    private void openEditor(CimulinkViewSnapshot.PortSummary port) {
        if (port == null || !port.input() || setInputDefaultCommand == null) {
            closeEditor();
            return;
        }
        editingPort = visiblePorts().stream()
            .filter(candidate -> candidate.input() && Objects.equals(candidate.name(), port.name()))
            .findFirst()
            .orElse(port);
        rebuildEditorOverlay();
    }

    /**
     * Removes the editor's children and turns off both visibility and display, so the overlay
     * layer shows nothing.
     */
    private void closeEditor() {
        editingPort = null;
        overlayLayer.clearAllChildren();
        overlayLayer.setVisible(false);
        overlayLayer.setDisplay(false);
    }

    /**
     * Called after each snapshot. The editor closes if the panel has left INPUTS mode or the port
     * no longer exists. Otherwise editingPort takes the fresh summary, but the overlay is rebuilt
     * only when the port's type changed, so a value-only update does not recreate the text fields
     * while the player is typing.
     */
    private void refreshEditingPortAvailability() {
        if (editingPort == null) {
            return;
        }
        CimulinkViewSnapshot.PortSummary refreshed = visiblePorts().stream()
            .filter(port -> port.input() && Objects.equals(port.name(), editingPort.name()))
            .findFirst()
            .orElse(null);
        if (mode != Mode.INPUTS || refreshed == null) {
            closeEditor();
            return;
        }
        boolean typeChanged = !Objects.equals(editingPort.type(), refreshed.type());
        editingPort = refreshed;
        if (typeChanged) {
            rebuildEditorOverlay();
        }
    }

    /**
     * The editor fields start from the port's default value, not its live value; a rebuild
     * discards the current field text and replaces it with that default.
     */
    private void rebuildEditorOverlay() {
        overlayLayer.clearAllChildren();
        if (editingPort == null) {
            overlayLayer.setVisible(false);
            overlayLayer.setDisplay(false);
            return;
        }
        SignalValue value = defaultValue(editingPort);
        UIElement editor = editorOverlayPanel(value);
        editor.addChildren(editorHeader(), editorFieldContainer(value));
        overlayLayer.addChild(editor);
        overlayLayer.setVisible(true);
        overlayLayer.setDisplay(true);
    }

    /**
     * The height comes from editorOverlayHeight so the panel fits its header and field rows
     * exactly; flexShrink 0 stops the centred column layout from squeezing it.
     */
    private UIElement editorOverlayPanel(SignalValue value) {
        return new UIElement()
            .setId("cimulink_port_editor_overlay")
            .layout(layout -> {
                layout.widthPercent(OVERLAY_WIDTH_PERCENT);
                layout.height(editorOverlayHeight(value));
                layout.flexShrink(0f);
                layout.flexDirection(FlexDirection.COLUMN);
                // EDITOR_GAP + 1 gives 3, the same PANEL_GAP that editorOverlayHeight adds between
                // header and fields.
                layout.gapAll(EDITOR_GAP + 1f);
                layout.paddingAll(OVERLAY_PADDING);
            })
            .style(style -> {
                style.backgroundTexture(theme.overlayTexture());
                style.overflowVisible(true);
            });
    }

    private UIElement editorHeader() {
        UIElement header = new UIElement()
            .setId("cimulink_port_editor_header")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(OVERLAY_HEADER_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
            });
        Label title = editorLabel(SynaxisUiText.text("common.action.edit"), Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1f);
            layout.heightPercent(100);
        });
        Button close = iconButton(Icons.CLOSE, SynaxisUiText.text("common.action.close"));
        close.layout(layout -> {
            layout.width(CLOSE_BUTTON_SIZE);
            layout.height(CLOSE_BUTTON_SIZE);
            layout.flexShrink(0f);
        });
        close.setOnClick(e -> closeEditor());
        header.addChildren(title, close);
        return header;
    }

    private UIElement editorFieldContainer(SignalValue value) {
        UIElement container = new UIElement()
            .setId("cimulink_port_editor_fields")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(editorFieldsHeight(value));
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(EDITOR_GAP);
            });
        // Real, Bool, Vec3 and Quaternion values get editable fields; every other kind, such as
        // Pose, Twist and Bundle, shows a single unsupported-default message.
        switch (value) {
            case SignalValue.Real real -> addRealField(container, real);
            case SignalValue.Bool bool -> addBoolField(container, bool);
            case SignalValue.Vec3 vec3 -> addVec3Fields(container, vec3);
            case SignalValue.Quaternion quaternion -> addQuaternionFields(container, quaternion);
            default -> container.addChild(unsupportedEditorRow());
        }
        return container;
    }

    private void addRealField(UIElement container, SignalValue.Real value) {
        TextField field = numberField("cimulink_port_editor_value");
        field.setText(formatEditNumber(value.value()), false);
        // Every text change that parses sends a new default at once; text that Double.parseDouble
        // rejects, such as "" or "-", sends nothing and leaves the last sent value in place.
        field.setTextResponder(text -> parseDouble(text).ifPresent(parsed -> sendInputDefault(editingPort, new SignalValue.Real(parsed))));
        container.addChild(editorFieldRow(SynaxisUiText.text("cimulink.common.field.value"), field));
    }

    private void addBoolField(UIElement container, SignalValue.Bool value) {
        UIElement control = fieldControlSlot("cimulink_port_editor_bool_slot");
        Toggle toggle = new Toggle();
        toggle.noText();
        toggle.setOn(value.value(), false);
        toggle.toggleStyle(style -> style
            .baseTexture(IGuiTexture.EMPTY)
            .hoverTexture(IGuiTexture.EMPTY)
            .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
            .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()));
        toggle.layout(layout -> {
            layout.width(CLOSE_BUTTON_SIZE);
            layout.height(CLOSE_BUTTON_SIZE);
            layout.paddingAll(0f);
        });
        // Each toggle flip sends the new boolean straight away as the port's default.
        toggle.setOnToggleChanged(next -> sendInputDefault(editingPort, new SignalValue.Bool(next)));
        control.addChild(toggle);
        container.addChild(editorFieldRow(SynaxisUiText.text("cimulink.common.field.value"), control));
    }

    private void addVec3Fields(UIElement container, SignalValue.Vec3 value) {
        // One array is shared by the three axis fields, so each edit updates its own slot, and the
        // supplier rebuilds the whole vector from the current slots. For example, with default (1,
        // 2, 3), typing 5 in y sends (1, 5, 3).
        double[] values = {value.x(), value.y(), value.z()};
        addAxisField(container, "x", values, 0, () -> new SignalValue.Vec3(values[0], values[1], values[2]));
        addAxisField(container, "y", values, 1, () -> new SignalValue.Vec3(values[0], values[1], values[2]));
        addAxisField(container, "z", values, 2, () -> new SignalValue.Vec3(values[0], values[1], values[2]));
    }

    private void addQuaternionFields(UIElement container, SignalValue.Quaternion value) {
        // Same shared-array pattern as Vec3 with four slots; editing w from a default of (0, 0, 0,
        // 1) to 0.5 sends (0, 0, 0, 0.5).
        double[] values = {value.x(), value.y(), value.z(), value.w()};
        addAxisField(container, "x", values, 0, () -> new SignalValue.Quaternion(values[0], values[1], values[2], values[3]));
        addAxisField(container, "y", values, 1, () -> new SignalValue.Quaternion(values[0], values[1], values[2], values[3]));
        addAxisField(container, "z", values, 2, () -> new SignalValue.Quaternion(values[0], values[1], values[2], values[3]));
        addAxisField(container, "w", values, 3, () -> new SignalValue.Quaternion(values[0], values[1], values[2], values[3]));
    }

    /**
     * Writes the parsed number into values[axis] before calling the supplier, so the value sent
     * includes this edit along with the latest values of the other axes.
     */
    private void addAxisField(UIElement container, String axisName, double[] values, int axis, SignalValueSupplier supplier) {
        TextField field = numberField("cimulink_port_editor_" + axisName);
        field.setText(formatEditNumber(values[axis]), false);
        field.setTextResponder(text -> parseDouble(text).ifPresent(parsed -> {
            values[axis] = parsed;
            sendInputDefault(editingPort, supplier.get());
        }));
        container.addChild(editorFieldRow(Component.literal(axisName), field));
    }

    private UIElement unsupportedEditorRow() {
        Label label = valueLabel(Horizontal.CENTER);
        label.setText(SynaxisUiText.text("cimulink.port_inspector.unsupported_default"));
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(OVERLAY_FIELD_ROW_HEIGHT);
        });
        return label;
    }

    private UIElement editorFieldRow(Component labelText, UIElement control) {
        UIElement row = new UIElement()
            .setId("cimulink_port_editor_field")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(OVERLAY_FIELD_ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.paddingHorizontal(GAP);
            });
        Label label = editorLabel(labelText, Horizontal.CENTER);
        label.layout(layout -> {
            layout.widthPercent(OVERLAY_LABEL_WIDTH_PERCENT);
            layout.heightPercent(100);
            layout.flexShrink(0f);
        });
        control.layout(layout -> {
            layout.widthPercent(OVERLAY_FIELD_WIDTH_PERCENT);
            layout.heightPercent(100);
            layout.flexShrink(0f);
        });
        row.addChildren(label, control);
        return row;
    }

    private UIElement fieldControlSlot(String id) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.heightPercent(100);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.justifyContent(AlignContent.END);
            });
    }

    /**
     * Header, one gap, padding on top and bottom, then the fields. For a Vec3 this is 14 + 3 + 8 +
     * 46 = 71; for one field row it is 14 + 3 + 8 + 14 = 39.
     */
    private float editorOverlayHeight(SignalValue value) {
        return OVERLAY_HEADER_HEIGHT + PANEL_GAP
            + OVERLAY_PADDING * 2f
            + editorFieldsHeight(value);
    }

    /**
     * Row counts match the fields built by editorFieldContainer: 3 for Vec3, 4 for Quaternion and
     * 1 otherwise, including the unsupported row. Four rows give 4 * 14 + 3 * 2 = 62; Math.max
     * keeps the gap term at zero when there is a single row.
     */
    private float editorFieldsHeight(SignalValue value) {
        int rows = switch (value) {
            case SignalValue.Vec3 ignored -> 3;
            case SignalValue.Quaternion ignored -> 4;
            default -> 1;
        };
        return rows * OVERLAY_FIELD_ROW_HEIGHT + Math.max(0, rows - 1) * EDITOR_GAP;
    }

    /**
     * Rewrites the text of existing labels from each port's current value tag; a port with no
     * label in the map is skipped, and no row is added or removed here.
     */
    private void refreshValueLabels() {
        if (currentEndpoint == null) {
            return;
        }
        for (CimulinkViewSnapshot.PortSummary port : visiblePorts()) {
            Label label = valueLabels.get(portKey(port));
            if (label != null) {
                label.setText(Component.literal(formatSnapshot(value(port))));
            }
        }
    }

    /**
     * A missing command key, port or value drops the edit silently; otherwise the port name and
     * new value are sent through LdLibCommandBridge for this block entity and player.
     */
    private void sendInputDefault(CimulinkViewSnapshot.PortSummary port, SignalValue value) {
        if (setInputDefaultCommand == null || port == null || value == null) {
            return;
        }
        LdLibCommandBridge.invoke(
            blockEntity,
            player,
            setInputDefaultCommand,
            EndpointInputDefaultPayload.of(port.name(), value)
        );
    }

    /**
     * Built from the mode and, in order, each visible port's name and type, but not its value, so
     * value changes alone never force a rebuild. For example, two inputs a and b of types T and U
     * give "INPUTS|a:T|b:U|".
     */
    private String layoutKey() {
        StringBuilder key = new StringBuilder(mode.name()).append('|');
        for (CimulinkViewSnapshot.PortSummary port : visiblePorts()) {
            key.append(port.name()).append(':').append(port.type());
            key.append('|');
        }
        return key.toString();
    }

    private SignalValue value(CimulinkViewSnapshot.PortSummary port) {
        return signalValue(port.valueTag(), port.type());
    }

    private SignalValue defaultValue(CimulinkViewSnapshot.PortSummary port) {
        return signalValue(port.defaultValueTag(), port.type());
    }

    /**
     * A null or empty tag yields the declared type's default value; otherwise the tag is decoded,
     * with the declared type passed as the fallback.
     */
    private static SignalValue signalValue(CompoundTag tag, String type) {
        SignalType fallbackType = signalType(type);
        if (tag == null || tag.isEmpty()) {
            return fallbackType.defaultValue();
        }
        return CimulinkCircuitNbt.signalValueFromTag(tag, fallbackType);
    }

    private static SignalType signalType(String type) {
        // Normalizes the type text to an enum constant name: " real value " becomes "REAL_VALUE"
        // and "a-b" becomes "A_B". A null type becomes "", which valueOf rejects, so it falls
        // through to REAL like any unknown name.
        String normalized = type == null ? "" : type.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return new SignalType(SignalKind.valueOf(normalized));
        } catch (IllegalArgumentException ignored) {
            return SignalType.REAL;
        }
    }

    /**
     * The direction prefix keeps an input and an output with the same name as separate map keys,
     * for example "in:x" and "out:x".
     */
    private static String portKey(CimulinkViewSnapshot.PortSummary port) {
        return (port.input() ? "in:" : "out:") + port.name();
    }

    /**
     * Fixed-height row that keeps its height (flexShrink 0) inside the column layout; used for the
     * mode toggle row.
     */
    private UIElement row(String id, float height) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(height);
                layout.flexShrink(0f);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(GAP);
            });
    }

    private Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.textStyle(style -> style
            .textColor(theme.textColor())
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER));
        return button;
    }

    /**
     * A selected button uses the selected colour both at rest and on hover; every mode button uses
     * the selected colour when pressed.
     */
    private void styleModeButton(Button button, boolean selected) {
        button.buttonStyle(style -> style
            .baseTexture(theme.buttonTexture(selected, false))
            .hoverTexture(theme.buttonTexture(selected, true))
            .pressedTexture(theme.buttonTexture(true, false)));
    }

    /**
     * Icon-only button whose tooltip carries its label; its textures come from the unselected
     * theme button states.
     */
    private Button iconButton(IGuiTexture icon, Component tooltip) {
        Button button = new Button();
        button.noText();
        button.addPreIcon(icon);
        button.style(style -> style.tooltips(tooltip));
        button.buttonStyle(style -> style
            .baseTexture(theme.buttonTexture(false, false))
            .hoverTexture(theme.buttonTexture(false, true))
            .pressedTexture(theme.buttonTexture(true, false)));
        return button;
    }

    /**
     * The field accepts only numbers within the full finite double range, and it uses the shared
     * input background and focus overlay rather than theme colours.
     */
    private TextField numberField(String id) {
        TextField field = new TextField();
        field.setId(id);
        field.setNumbersOnlyDouble(-Double.MAX_VALUE, Double.MAX_VALUE);
        field.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
        field.textFieldStyle(style -> style
            .textColor(0x3D4966)
            .cursorColor(0x3D4966)
            .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
            .textShadow(false)
            .fontSize(8f));
        field.layout(layout -> {
            layout.widthPercent(100);
            layout.height(10f);
            layout.paddingHorizontal(2f);
            layout.paddingVertical(1f);
        });
        return field;
    }

    private Label editorLabel(Component text, Horizontal align) {
        Label label = new Label();
        // The text is copied before bold is applied, so the Component passed in is not restyled; a
        // null text shows as empty.
        label.setText((text == null ? Component.empty() : text).copy().withStyle(ChatFormatting.BOLD));
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap.HOVER_ROLL)
            .rollSpeed(1f)
            .textColor(theme.textColor())
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * Starts with empty text; value rows are filled in later by refreshValueLabels, while name and
     * empty-state labels set their text right after creation.
     */
    private Label valueLabel(Horizontal align) {
        Label label = new Label();
        label.setText(Component.empty());
        label.style(style -> style
            .backgroundTexture(theme.fieldTexture())
            .overflowVisible(false));
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap.HOVER_ROLL)
            .rollSpeed(1f)
            .textColor(theme.textColor())
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        return label;
    }

    private Label emptyLabel() {
        Label label = valueLabel(Horizontal.LEFT);
        label.setText(SynaxisUiText.text("cimulink.port_inspector.empty"));
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(PORT_ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Turns a NumberFormatException into an empty Optional, so callers can skip partial input
     * without handling exceptions.
     */
    private static Optional<Double> parseDouble(String text) {
        try {
            return Optional.of(Double.parseDouble(text));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * A null value shows as "-". Numbers use two decimals, Pose and Twist call this method again
     * for their parts, and a Bundle shows only its field count, for example "bundle[3]".
     */
    private static String formatSnapshot(SignalValue value) {
        if (value == null) {
            return "-";
        }
        return switch (value) {
            case SignalValue.Real real -> formatSnapshotNumber(real.value());
            case SignalValue.Bool bool -> Boolean.toString(bool.value());
            case SignalValue.Vec3 vec3 -> "(" + formatSnapshotNumber(vec3.x()) + ", " + formatSnapshotNumber(vec3.y()) + ", " + formatSnapshotNumber(vec3.z()) + ")";
            case SignalValue.Quaternion quaternion -> "(" + formatSnapshotNumber(quaternion.x()) + ", " + formatSnapshotNumber(quaternion.y()) + ", " + formatSnapshotNumber(quaternion.z()) + ", " + formatSnapshotNumber(quaternion.w()) + ")";
            case SignalValue.Pose pose -> "pos=" + formatSnapshot(pose.position()) + " rot=" + formatSnapshot(pose.orientation());
            case SignalValue.Twist twist -> "vel=" + formatSnapshot(twist.velocity()) + " omg=" + formatSnapshot(twist.omega());
            case SignalValue.Bundle bundle -> "bundle[" + bundle.fields().size() + "]";
        };
    }

    /**
     * Non-finite values are printed by Double.toString, giving "NaN" or "Infinity"; finite ones
     * get two decimals in the root locale, so 2.5 shows as "2.50" with a dot whatever the player's
     * locale.
     */
    private static String formatSnapshotNumber(double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Gives the full Double.toString text for editing, so precision is not lost when the field is
     * prefilled: 0.1 becomes "0.1" and 1e-7 becomes "1.0E-7".
     */
    private static String formatEditNumber(double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        return Double.toString(value);
    }

    private enum Mode {
        INPUTS,
        OUTPUTS
    }

    /**
     * Rebuilds the full Vec3 or Quaternion from the shared axis array at the time it is called.
     */
    private interface SignalValueSupplier {
        SignalValue get();
    }

    /**
     * Colour sets for the panel as ARGB ints, turned into rounded textures through rect.
     */
    public enum Theme {
        LUACUIT(
            0xFF27324A,
            0xFFF2F5FA,
            0xFFE9EEF5,
            0xFFFFFFFF,
            0xFF66718D,
            0xFFE6EBF3,
            0xFFF1F5FB,
            0xFFD6DEE9,
            0xFFF7FAFE,
            56f
        ),
        CIRCUIT(
            0xFFFFFFFF,
            0xFF000000,
            0xFF202020,
            0xFF303030,
            0xFF808080,
            0xFF303030,
            0xFF4D89A8,
            0xFF202020,
            0xFF2A2A2A,
            42f
        );

        private final int textColor;
        private final int rootColor;
        private final int panelColor;
        private final int fieldColor;
        private final int borderColor;
        private final int buttonColor;
        private final int buttonHoverColor;
        private final int buttonSelectedColor;
        private final int portPanelColor;
        private final float nameWidth;

        Theme(
                int textColor,
                int rootColor,
                int panelColor,
                int fieldColor,
                int borderColor,
                int buttonColor,
                int buttonHoverColor,
                int buttonSelectedColor,
                int portPanelColor,
                float nameWidth
        ) {
            this.textColor = textColor;
            this.rootColor = rootColor;
            this.panelColor = panelColor;
            this.fieldColor = fieldColor;
            this.borderColor = borderColor;
            this.buttonColor = buttonColor;
            this.buttonHoverColor = buttonHoverColor;
            this.buttonSelectedColor = buttonSelectedColor;
            this.portPanelColor = portPanelColor;
            this.nameWidth = nameWidth;
        }

        int textColor() {
            return textColor;
        }

        float nameWidth() {
            return nameWidth;
        }

        IGuiTexture panelTexture() {
            return rect(panelColor);
        }

        IGuiTexture portPanelTexture() {
            return rect(portPanelColor);
        }

        IGuiTexture portPanelHoverTexture() {
            return rect(buttonHoverColor);
        }

        IGuiTexture overlayTexture() {
            return rect(rootColor);
        }

        IGuiTexture fieldTexture() {
            return rect(fieldColor);
        }

        /**
         * Selected takes priority over hover, so a selected button keeps its selected colour while
         * hovered.
         */
        IGuiTexture buttonTexture(boolean selected, boolean hover) {
            return rect(selected ? buttonSelectedColor : (hover ? buttonHoverColor : buttonColor));
        }

        /**
         * Every theme texture is a rectangle filled with the given colour, with corner radius 2
         * and a 1-pixel border in the theme's borderColor.
         */
        private IGuiTexture rect(int color) {
            return SDFRectTexture.of(color)
                .setBorderColor(borderColor)
                .setRadius(2f)
                .setStroke(1f);
        }
    }
}
