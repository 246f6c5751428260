/*
 * Lets a player pick a device and one of its ports from the bus catalog held in the block entity's
 * state, and shows that port's type, an info line and a diagnostic line. An expose button sends
 * the chosen pair as a command, and a scrolling list shows the exposed ports, each with a remove
 * button that sends its own command. refresh ties this together. It runs on every screen tick, on
 * every server tick and after each selector change. It first fixes the local device and port
 * choice against the catalog, then asks BusUiLogic for the entry list and selection status. It
 * only touches widgets whose inputs differ from the values cached by the previous refresh.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortEntry;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSelection;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiDevice;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiLogic;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiMessage;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiPort;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiSelectionStatus;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public final class BusExposePanel extends UIElement {
    private static final float PANEL_WIDTH = 220f;
    private static final float TITLE_HEIGHT = 14f;
    private static final float ROW_HEIGHT = 14f;
    private static final float GAP = 4f;
    private static final float DEVICE_WIDTH = 92f;
    private static final float PORT_WIDTH = 82f;
    private static final float TYPE_WIDTH = 34f;
    private static final float LIST_HEIGHT = 108f;
    private static final float REMOVE_WIDTH = 12f;
    private static final float EXPOSE_WIDTH = 52f;

    private final CimulinkEndpointBlockEntity blockEntity;
    private final Player player;
    /**
     * The title has no background, unlike the value labels below it.
     */
    private final Label title = textLabel(Horizontal.LEFT, true);
    private final Selector<String> deviceSelector = new Selector<>();
    private final Selector<String> portSelector = new Selector<>();
    private final UIElement typeBox = fieldBox(TYPE_WIDTH);
    private final Label typeLabel = bareLabel(Horizontal.CENTER);
    private final Label infoLabel = valueLabel(Horizontal.LEFT);
    private final Label diagnosticLabel = valueLabel(Horizontal.LEFT);
    private final Button exposeButton = textButton(SynaxisUiText.text("bus.action.expose"));
    private final ScrollerView exposedList = new ScrollerView();

    /**
     * The local choice of device and port, with an empty string meaning none. syncLocalSelection
     * replaces these on every refresh, so they always name a catalog entry or are empty.
     */
    private String selectedDevice = "";
    private String selectedPort = "";
    /**
     * The last* fields are comparison baselines for refresh. lastEntries starts as null, so the
     * first refresh always builds the list. lastExposeActive starts as true, so setActive is only
     * called on the first refresh when the status says the port cannot be exposed. If the catalog
     * equals EMPTY and nothing is selected, the selectors are left as they are on the first
     * refresh.
     */
    private BusUiCatalog lastCatalog = BusUiCatalog.EMPTY;
    private String lastSelectedDevice = "";
    private String lastSelectedPort = "";
    private List<BusExposedPortEntry> lastEntries = null;
    private String lastTypeText = "";
    private BusUiMessage lastInfoMessage = BusUiMessage.EMPTY;
    private BusUiMessage lastDiagnosticMessage = BusUiMessage.EMPTY;
    private boolean lastExposeActive = true;

    public BusExposePanel(CimulinkEndpointBlockEntity blockEntity, Player player) {
        this.blockEntity = blockEntity;
        this.player = player;
        setId("bus_expose_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(GAP);
        });

        // The display name is read only once, here, and refresh never updates it.
        title.setText(Component.literal(blockEntity.displayName()));
        title.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(TITLE_HEIGHT);
        });

        UIElement selectors = new UIElement().layout(layout -> {
            layout.widthPercent(100f);
            layout.height(TITLE_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2f);
        });
        configureSelector(deviceSelector, DEVICE_WIDTH);
        configureSelector(portSelector, PORT_WIDTH);
        // A placeholder until a refresh finds a type label that differs from the empty cached
        // text.
        typeLabel.setText(Component.literal("---"));
        typeLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.heightPercent(100f);
        });
        typeBox.addChild(typeLabel);
        selectors.addChildren(deviceSelector, portSelector, typeBox);

        infoLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        diagnosticLabel.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });

        exposeButton.layout(layout -> {
            layout.width(EXPOSE_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        // The command carries whatever selectedDevice and selectedPort hold at click time, which
        // is the pair the last refresh reconciled.
        exposeButton.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                BusKinds.EXPOSE_SELECTED_BUS_PORT,
                new BusPortSelection(selectedDevice, selectedPort)
        ));

        configureBindings();
        configureScrollList();
        addChildren(title, selectors, infoLabel, diagnosticLabel, exposeButton, exposedList);
    }

    /**
     * Refreshing on both screen and server ticks keeps the panel following catalog and state
     * changes on whichever side it runs.
     */
    @Override
    public void screenTick() {
        super.screenTick();
        refresh();
    }

    @Override
    public void serverTick() {
        super.serverTick();
        refresh();
    }

    private void configureBindings() {
        // Choosing a device clears the port, so the next sync falls back to that device's first
        // port. A null value becomes an empty string, which makes the sync pick the catalog's
        // first device.
        deviceSelector.setOnValueChanged(value -> {
            selectedDevice = value == null ? "" : value;
            selectedPort = "";
            refresh();
        });
        portSelector.setOnValueChanged(value -> {
            selectedPort = value == null ? "" : value;
            refresh();
        });
        // Candidates are device instance ids and port keys, so the dropdown entries turn them into
        // display names. The value is cast back to String for that.
        deviceSelector.setCandidateUIProvider(value -> optionLabel(deviceLabel((String) value)));
        portSelector.setCandidateUIProvider(value -> optionLabel(portLabel((String) value)));
    }

    private void configureScrollList() {
        exposedList.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(LIST_HEIGHT);
        });
        exposedList.style(style -> style.backgroundTexture(BusUiStyle.panelBackground()));
        exposedList.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100f);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2f);
        }));
        // Only vertical scrolling is offered, with a 4-unit-wide bar spanning the list's height.
        exposedList.horizontalScroller(scroller -> scroller.setDisplay(false));
        exposedList.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4f);
            layout.heightPercent(100f);
        }));
    }

    /**
     * Selection is synced before anything else, so the status, the selectors and the expose
     * command all see a device and port that exist in the current catalog. Widget updates come
     * next, and the baselines are recorded last, so each comparison sees the previous refresh's
     * values.
     */
    private void refresh() {
        BusUiCatalog catalog = blockEntity.getState(BusKinds.BUS_UI_CATALOG);
        syncLocalSelection(catalog);
        List<BusExposedPortEntry> entries = BusUiLogic.exposedEntries(
                catalog,
                blockEntity.getState(BusKinds.BUS_ENABLED_INPUTS),
                blockEntity.getState(BusKinds.BUS_ENABLED_OUTPUTS)
        );
        BusUiSelectionStatus status = BusUiLogic.selectionStatus(
                catalog,
                selectedDevice,
                selectedPort,
                blockEntity.getState(BusKinds.BUS_ENABLED_INPUTS),
                blockEntity.getState(BusKinds.BUS_ENABLED_OUTPUTS)
        );

        // The device selector is rebuilt only when the catalog or the chosen device changes. The
        // port selector is also rebuilt when only the port changes. For example, picking another
        // port on the same device reaches only updatePortSelector.
        if (!Objects.equals(lastCatalog, catalog) || !Objects.equals(lastSelectedDevice, selectedDevice)) {
            updateDeviceSelector(catalog, selectedDevice);
        }
        if (!Objects.equals(lastCatalog, catalog)
                || !Objects.equals(lastSelectedDevice, selectedDevice)
                || !Objects.equals(lastSelectedPort, selectedPort)) {
            updatePortSelector(catalog, selectedDevice, selectedPort);
        }
        if (!Objects.equals(lastTypeText, status.typeLabel())) {
            lastTypeText = status.typeLabel();
            typeLabel.setText(Component.literal(status.typeLabel()));
        }
        if (!Objects.equals(lastInfoMessage, status.infoMessage())) {
            lastInfoMessage = status.infoMessage();
            infoLabel.setText(status.infoMessage().component());
        }
        if (!Objects.equals(lastDiagnosticMessage, status.diagnosticMessage())) {
            lastDiagnosticMessage = status.diagnosticMessage();
            diagnosticLabel.setText(status.diagnosticMessage().component());
        }
        if (lastExposeActive != status.canExpose()) {
            lastExposeActive = status.canExpose();
            exposeButton.setActive(status.canExpose());
        }
        // The row list is rebuilt only when the entries differ by equals, which avoids recreating
        // row widgets every tick.
        if (!Objects.equals(lastEntries, entries)) {
            lastEntries = entries;
            rebuildExposedRows(entries);
        }
        lastCatalog = catalog;
        // The null guards keep the baselines as strings that can be compared with the empty-string
        // defaults.
        lastSelectedDevice = selectedDevice == null ? "" : selectedDevice;
        lastSelectedPort = selectedPort == null ? "" : selectedPort;
    }

    /**
     * Example: the catalog has devices d1 and d2, and selectedDevice is "x". The device becomes d1
     * and, if the port is unknown, d1's first port key, or an empty string if d1 has no ports. Ids
     * are trimmed before lookup, and a null or empty catalog clears both.
     */
    private void syncLocalSelection(BusUiCatalog catalog) {
        if (catalog == null || catalog.devices().isEmpty()) {
            selectedDevice = "";
            selectedPort = "";
            return;
        }
        String nextDevice = selectedDevice == null ? "" : selectedDevice.trim();
        Optional<BusUiDevice> device = catalog.device(nextDevice);
        if (device.isEmpty()) {
            nextDevice = catalog.devices().getFirst().instanceId();
            device = catalog.device(nextDevice);
        }
        String nextPort = selectedPort == null ? "" : selectedPort.trim();
        // The device can still be absent if looking up the first device's own id fails, in which
        // case the port is cleared.
        if (device.isPresent()) {
            Optional<BusUiPort> port = device.get().port(nextPort);
            if (port.isEmpty()) {
                nextPort = device.get().ports().isEmpty() ? "" : device.get().ports().getFirst().key();
            }
        } else {
            nextPort = "";
        }
        selectedDevice = nextDevice;
        selectedPort = nextPort;
    }

    private void updateDeviceSelector(BusUiCatalog catalog, String selectedDevice) {
        List<String> candidates = catalog == null
                ? List.of()
                : catalog.devices().stream().map(BusUiDevice::instanceId).toList();
        deviceSelector.setCandidates(candidates);
        // A device that is not among the candidates clears the selector to null rather than
        // showing a stale choice.
        deviceSelector.setSelected(candidates.contains(selectedDevice) ? selectedDevice : null, false);
    }

    private void updatePortSelector(BusUiCatalog catalog, String selectedDevice, String selectedPort) {
        // catalog.device yields at most one device, so the candidates are that device's port keys,
        // or an empty list for an unknown device.
        List<String> candidates = catalog == null
                ? List.of()
                : catalog.device(selectedDevice).stream()
                        .flatMap(device -> device.ports().stream())
                        .map(BusUiPort::key)
                        .toList();
        portSelector.setCandidates(candidates);
        portSelector.setSelected(candidates.contains(selectedPort) ? selectedPort : null, false);
    }

    /**
     * Either a single "no exposed ports" label or one row per entry goes into the cleared list.
     */
    private void rebuildExposedRows(List<BusExposedPortEntry> entries) {
        exposedList.clearAllScrollViewChildren();
        if (entries.isEmpty()) {
            Label empty = valueLabel(Horizontal.LEFT);
            empty.setText(SynaxisUiText.text("bus.empty.no_exposed_ports"));
            empty.layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
            });
            exposedList.addScrollViewChild(empty);
            return;
        }
        entries.forEach(entry -> exposedList.addScrollViewChild(exposedRow(entry)));
    }

    /**
     * Each row is a fixed-width remove button and a 200-wide text label. The button captures
     * entry.ref() when the row is built.
     */
    private UIElement exposedRow(BusExposedPortEntry entry) {
        UIElement row = new UIElement().layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2f);
        });
        Button remove = textButton(Component.literal("x"));
        remove.layout(layout -> {
            layout.width(REMOVE_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        remove.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                BusKinds.REMOVE_BUS_EXPOSED_PORT,
                entry.ref()
        ));
        Label text = valueLabel(Horizontal.LEFT);
        text.setText(exposedText(entry));
        text.layout(layout -> {
            layout.width(200f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(remove, text);
        return row;
    }

    /**
     * Builds the text "<direction> <device>:<port> [<mode>]" and adds the translated missing
     * status when the entry is flagged missing.
     */
    private Component exposedText(BusExposedPortEntry entry) {
        StringBuilder builder = new StringBuilder();
        builder.append(entry.ref().directionLabel())
                .append(' ')
                .append(entry.ref().spec().deviceName())
                .append(':')
                .append(entry.ref().spec().plantPortName())
                .append(" [")
                .append(entry.ref().spec().signalMode().displayName())
                .append(']');
        MutableComponent line = Component.literal(builder.toString());
        if (entry.missing()) {
            line.append(" ").append(SynaxisUiText.text("bus.status.missing"));
        }
        return line;
    }

    /**
     * Reads the catalog again when a dropdown entry is built and shows "---" when the id is no
     * longer present.
     */
    private Component deviceLabel(String instanceId) {
        BusUiCatalog catalog = blockEntity.getState(BusKinds.BUS_UI_CATALOG);
        Optional<BusUiDevice> device = catalog == null ? Optional.empty() : catalog.device(instanceId);
        return Component.literal(device.map(BusUiDevice::displayName).orElse("---"));
    }

    private Component portLabel(String portKey) {
        BusUiCatalog catalog = blockEntity.getState(BusKinds.BUS_UI_CATALOG);
        if (catalog == null) {
            return Component.literal("---");
        }
        // Port names are looked up under the current selectedDevice field rather than a parameter,
        // which matches because the port candidates are built for that same device.
        Optional<BusUiPort> port = catalog.port(selectedDevice, portKey);
        return Component.literal(port.map(BusUiPort::portName).orElse("---"));
    }

    /**
     * Fields and dropdown share the field background, while the inner list and scroller stay
     * transparent. The dropdown shows up to 8 items in a 96-high scroller and closes once a value
     * is picked.
     */
    private static void configureSelector(Selector<String> selector, float width) {
        selector.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
        selector.dialog.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
        selector.listView.style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
        selector.scrollerView.style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
        selector.selectorStyle(style -> style
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(8)
                .scrollerViewHeight(96f)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
        });
    }

    /**
     * The three button states differ only in the fill colour passed to BusUiStyle.
     */
    private static Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
                .baseTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_COLOR))
                .hoverTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_HOVER_COLOR))
                .pressedTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_PRESSED_COLOR)));
        button.textStyle(style -> style
                .textColor(BusUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return button;
    }

    /**
     * valueLabel draws a panel background behind the text, while bareLabel draws none.
     */
    private static Label valueLabel(Horizontal align) {
        return textLabel(align, false);
    }

    private static Label bareLabel(Horizontal align) {
        return textLabel(align, true);
    }

    private static UIElement fieldBox(float width) {
        return new UIElement().layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
        }).style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
    }

    /**
     * Labels keep a fixed size and hide overflow. Text too long to fit scrolls on hover instead of
     * wrapping or growing the label.
     */
    private static Label textLabel(Horizontal align, boolean bareBackground) {
        Label label = new Label();
        label.setText(Component.empty());
        label.style(style -> style
                .backgroundTexture(bareBackground ? IGuiTexture.EMPTY : BusUiStyle.panelBackground())
                .overflowVisible(false));
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1f)
                .textColor(BusUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * The outer element hides overflow, so a label whose text scrolls on hover stays inside its
     * dropdown row.
     */
    private static UIElement optionLabel(Component text) {
        UIElement clip = new UIElement().layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        }).style(style -> style.overflowVisible(false));
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1f)
                .textColor(BusUiStyle.TEXT_COLOR)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(ROW_HEIGHT);
        });
        clip.addChild(label);
        return clip;
    }
}
