/*
 * Lets a player pick a device and port from a catalog supplied by a Backend, expose that port, and
 * remove entries from the list of exposed ports; it also mirrors and edits a display name. The
 * Backend is the only source of data and the only target of changes. Every screen tick and server
 * tick calls refresh, which reads the backend, corrects the local selection, and asks BusUiLogic
 * for the entries and selection status. Widgets are rewritten only when a value differs from the
 * matching last* cache. Selector changes and button clicks also call refresh at once, so the panel
 * updates without waiting for the next tick.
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
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortEntry;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSpec;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiDevice;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiLogic;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiMessage;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiPort;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiSelectionStatus;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class BusExposeControl extends UIElement {
   /**
    * Fixed width of the whole control; the selector row fits inside it: device 92 + port 82 + type
    * 34 + two 2-unit gaps = 212.
    */
   public static final float PANEL_WIDTH = 220.0F;
   private static final float TITLE_HEIGHT = 14.0F;
   private static final float ROW_HEIGHT = 14.0F;
   private static final float GAP = 4.0F;
   private static final float DEVICE_WIDTH = 92.0F;
   private static final float PORT_WIDTH = 82.0F;
   private static final float TYPE_WIDTH = 34.0F;
   private static final float NAME_LABEL_WIDTH = 34.0F;
   private static final float LIST_HEIGHT = 108.0F;
   private static final float REMOVE_WIDTH = 12.0F;
   private static final float EXPOSE_WIDTH = 52.0F;
   private final BusExposeControl.Backend backend;
   private final Label title = textLabel(Horizontal.LEFT, true);
   /**
    * The 184 width is chosen so the name row fills the panel exactly: label 34 + gap 2 + field 184
    * = 220.
    */
   private final TextField nameField = textField("bus_name", 184.0F);
   private final Selector<String> deviceSelector = new Selector<>();
   private final Selector<String> portSelector = new Selector<>();
   private final UIElement typeBox = fieldBox(TYPE_WIDTH);
   private final Label typeLabel = bareLabel(Horizontal.CENTER);
   private final Label diagnosticLabel = valueLabel(Horizontal.LEFT);
   private final Button exposeButton = textButton(SynaxisUiText.text("bus.action.expose"));
   private final ScrollerView exposedList = new ScrollerView();
   /**
    * Working selection, where an empty string means none; syncLocalSelection rewrites both fields
    * at the start of every refresh.
    */
   private String selectedDevice = "";
   private String selectedPort = "";
   /**
    * The last* fields hold what the previous refresh wrote into the widgets; refresh compares
    * against them so unchanged widgets, selectors and list rows are not rebuilt each tick.
    */
   private BusUiCatalog lastCatalog;
   private String lastSelectedDevice;
   private String lastSelectedPort;
   private List<BusExposedPortEntry> lastEntries;
   private String lastDisplayName;
   private String lastTypeText;
   private BusUiMessage lastDiagnosticMessage;
   private boolean lastExposeActive;

   public BusExposeControl(BusExposeControl.Backend backend) {
      this(backend, true);
   }

   public BusExposeControl(BusExposeControl.Backend backend, boolean showTitle) {
      // Caches start at empty values, so the first refresh updates only the widgets whose backend
      // values differ from empty; for example, an EMPTY catalog with no selection leaves the
      // selectors untouched.
      this.lastCatalog = BusUiCatalog.EMPTY;
      this.lastSelectedDevice = "";
      this.lastSelectedPort = "";
      this.lastEntries = List.of();
      this.lastDisplayName = "";
      this.lastTypeText = "";
      this.lastDiagnosticMessage = BusUiMessage.EMPTY;
      this.backend = Objects.requireNonNull(backend, "backend");
      this.setId("bus_expose_control");
      this.layout(layout -> {
         layout.width(PANEL_WIDTH);
         layout.heightAuto();
         layout.flexDirection(FlexDirection.COLUMN);
         layout.gapAll(GAP);
      });
      // With showTitle false the title and name row are never attached, although refresh still
      // keeps the hidden name field's text current.
      if (showTitle) {
         this.title.setText(backend.title());
         this.title.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(TITLE_HEIGHT);
         });
      }

      UIElement nameRow = row("bus_name_row");
      nameRow.addChildren(new UIElement[]{fieldLabel(SynaxisUiText.text("common.field.name"), NAME_LABEL_WIDTH), this.nameField});
      UIElement selectors = new UIElement().layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(ROW_HEIGHT);
         layout.flexDirection(FlexDirection.ROW);
         layout.alignItems(AlignItems.CENTER);
         layout.gapAll(2.0F);
      });
      configureSelector(this.deviceSelector, DEVICE_WIDTH);
      configureSelector(this.portSelector, PORT_WIDTH);
      this.typeLabel.setText(Component.literal("---"));
      this.typeLabel.layout(layout -> {
         layout.widthPercent(100.0F);
         layout.heightPercent(100.0F);
      });
      this.typeBox.addChild(this.typeLabel);
      selectors.addChildren(new UIElement[]{this.deviceSelector, this.portSelector, this.typeBox});
      this.diagnosticLabel.layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(ROW_HEIGHT);
      });
      this.exposeButton.layout(layout -> {
         layout.width(EXPOSE_WIDTH);
         layout.height(ROW_HEIGHT);
      });
      // lastExposeActive starts false, so the button starts inactive until a refresh reports
      // canExpose.
      this.exposeButton.setActive(this.lastExposeActive);
      // Sends the current selection to the backend, then refreshes at once so the new entry and
      // status appear in the same frame.
      this.exposeButton.setOnClick(event -> {
         backend.expose(this.selectedDevice, this.selectedPort);
         this.refresh();
      });
      this.configureBindings();
      this.configureScrollList();
      // Fills the list with the empty placeholder before the first refresh, since lastEntries
      // starts empty and refresh only rebuilds on a change.
      this.rebuildExposedRows(this.lastEntries);
      if (showTitle) {
         this.addChild(this.title);
         this.addChild(nameRow);
      }

      this.addChildren(new UIElement[]{selectors, this.diagnosticLabel, this.exposeButton, this.exposedList});
   }

   /**
    * Both tick hooks refresh, so backend state is polled every tick on whichever side ticks this
    * element.
    */
   @Override
   public void screenTick() {
      super.screenTick();
      this.refresh();
   }

   @Override
   public void serverTick() {
      super.serverTick();
      this.refresh();
   }

   private void configureBindings() {
      // A device change clears the port so that syncLocalSelection falls back to the new device's
      // first port.
      this.deviceSelector.setOnValueChanged(value -> {
         this.selectedDevice = value == null ? "" : value;
         this.selectedPort = "";
         this.refresh();
      });
      this.portSelector.setOnValueChanged(value -> {
         this.selectedPort = value == null ? "" : value;
         this.refresh();
      });
      // Every text change is forwarded to the backend, with a null text sent as an empty name.
      this.nameField.setTextResponder(value -> this.backend.rename(value == null ? "" : value));
      // Candidate rows are labeled from the current catalog when the row is built; an id that is
      // not in the catalog shows "---".
      this.deviceSelector.setCandidateUIProvider(candidate -> optionLabel(this.deviceLabel((String)candidate)));
      this.portSelector.setCandidateUIProvider(candidate -> optionLabel(this.portLabel((String)candidate)));
   }

   private void configureScrollList() {
      this.exposedList.layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(LIST_HEIGHT);
      });
      this.exposedList.style(style -> style.backgroundTexture(BusUiStyle.panelBackground()));
      this.exposedList.viewContainer(container -> container.layout(layout -> {
         layout.widthPercent(100.0F);
         layout.heightAuto();
         layout.flexDirection(FlexDirection.COLUMN);
         layout.gapAll(2.0F);
      }));
      this.exposedList.horizontalScroller(scroller -> scroller.setDisplay(false));
      this.exposedList.verticalScroller(scroller -> scroller.layout(layout -> {
         layout.width(4.0F);
         layout.heightPercent(100.0F);
      }));
   }

   /**
    * The order matters: the selection is corrected before status and entries are computed and
    * before it is compared to the caches, and the caches are updated only at the end so every
    * comparison sees the previous refresh.
    */
   private void refresh() {
      BusUiCatalog catalog = this.catalog();
      this.syncLocalSelection(catalog);
      List<BusExposedPortEntry> entries = BusUiLogic.exposedEntries(catalog, this.enabledInputs(), this.enabledOutputs());
      BusUiSelectionStatus status = BusUiLogic.selectionStatus(
         catalog, this.selectedDevice, this.selectedPort, this.enabledInputs(), this.enabledOutputs()
      );
      String displayName = this.backend.displayName();
      // The name field is overwritten only when the backend's name differs from the last name
      // written, so it is not reset on every tick.
      if (!Objects.equals(this.lastDisplayName, displayName)) {
         this.lastDisplayName = displayName == null ? "" : displayName;
         this.nameField.setText(this.lastDisplayName, false);
      }

      // Device candidates depend on the catalog and on the selected device only; the port selector
      // below also depends on the selected port.
      if (!Objects.equals(this.lastCatalog, catalog) || !Objects.equals(this.lastSelectedDevice, this.selectedDevice)) {
         this.updateDeviceSelector(catalog, this.selectedDevice);
      }

      if (!Objects.equals(this.lastCatalog, catalog)
         || !Objects.equals(this.lastSelectedDevice, this.selectedDevice)
         || !Objects.equals(this.lastSelectedPort, this.selectedPort)) {
         this.updatePortSelector(catalog, this.selectedDevice, this.selectedPort);
      }

      if (!Objects.equals(this.lastTypeText, status.typeLabel())) {
         this.lastTypeText = status.typeLabel();
         this.typeLabel.setText(Component.literal(status.typeLabel()));
      }

      if (!Objects.equals(this.lastDiagnosticMessage, status.diagnosticMessage())) {
         this.lastDiagnosticMessage = status.diagnosticMessage();
         this.diagnosticLabel.setText(status.diagnosticMessage().component());
      }

      if (this.lastExposeActive != status.canExpose()) {
         this.lastExposeActive = status.canExpose();
         this.exposeButton.setActive(status.canExpose());
      }

      // Relies on List equality of the entries, so a rebuild happens only when an entry is added,
      // removed, reordered or changes value.
      if (!Objects.equals(this.lastEntries, entries)) {
         this.lastEntries = entries;
         this.rebuildExposedRows(entries);
      }

      this.lastCatalog = catalog;
      this.lastSelectedDevice = this.selectedDevice == null ? "" : this.selectedDevice;
      this.lastSelectedPort = this.selectedPort == null ? "" : this.selectedPort;
   }

   // Falls back to the first device and its first port when the current selection is not in the catalog.
   private void syncLocalSelection(BusUiCatalog catalog) {
      // A null or empty catalog clears both selections, which leaves canExpose to BusUiLogic with
      // blank ids.
      if (catalog != null && !catalog.devices().isEmpty()) {
         // Trimming means " dev1 " matches device "dev1"; the trimmed id is what gets stored.
         String nextDevice = this.selectedDevice == null ? "" : this.selectedDevice.trim();
         Optional<BusUiDevice> device = catalog.device(nextDevice);
         // Example: a selection of "a" with catalog devices [x, y] becomes x, and the port becomes
         // x's first port key, or "" when x has no ports.
         if (device.isEmpty()) {
            nextDevice = catalog.devices().getFirst().instanceId();
            device = catalog.device(nextDevice);
         }

         String nextPort = this.selectedPort == null ? "" : this.selectedPort.trim();
         if (device.isPresent()) {
            Optional<BusUiPort> port = device.get().port(nextPort);
            if (port.isEmpty()) {
               nextPort = device.get().ports().isEmpty() ? "" : device.get().ports().getFirst().key();
            }
         } else {
            nextPort = "";
         }

         this.selectedDevice = nextDevice;
         this.selectedPort = nextPort;
      } else {
         this.selectedDevice = "";
         this.selectedPort = "";
      }
   }

   private void updateDeviceSelector(BusUiCatalog catalog, String selectedDevice) {
      // Candidates are instance ids; the visible text comes from deviceLabel through the candidate
      // UI provider.
      List<String> candidates = catalog == null ? List.of() : catalog.devices().stream().map(BusUiDevice::instanceId).toList();
      this.deviceSelector.setCandidates(candidates);
      // A selection that is not among the candidates is passed as null, so the selector shows
      // nothing rather than a stale id.
      this.deviceSelector.setSelected(candidates.contains(selectedDevice) ? selectedDevice : null, false);
   }

   private void updatePortSelector(BusUiCatalog catalog, String selectedDevice, String selectedPort) {
      // An unknown device gives an empty Optional, so the port list is empty.
      List<String> candidates = catalog == null
         ? List.of()
         : catalog.device(selectedDevice).stream().flatMap(device -> device.ports().stream()).map(BusUiPort::key).toList();
      this.portSelector.setCandidates(candidates);
      this.portSelector.setSelected(candidates.contains(selectedPort) ? selectedPort : null, false);
   }

   private void rebuildExposedRows(List<BusExposedPortEntry> entries) {
      // Every row is discarded and rebuilt; each row's remove button captures its own entry, so
      // rows must be rebuilt whenever the entries change.
      this.exposedList.clearAllScrollViewChildren();
      if (entries.isEmpty()) {
         Label empty = valueLabel(Horizontal.LEFT);
         empty.setText(SynaxisUiText.text("bus.empty.no_exposed_ports"));
         empty.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(ROW_HEIGHT);
         });
         this.exposedList.addScrollViewChild(empty);
      } else {
         entries.forEach(entry -> this.exposedList.addScrollViewChild(this.exposedRow(entry)));
      }
   }

   /**
    * One row per exposed entry: remove button 12 + gap 2 + text 200 = 214, which fits inside the
    * panel.
    */
   private UIElement exposedRow(BusExposedPortEntry entry) {
      UIElement row = new UIElement()
         .layout(
            layout -> {
               layout.widthPercent(100.0F);
               layout.height(ROW_HEIGHT);
               layout.flexDirection(FlexDirection.ROW);
               layout.alignItems(AlignItems.CENTER);
               layout.gapAll(2.0F);
            }
         );
      Button remove = textButton(SynaxisUiText.text("bus.action.remove_short"));
      remove.layout(layout -> {
         layout.width(REMOVE_WIDTH);
         layout.height(ROW_HEIGHT);
      });
      // Removes by the entry's ref, then refreshes so the row disappears without waiting for a
      // tick.
      remove.setOnClick(event -> {
         this.backend.remove(entry.ref());
         this.refresh();
      });
      Label text = valueLabel(Horizontal.LEFT);
      text.setText(this.exposedText(entry));
      text.layout(layout -> {
         layout.width(200.0F);
         layout.height(ROW_HEIGHT);
      });
      row.addChildren(new UIElement[]{remove, text});
      return row;
   }

   /**
    * Example: direction label D, device Pump, port flow and mode M give "D Pump:flow [M]",
    * followed by the missing-status text when entry.missing() is true.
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
    * Looks up the catalog afresh for each candidate and falls back to "---" for an unknown id.
    */
   private Component deviceLabel(String instanceId) {
      Optional<BusUiDevice> device = this.catalog().device(instanceId);
      return Component.literal(device.map(BusUiDevice::displayName).orElse("---"));
   }

   /**
    * Resolves the key against the currently selected device, matching the candidates that
    * updatePortSelector built for that device.
    */
   private Component portLabel(String portKey) {
      Optional<BusUiPort> port = this.catalog().port(this.selectedDevice, portKey);
      return Component.literal(port.map(BusUiPort::portName).orElse("---"));
   }

   /**
    * Null results from the backend are replaced with EMPTY or empty lists here, so the rest of the
    * class never handles null.
    */
   private BusUiCatalog catalog() {
      BusUiCatalog catalog = this.backend.catalog();
      return catalog == null ? BusUiCatalog.EMPTY : catalog;
   }

   private List<BusPortSpec> enabledInputs() {
      List<BusPortSpec> inputs = this.backend.enabledInputs();
      return inputs == null ? List.of() : inputs;
   }

   private List<BusPortSpec> enabledOutputs() {
      List<BusPortSpec> outputs = this.backend.enabledOutputs();
      return outputs == null ? List.of() : outputs;
   }

   /**
    * Shared styling for both selectors: the dropdown shows at most 8 items in a 96-unit scroller
    * and closes after a pick.
    */
   private static void configureSelector(Selector<String> selector, float width) {
      selector.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
      selector.dialog.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
      selector.listView.style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
      selector.scrollerView.style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
      selector.selectorStyle(
         style -> style.focusOverlay(SynaxisGuiTextures.selectorFocusOverlay()).maxItemCount(8).scrollerViewHeight(96.0F).closeAfterSelect(true)
      );
      selector.layout(layout -> {
         layout.width(width);
         layout.height(ROW_HEIGHT);
      });
   }

   /**
    * Buttons get separate base, hover and pressed textures built from the three button colors.
    */
   private static Button textButton(Component text) {
      Button button = new Button();
      button.setText(text);
      button.buttonStyle(
         style -> style.baseTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_COLOR))
            .hoverTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_HOVER_COLOR))
            .pressedTexture(BusUiStyle.buttonTexture(BusUiStyle.BUTTON_PRESSED_COLOR))
      );
      button.textStyle(
         style -> style.textColor(BusUiStyle.TEXT_COLOR).textShadow(false).fontSize(8.0F).textAlignHorizontal(Horizontal.CENTER).textAlignVertical(Vertical.CENTER)
      );
      return button;
   }

   private static UIElement row(String id) {
      return new UIElement().setId(id).layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(ROW_HEIGHT);
         layout.flexDirection(FlexDirection.ROW);
         layout.alignItems(AlignItems.CENTER);
         layout.gapAll(2.0F);
      });
   }

   /**
    * The field keeps its fixed width, with 2 units of horizontal and 1 unit of vertical padding
    * inside it.
    */
   private static TextField textField(String id, float width) {
      TextField textField = new TextField();
      textField.setId(id);
      textField.style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
      textField.textFieldStyle(
         style -> style.textColor(BusUiStyle.TEXT_COLOR)
            .cursorColor(BusUiStyle.TEXT_COLOR)
            .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
            .placeholder(Component.literal("Name"))
            .textShadow(false)
            .fontSize(8.0F)
      );
      textField.layout(layout -> {
         layout.width(width);
         layout.height(ROW_HEIGHT);
         layout.paddingHorizontal(2.0F);
         layout.paddingVertical(1.0F);
      });
      return textField;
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
    * A value label has the panel background, while a bare label (bareBackground true) has an empty
    * texture.
    */
   private static Label valueLabel(Horizontal align) {
      return textLabel(align, false);
   }

   private static Label bareLabel(Horizontal align) {
      return textLabel(align, true);
   }

   private static UIElement fieldBox(float width) {
      return new UIElement()
         .layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
         })
         .style(style -> style.backgroundTexture(BusUiStyle.fieldBackground()));
   }

   /**
    * Adaptive sizing is off, so the label keeps its layout size; with hover-roll wrap, text longer
    * than the width scrolls while hovered, and hidden overflow keeps it inside the label.
    */
   private static Label textLabel(Horizontal align, boolean bareBackground) {
      Label label = new Label();
      label.setText(Component.empty());
      label.style(style -> style.backgroundTexture(bareBackground ? IGuiTexture.EMPTY : BusUiStyle.panelBackground()).overflowVisible(false));
      label.textStyle(
         style -> style.adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0F)
            .textColor(BusUiStyle.TEXT_COLOR)
            .textShadow(false)
            .fontSize(8.0F)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER)
      );
      return label;
   }

   /**
    * The outer element hides overflow so rolling option text stays within its dropdown row.
    */
   private static UIElement optionLabel(Component text) {
      UIElement clip = new UIElement().layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(ROW_HEIGHT);
      }).style(style -> style.overflowVisible(false));
      Label label = new Label();
      label.setText(text);
      label.textStyle(
         style -> style.adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0F)
            .textColor(BusUiStyle.TEXT_COLOR)
            .textShadow(false)
            .fontSize(8.0F)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER)
      );
      label.style(style -> style.overflowVisible(false));
      label.layout(layout -> {
         layout.widthPercent(100.0F);
         layout.height(ROW_HEIGHT);
      });
      clip.addChild(label);
      return clip;
   }

   /**
    * Supplies all data and performs all changes for the control; every getter is polled on each
    * refresh, and null returns are tolerated.
    */
   public interface Backend {
      Component title();

      /**
       * By default the editable name is the title's plain string, or "" when there is no title.
       */
      default String displayName() {
         Component title = this.title();
         return title == null ? "" : title.getString();
      }

      BusUiCatalog catalog();

      List<BusPortSpec> enabledInputs();

      List<BusPortSpec> enabledOutputs();

      void expose(String deviceId, String portKey);

      void remove(BusExposedPortRef ref);

      /**
       * The default does nothing, so name edits are dropped unless an implementation overrides
       * this.
       */
      default void rename(String name) {
      }
   }
}
