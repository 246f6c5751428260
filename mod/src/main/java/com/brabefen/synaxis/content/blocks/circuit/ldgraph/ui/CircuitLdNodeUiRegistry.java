/*
 * Maps circuit graph nodes to UI descriptors that adjust how the node editor draws them. A
 * descriptor decides which stored options appear in the node body, which custom controls replace
 * them, how wide port names are, and which option or button sits beside a port. find picks one
 * shared descriptor by the node's runtime class. The descriptors hold no per-node state: they read
 * and write everything through the NodeModel's options, and many call defineNode after a change.
 * Bus and Luacuit nodes also open floating dialogs on the ModularUI root element, a bus port
 * browser and a code editor, built with the shared helpers at the bottom of the class.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.CodeEditor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenTypes;
import com.lowdragmc.lowdraglib2.gui.ui.styletemplate.Sprites;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.content.blocks.cimulink.ui.BusExposeControl;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.BusLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlexibleBooleanLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlipFlopLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ImuLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LowPassFilterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LuacuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Mux2LdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.NestedCircuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PidControllerLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.QuaternionConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealComparatorLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ShifterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Vec3ConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.VectorAdapterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.WeightedSumLdNode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidAntiWindupMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidDerivativeMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSpec;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusSignalMode;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiLogic;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public final class CircuitLdNodeUiRegistry {
    /**
     * One instance per descriptor kind, created once and returned for every matching node.
     * Descriptor classes therefore keep no node-specific fields, and anything a control changes is
     * stored in the NodeModel passed to each call.
     */
    private static final CircuitLdNodeUi BUS = new BusDescriptor();
    private static final CircuitLdNodeUi FLIP_FLOP = new FlipFlopDescriptor();
    private static final CircuitLdNodeUi FLEXIBLE_BOOLEAN = new FlexibleBooleanDescriptor();
    /**
     * Shared by IMU and low-pass filter nodes, which need nothing beyond the default port name
     * width.
     */
    private static final CircuitLdNodeUi FULL_PORT_WIDTH = new FullPortWidthDescriptor();
    private static final CircuitLdNodeUi HIDE_ALL_OPTIONS = new HideAllOptionsDescriptor();
    private static final CircuitLdNodeUi LUACUIT = new LuacuitDescriptor();
    private static final CircuitLdNodeUi MUX2 = new Mux2Descriptor();
    private static final CircuitLdNodeUi PID = new PidControllerDescriptor();
    private static final CircuitLdNodeUi QUATERNION_CONSTANT = new QuaternionConstantDescriptor();
    private static final CircuitLdNodeUi REAL_COMPARATOR = new RealComparatorDescriptor();
    private static final CircuitLdNodeUi SHIFTER = new ShifterDescriptor();
    private static final CircuitLdNodeUi VEC3_CONSTANT = new Vec3ConstantDescriptor();
    private static final CircuitLdNodeUi VECTOR_ADAPTER = new VectorAdapterDescriptor();
    private static final CircuitLdNodeUi WEIGHTED_SUM = new WeightedSumDescriptor();

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private CircuitLdNodeUiRegistry() {
    }

    /**
     * Tests the node against each supported node class in turn and returns the first match. If one
     * of these node classes ever extended another, the earlier check would win. Nodes of any other
     * class get an empty Optional, and so does null, because instanceof is false for null.
     */
    public static Optional<CircuitLdNodeUi> find(Node node) {
        if (node instanceof BusLdNode) {
            return Optional.of(BUS);
        }
        if (node instanceof FlipFlopLdNode) {
            return Optional.of(FLIP_FLOP);
        }
        if (node instanceof FlexibleBooleanLdNode) {
            return Optional.of(FLEXIBLE_BOOLEAN);
        }
        // Two unrelated node classes share one descriptor here because both only need the default
        // port name width.
        if (node instanceof ImuLdNode || node instanceof LowPassFilterLdNode) {
            return Optional.of(FULL_PORT_WIDTH);
        }
        if (node instanceof LuacuitLdNode) {
            return Optional.of(LUACUIT);
        }
        if (node instanceof Mux2LdNode) {
            return Optional.of(MUX2);
        }
        // Nested circuit nodes show none of their options in the body.
        if (node instanceof NestedCircuitLdNode) {
            return Optional.of(HIDE_ALL_OPTIONS);
        }
        if (node instanceof PidControllerLdNode) {
            return Optional.of(PID);
        }
        if (node instanceof QuaternionConstantLdNode) {
            return Optional.of(QUATERNION_CONSTANT);
        }
        if (node instanceof RealComparatorLdNode) {
            return Optional.of(REAL_COMPARATOR);
        }
        if (node instanceof ShifterLdNode) {
            return Optional.of(SHIFTER);
        }
        if (node instanceof Vec3ConstantLdNode) {
            return Optional.of(VEC3_CONSTANT);
        }
        if (node instanceof VectorAdapterLdNode) {
            return Optional.of(VECTOR_ADAPTER);
        }
        if (node instanceof WeightedSumLdNode) {
            return Optional.of(WEIGHTED_SUM);
        }
        return Optional.empty();
    }

    /**
     * Base for descriptors that hide a fixed set of option ids from the generic option rows,
     * usually because the subclass draws its own control for the same option in
     * appendNodeBodyControls. Ids not in the list stay visible.
     */
    private static class HideOptionsDescriptor implements CircuitLdNodeUi {
        private final List<String> hiddenOptions;

        private HideOptionsDescriptor(String... hiddenOptions) {
            // List.of rejects null ids with a NullPointerException and returns an unmodifiable
            // list, so the shared singleton instances cannot change it.
            this.hiddenOptions = List.of(hiddenOptions);
        }

        @Override
        public boolean showNodeOptionInBody(String optionId) {
            // Example: the bus descriptor lists bus_config and bus_signal_mode, so those two ids
            // return false and every other id returns true.
            return !hiddenOptions.contains(optionId);
        }
    }

    private static final class HideAllOptionsDescriptor implements CircuitLdNodeUi {
        @Override
        public boolean showNodeOptionInBody(String optionId) {
            // Returns false for every id, which suppresses all generic option rows for the node.
            return false;
        }
    }

    private static final class FullPortWidthDescriptor implements CircuitLdNodeUi {
        @Override
        public float portNameWidth(PortModel port, float defaultWidth) {
            // Returns the width it is given, unchanged, for every port.
            return defaultWidth;
        }
    }

    /**
     * Replaces the raw bus_config and bus_signal_mode options with a signal cycle, a browser
     * button and two add-port buttons, and gives every bus port an inline remove button. The port
     * list lives in the BusConfig, read with BusLdNode.config and written with
     * BusLdNode.setConfig. Each edit builds a new BusConfig and keeps the scope of the current
     * one.
     */
    private static final class BusDescriptor extends HideOptionsDescriptor {
        /**
         * Fixed size of the floating browser dialog, in layout units. The header height also sets
         * the close button, which is 2 units shorter at 12.
         */
        private static final float BROWSER_WIDTH = 230.0F;
        private static final float BROWSER_HEIGHT = 212.0F;
        private static final float BROWSER_HEADER_HEIGHT = 14.0F;

        private BusDescriptor() {
            super("bus_config", "bus_signal_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            // True for every bus node, whatever the model's state.
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container, CircuitLdGraphUiContext uiContext) {
            // Cycles bus_signal_mode, defaulting to REAL when unset. The mode chosen here is also
            // the one signalMode reads when addPort builds a new spec.
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "bus_signal_mode",
                    BusSignalMode.class,
                    BusSignalMode.REAL,
                    CircuitLdGraphText.option("signal"),
                    mode -> CircuitLdGraphText.signal(mode.signalType())
            ));
            container.addChild(busBrowserButton(nodeModel, uiContext));
            // Adds an input built from the node's bus_device and bus_port options and the current
            // signal mode; see addPort.
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("inputs"),
                    CircuitLdGraphText.action("add_input"),
                    CircuitLdGraphText.tooltip("add_bus_input"),
                    () -> addPort(nodeModel, true)
            ));
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("outputs"),
                    CircuitLdGraphText.action("add_output"),
                    CircuitLdGraphText.tooltip("add_bus_output"),
                    () -> addPort(nodeModel, false)
            ));
        }

        @Override
        public float portNameWidth(PortModel port, float defaultWidth) {
            // Keeps the default port name width so bus port names are not shortened beside the
            // remove button.
            return defaultWidth;
        }

        @Override
        public Optional<UIElement> inlinePortControl(PortModel port) {
            if (!(port.getNodeModel() instanceof NodeModel nodeModel)) {
                return Optional.empty();
            }
            boolean input = nodeModel.getInputsById().get(port.getPortId()) == port;
            boolean output = nodeModel.getOutputsById().get(port.getPortId()) == port;
            if (!input && !output) {
                return Optional.empty();
            }
            // The port id and direction are captured when the button is built. The click applies
            // them to whatever config is current at that moment, so if the port is already gone
            // the config stays equal and the node is not redefined.
            Button remove = new Button()
                    .setText(CircuitLdGraphText.action("remove_short"))
                    .setOnClick(event -> removePort(nodeModel, port.getPortId(), input));
            // A 10 by 10 button with size-8 centred text, small enough to sit beside the port
            // name.
            remove.layout(layout -> layout.width(10).height(10));
            remove.style(style -> style.appendTooltips(CircuitLdGraphText.tooltip("remove_bus_port")));
            remove.textStyle(style -> style
                    .textShadow(false)
                    .fontSize(8)
                    .textAlignHorizontal(Horizontal.CENTER)
                    .textAlignVertical(Vertical.CENTER));
            return Optional.of(remove);
        }

        /**
         * Builds a row 14 high: a label sized to its text, then a Browse button that grows to take
         * the remaining width.
         */
        private static UIElement busBrowserButton(NodeModel nodeModel, CircuitLdGraphUiContext uiContext) {
            UIElement row = new UIElement();
            row.getLayout()
                    .flexDirection(FlexDirection.ROW)
                    .gapAll(2)
                    .flexGrow(1);
            Label label = new Label();
            label.setText(CircuitLdGraphText.option("bus_config"));
            label.getLayout().height(14);
            label.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);
            Button button = new Button();
            button.setText(CircuitLdGraphText.action("browse_bus"));
            button.textStyle(style -> style.textShadow(false));
            button.style(style -> style.appendTooltips(CircuitLdGraphText.tooltip("browse_bus_ports")));
            button.layout(layout -> layout.flexGrow(1).height(14));
            // The button itself is passed as the anchor, so the dialog finds its ModularUI when
            // clicked rather than when built.
            button.setOnClick(event -> openBusBrowser(nodeModel, button, uiContext));
            row.addChildren(label, button);
            return row;
        }

        /**
         * Adds a new browser dialog to the root element of the UI that holds the anchor. If the
         * anchor is not attached to a ModularUI yet, the click does nothing.
         */
        private static void openBusBrowser(NodeModel nodeModel, UIElement anchor, CircuitLdGraphUiContext uiContext) {
            ModularUI modularUI = anchor.getModularUI();
            if (modularUI == null) {
                return;
            }
            modularUI.ui.rootElement.addChild(busBrowserDialog(nodeModel, uiContext));
        }

        /**
         * Writes next only when it differs from the current config. An expose or remove that
         * changes nothing therefore skips setConfig and defineNode.
         */
        private static void applyConfig(NodeModel nodeModel, BusConfig next) {
            BusConfig current = BusLdNode.config(nodeModel);
            if (Objects.equals(current, next)) {
                return;
            }
            BusLdNode.setConfig(nodeModel, next);
            nodeModel.defineNode();
        }

        private static void addPort(NodeModel nodeModel, boolean input) {
            // Builds a spec from the bus_device and bus_port string options (empty when unset) and
            // the current signal mode. It then upserts the spec into the input or output list,
            // stores the config and calls defineNode. An IllegalArgumentException thrown before
            // setConfig leaves the stored config as it was, and the click has no visible effect.
            // Unlike removePort, this path calls defineNode even when the new config equals the
            // old one.
            try {
                BusPortSpec spec = new BusPortSpec(
                        CircuitLdGraphNodeOptions.stringOption(nodeModel, "bus_device", ""),
                        CircuitLdGraphNodeOptions.stringOption(nodeModel, "bus_port", ""),
                        signalMode(nodeModel)
                );
                BusConfig config = BusLdNode.config(nodeModel);
                // The scope and the list for the other direction are carried over unchanged; only
                // the chosen direction's list passes through upsert.
                BusConfig next = input
                        ? new BusConfig(config.scope(), upsert(config.enabledInputs(), spec), config.enabledOutputs())
                        : new BusConfig(config.scope(), config.enabledInputs(), upsert(config.enabledOutputs(), spec));
                BusLdNode.setConfig(nodeModel, next);
                nodeModel.defineNode();
            } catch (IllegalArgumentException ignored) {
                // Invalid port specs are ignored.
            }
        }

        /**
         * Drops every spec in the chosen direction whose wire name for that direction equals the
         * port id, and redefines the node only if something was removed. Example: outputs [a, b],
         * where b's output wire name equals portId, become [a]. A portId that matches nothing
         * gives an equal config and no redefine.
         */
        private static void removePort(NodeModel nodeModel, String portId, boolean input) {
            BusConfig config = BusLdNode.config(nodeModel);
            BusConfig next = input
                    ? new BusConfig(config.scope(), remove(config.enabledInputs(), portId, PortDirection.INPUT), config.enabledOutputs())
                    : new BusConfig(config.scope(), config.enabledInputs(), remove(config.enabledOutputs(), portId, PortDirection.OUTPUT));
            if (!Objects.equals(next, config)) {
                BusLdNode.setConfig(nodeModel, next);
                nodeModel.defineNode();
            }
        }

        private static BusSignalMode signalMode(NodeModel nodeModel) {
            // Reads the same option the signal cycle edits, with REAL as the default when the
            // value is missing.
            return CircuitLdGraphNodeOptions.enumOption(nodeModel, "bus_signal_mode", BusSignalMode.class, BusSignalMode.REAL);
        }

        /**
         * Replaces entries by normalized human name. Every existing spec whose normalized name
         * matches the new spec's is dropped, then the new spec is appended, so updating an entry
         * moves it to the end. Example: [A, B, C] plus a spec B2 whose name normalizes like B's
         * gives [A, C, B2]. A null list counts as empty, and the result is an unmodifiable copy.
         */
        private static List<BusPortSpec> upsert(List<BusPortSpec> specs, BusPortSpec spec) {
            List<BusPortSpec> next = new ArrayList<>();
            String target = BusPortSpec.normalizeHumanName(spec.humanName());
            for (BusPortSpec existing : specs == null ? List.<BusPortSpec>of() : specs) {
                if (!BusPortSpec.normalizeHumanName(existing.humanName()).equals(target)) {
                    next.add(existing);
                }
            }
            next.add(spec);
            return List.copyOf(next);
        }

        private static List<BusPortSpec> remove(List<BusPortSpec> specs, String portId, PortDirection direction) {
            // Null or empty input yields an empty immutable list. Otherwise Stream.toList also
            // returns an unmodifiable list, which matches the lists upsert produces.
            if (specs == null || specs.isEmpty()) {
                return List.of();
            }
            return specs.stream().filter(spec -> !spec.wireName(direction).equals(portId)).toList();
        }

        /**
         * Builds an absolutely positioned panel at (104, 46) from the root's origin. It holds a
         * draggable header with title and close button, then the BusExposeControl. Padding of 5
         * and gaps of 4 fit inside the fixed 230 by 212 size.
         */
        private static UIElement busBrowserDialog(NodeModel nodeModel, CircuitLdGraphUiContext uiContext) {
            UIElement dialog = new UIElement()
                    .setId("circuit_ldgraph_bus_browser_dialog")
                    .layout(layout -> {
                        layout.positionType(TaffyPosition.ABSOLUTE);
                        layout.left(104);
                        layout.top(46);
                        layout.width(BROWSER_WIDTH);
                        layout.height(BROWSER_HEIGHT);
                        layout.paddingAll(5);
                        layout.flexDirection(FlexDirection.COLUMN);
                        layout.gapAll(4);
                    })
                    .style(style -> {
                        style.backgroundTexture(Sprites.BORDER1_RT1);
                        style.overflowVisible(true);
                    })
                    .stopInteractionEventsPropagation();

            UIElement header = new UIElement().layout(layout -> {
                layout.widthPercent(100);
                layout.height(BROWSER_HEADER_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(2);
            });
            Label title = dialogLabel(CircuitLdGraphText.ld("bus_browser.title"), Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1);
                layout.height(BROWSER_HEADER_HEIGHT);
            });
            Button close = iconButton();
            close.layout(layout -> layout.width(14).height(BROWSER_HEADER_HEIGHT - 2));
            // Closing only removes the dialog from the tree. Changes already made through the
            // backend are stored in the node config at once, so none are lost or undone.
            close.setOnClick(event -> dialog.removeSelf());
            header.addChildren(title, close);
            // Dragging the header moves the whole dialog.
            WindowDragHelper.setDragMove(header, dialog, null, null);

            // The control reaches the node only through the backend built below.
            BusExposeControl control = new BusExposeControl(busExposeBackend(nodeModel, uiContext), false);

            dialog.addChildren(header, control);
            return dialog;
        }

        /**
         * Adapts the node model to BusExposeControl. Every getter reads BusLdNode.config again
         * instead of caching, so the lists reflect ports added or removed by the node body buttons
         * while the dialog is open. A null context is replaced with CircuitLdGraphUiContext.EMPTY,
         * so catalog lookups always have a context to call.
         */
        private static BusExposeControl.Backend busExposeBackend(NodeModel nodeModel, CircuitLdGraphUiContext uiContext) {
            CircuitLdGraphUiContext safeContext = uiContext == null ? CircuitLdGraphUiContext.EMPTY : uiContext;
            return new BusExposeControl.Backend() {
                @Override
                public Component title() {
                    return CircuitLdGraphText.ld("bus_browser.title");
                }

                @Override
                public BusUiCatalog catalog() {
                    return safeContext.busCatalog();
                }

                @Override
                public List<BusPortSpec> enabledInputs() {
                    return BusLdNode.config(nodeModel).enabledInputs();
                }

                @Override
                public List<BusPortSpec> enabledOutputs() {
                    return BusLdNode.config(nodeModel).enabledOutputs();
                }

                @Override
                public void expose(String selectedDeviceId, String selectedPortKey) {
                    // BusUiLogic computes the whole next config from the catalog selection and
                    // both current lists. applyConfig then stores it only if it changed.
                    var current = BusLdNode.config(nodeModel);
                    applyConfig(nodeModel, BusUiLogic.applyExpose(
                            safeContext.busCatalog(),
                            selectedDeviceId,
                            selectedPortKey,
                            current.enabledInputs(),
                            current.enabledOutputs()
                    ));
                }

                @Override
                public void remove(BusExposedPortRef ref) {
                    // Removal also goes through applyConfig, so a ref that matches nothing neither
                    // writes the config nor redefines the node.
                    var current = BusLdNode.config(nodeModel);
                    applyConfig(nodeModel, BusUiLogic.removeExposure(
                            current.enabledInputs(),
                            current.enabledOutputs(),
                            ref
                    ));
                }
            };
        }

    }

    /**
     * Hides the raw flip_flop_mode and clock_mode rows and draws cycle buttons for them instead,
     * defaulting to D and EVERY_TICK.
     */
    private static final class FlipFlopDescriptor extends HideOptionsDescriptor {
        private FlipFlopDescriptor() {
            super("flip_flop_mode", "clock_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "flip_flop_mode",
                    FlipFlopMode.class,
                    FlipFlopMode.D,
                    CircuitLdGraphText.option("type"),
                    FlipFlopDescriptor::flipFlopModeLabel
            ));
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "clock_mode",
                    ClockMode.class,
                    ClockMode.EVERY_TICK,
                    CircuitLdGraphText.option("clock"),
                    FlipFlopDescriptor::clockDisplayName
            ));
        }

        private static Component clockDisplayName(ClockMode mode) {
            // Any mode other than RISING_EDGE, null included, is labelled every_tick.
            return CircuitLdGraphText.ld("option." + (mode == ClockMode.RISING_EDGE ? "rising_edge" : "every_tick"));
        }

        private static Component flipFlopModeLabel(FlipFlopMode mode) {
            // Only T gets the t label; D and any other value, including null, read d.
            return CircuitLdGraphText.ld("option." + (mode == FlipFlopMode.T ? "t" : "d"));
        }
    }

    /**
     * Moves each port's invert flag out of the body to sit beside its port, and replaces
     * reduce_mode with a cycle button defaulting to AND.
     */
    private static final class FlexibleBooleanDescriptor extends HideOptionsDescriptor {
        private FlexibleBooleanDescriptor() {
            super("reduce_mode");
        }

        @Override
        public boolean showNodeOptionInBody(String optionId) {
            // An id is hidden when the base list names it or when it is an invert flag. This drops
            // reduce_mode, output_invert and every id starting with input_invert from the body,
            // since those appear inline instead.
            return super.showNodeOptionInBody(optionId) && !isInvertOption(optionId);
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "reduce_mode",
                    BooleanReduceMode.class,
                    BooleanReduceMode.AND,
                    CircuitLdGraphText.option("reduce"),
                    FlexibleBooleanDescriptor::reduceModeLabel
            ));
        }

        @Override
        public Optional<String> inlineOptionId(PortModel port) {
            int inputIndex = inputIndex(port.getPortId());
            if (inputIndex >= 0) {
                return Optional.of(CircuitLdGraphTypes.inputInvertOption(inputIndex));
            }
            if ("out".equals(port.getPortId())) {
                return Optional.of("output_invert");
            }
            return Optional.empty();
        }

        @Override
        public Component inlineOptionDisplayName(PortModel port, String optionId, Component fallback) {
            // Invert toggles get an empty name, so no text label is drawn for them. Other options
            // keep the fallback the caller passes in.
            return isInvertOption(optionId) ? Component.empty() : fallback;
        }

        @Override
        public Optional<Component> inlineOptionTooltip(PortModel port, String optionId) {
            if (!isInvertOption(optionId)) {
                return Optional.empty();
            }
            // Input and output inverts get different tooltips, chosen by whether the port id is
            // out. Options that are not invert flags get none.
            return "out".equals(port.getPortId())
                    ? Optional.of(CircuitLdGraphText.ld("tooltip.invert_output"))
                    : Optional.of(CircuitLdGraphText.ld("tooltip.invert_input"));
        }

        private static Component reduceModeLabel(BooleanReduceMode mode) {
            // OR reads or; AND and any other value, including null, read and.
            return CircuitLdGraphText.ld("option." + (mode == BooleanReduceMode.OR ? "or" : "and"));
        }

        private static boolean isInvertOption(String optionId) {
            // Null ids are never invert options. The input prefix check covers every per-input
            // invert id regardless of its index suffix.
            return optionId != null && (optionId.startsWith("input_invert") || "output_invert".equals(optionId));
        }

        /**
         * Parses the text after the two-character in prefix. Examples: in0 gives 0 and in12 gives
         * 12. out, input and a bare in give -1, because the prefix is missing or the rest is not
         * an integer. Integer.parseInt accepts a leading sign, so in+3 gives 3 and in-3 gives -3,
         * which the caller's >= 0 check treats as no index.
         */
        private static int inputIndex(String portId) {
            if (portId == null || !portId.startsWith("in")) {
                return -1;
            }
            try {
                return Integer.parseInt(portId.substring(2));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
    }

    /**
     * Hides the three raw luacuit options and presents them as a signal cycle, add-port buttons
     * and a code editor dialog. Adding and removing ports is delegated to LuacuitLdNode.
     */
    private static final class LuacuitDescriptor extends HideOptionsDescriptor {
        private LuacuitDescriptor() {
            super("luacuit_ports", "luacuit_code", "luacuit_signal_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "luacuit_signal_mode",
                    LuacuitLdNode.LuacuitSignalMode.class,
                    LuacuitLdNode.LuacuitSignalMode.REAL,
                    CircuitLdGraphText.option("signal"),
                    mode -> CircuitLdGraphText.signal(mode.signalType())
            ));
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("inputs"),
                    CircuitLdGraphText.action("add_input"),
                    CircuitLdGraphText.tooltip("add_luacuit_input"),
                    () -> LuacuitLdNode.addPort(nodeModel, true)
            ));
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("outputs"),
                    CircuitLdGraphText.action("add_output"),
                    CircuitLdGraphText.tooltip("add_luacuit_output"),
                    () -> LuacuitLdNode.addPort(nodeModel, false)
            ));
            // The code row comes last, below the port buttons.
            container.addChild(codeEditorButton(nodeModel));
        }

        @Override
        public float portNameWidth(PortModel port, float defaultWidth) {
            // Keeps the default port name width so names stay readable beside the remove buttons.
            return defaultWidth;
        }

        @Override
        public Optional<UIElement> inlinePortControl(PortModel port) {
            if (!(port.getNodeModel() instanceof NodeModel nodeModel)) {
                return Optional.empty();
            }
            boolean input = nodeModel.getInputsById().get(port.getPortId()) == port;
            boolean output = nodeModel.getOutputsById().get(port.getPortId()) == port;
            if (!input && !output) {
                return Optional.empty();
            }
            Button remove = new Button()
                    .setText(CircuitLdGraphText.action("remove_short"))
                    .setOnClick(event -> LuacuitLdNode.removePort(nodeModel, port.getPortId(), input));
            remove.layout(layout -> layout.width(10).height(10));
            remove.style(style -> style.appendTooltips(CircuitLdGraphText.tooltip("remove_luacuit_port")));
            remove.textStyle(style -> style
                    .textShadow(false)
                    .fontSize(8)
                    .textAlignHorizontal(Horizontal.CENTER)
                    .textAlignVertical(Vertical.CENTER));
            return Optional.of(remove);
        }

        /**
         * Same layout as the bus browser row: a 14-high label sized to its text and a button that
         * grows to fill the row.
         */
        private static UIElement codeEditorButton(NodeModel nodeModel) {
            UIElement row = new UIElement();
            row.getLayout()
                    .flexDirection(FlexDirection.ROW)
                    .gapAll(2)
                    .flexGrow(1);
            Label label = new Label();
            label.setText(CircuitLdGraphText.option("code"));
            label.getLayout().height(14);
            label.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);
            Button button = new Button();
            button.setText(CircuitLdGraphText.action("edit_code"));
            button.textStyle(style -> style.textShadow(false));
            button.style(style -> style.appendTooltips(CircuitLdGraphText.tooltip("edit_luacuit_code")));
            button.layout(layout -> layout.flexGrow(1).height(14));
            button.setOnClick(event -> openCodeEditor(nodeModel, button));
            row.addChildren(label, button);
            return row;
        }

        /**
         * Adds a new editor dialog to the anchor's UI root. If the anchor is not attached to a
         * ModularUI yet, the click does nothing.
         */
        private static void openCodeEditor(NodeModel nodeModel, UIElement anchor) {
            ModularUI modularUI = anchor.getModularUI();
            if (modularUI == null) {
                return;
            }
            modularUI.ui.rootElement.addChild(codeEditorDialog(nodeModel));
        }

        /**
         * Builds a panel 360 by 252 at (96, 52). Padding of 5 on each side and two gaps of 4 leave
         * exactly enough height for the 14-high header, the 206-high editor and the 14-high Apply
         * button: 14 + 4 + 206 + 4 + 14 = 242 = 252 - 10.
         */
        private static UIElement codeEditorDialog(NodeModel nodeModel) {
            UIElement dialog = new UIElement()
                    .setId("circuit_ldgraph_luacuit_code_dialog")
                    .layout(layout -> {
                        layout.positionType(TaffyPosition.ABSOLUTE);
                        layout.left(96);
                        layout.top(52);
                        layout.width(360);
                        layout.height(252);
                        layout.paddingAll(5);
                        layout.flexDirection(FlexDirection.COLUMN);
                        layout.gapAll(4);
                    })
                    .style(style -> {
                        style.backgroundTexture(darkDialogBackground());
                        style.overflowVisible(true);
                    })
                    .stopInteractionEventsPropagation();

            UIElement header = new UIElement().layout(layout -> {
                layout.widthPercent(100);
                layout.height(14);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(2);
            });
            Label title = dialogLabel(CircuitLdGraphText.ld("luacuit_code.title"), Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1);
                layout.height(14);
            });
            Button close = iconButton();
            close.layout(layout -> layout.width(14).height(12));
            close.setOnClick(event -> dialog.removeSelf());
            header.addChildren(title, close);
            WindowDragHelper.setDragMove(header, dialog, null, null);

            CodeEditor editor = new CodeEditor();
            editor.layout(layout -> {
                layout.widthPercent(100);
                layout.height(206);
            });
            editor.style(style -> style.backgroundTexture(editorBackground()));
            editor.setStyleManager(editorStyleManager());
            // Colours are ARGB. The placeholder, a sample loop function, appears only while the
            // editor has no text.
            editor.getTextAreaStyle()
                    .placeholder(Component.literal("function loop()\n  output.real(\"out\", input.real(\"in\"))\nend\n"))
                    .textShadow(false)
                    .fontSize(8.0F)
                    .cursorColor(0xFFE5E7EB)
                    .textColor(0xFFE5E7EB)
                    .errorColor(0xFFFF7B72)
                    .horizontalScrollDisplay(ScrollDisplay.AUTO)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .viewMode(ScrollerMode.BOTH)
                    .lineSpacing(1.0F)
                    .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay());
            // A one-element array serves as a mutable holder that the lambdas can capture, because
            // captured locals must be effectively final. It starts from the stored loop source and
            // follows every editor change. Nothing is written to the node until Apply, so closing
            // with the X button discards the draft.
            final String[] draft = new String[]{LuacuitLdNode.loopSource(nodeModel)};
            // The stored source is converted to the editor's line-array form; joinLines converts
            // it back in the listener.
            editor.setValue(splitLines(draft[0]), false);
            editor.registerValueListener(value -> draft[0] = joinLines(value));

            Button apply = new Button();
            apply.setText(CircuitLdGraphText.action("apply_code"));
            apply.layout(layout -> {
                layout.widthPercent(100);
                layout.height(14);
            });
            apply.textStyle(style -> style
                    .textColor(0xFFFFFFFF)
                    .textShadow(false)
                    .fontSize(8)
                    .textAlignHorizontal(Horizontal.CENTER)
                    .textAlignVertical(Vertical.CENTER));
            // Apply stores the draft in luacuit_code and closes the dialog. This path does not
            // call defineNode itself.
            apply.setOnClick(event -> {
                CircuitLdGraphNodeOptions.setStringOption(nodeModel, "luacuit_code", draft[0]);
                dialog.removeSelf();
            });

            dialog.addChildren(header, editor, apply);
            return dialog;
        }
    }

    /**
     * Replaces the raw signal_mode row with a cycle button defaulting to REAL.
     */
    private static final class Mux2Descriptor extends HideOptionsDescriptor {
        private Mux2Descriptor() {
            super("signal_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "signal_mode",
                    GenericSignalMode.class,
                    GenericSignalMode.REAL,
                    CircuitLdGraphText.option("signal"),
                    mode -> CircuitLdGraphText.signal(mode.signalType())
            ));
        }
    }

    /**
     * Hides derivative_mode and anti_windup and draws cycle buttons for them, whose defaults come
     * from PidControllerConfig. It also keeps the default port name width.
     */
    private static final class PidControllerDescriptor extends HideOptionsDescriptor {
        private PidControllerDescriptor() {
            super("derivative_mode", "anti_windup");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "derivative_mode",
                    PidDerivativeMode.class,
                    PidControllerConfig.DEFAULT_DERIVATIVE_MODE,
                    CircuitLdGraphText.option("derivative_mode"),
                    PidControllerDescriptor::derivativeModeLabel
            ));
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "anti_windup",
                    PidAntiWindupMode.class,
                    PidControllerConfig.DEFAULT_ANTI_WINDUP_MODE,
                    CircuitLdGraphText.option("anti_windup"),
                    PidControllerDescriptor::antiWindupLabel
            ));
        }

        @Override
        public float portNameWidth(PortModel port, float defaultWidth) {
            return defaultWidth;
        }

        private static Component derivativeModeLabel(PidDerivativeMode mode) {
            // ERROR reads derivative_error; every other value, null included, reads
            // derivative_measurement.
            return CircuitLdGraphText.option(mode == PidDerivativeMode.ERROR
                    ? "derivative_error"
                    : "derivative_measurement");
        }

        private static Component antiWindupLabel(PidAntiWindupMode mode) {
            // Null is labelled as CLAMP. The switch covers each constant with no default branch,
            // so adding an anti-windup mode stops this from compiling until the new mode gets a
            // label.
            return CircuitLdGraphText.option(switch (mode == null ? PidAntiWindupMode.CLAMP : mode) {
                case NONE -> "anti_windup_none";
                case CLAMP -> "anti_windup_clamp";
                case CONDITIONAL -> "anti_windup_conditional";
            });
        }
    }

    /**
     * Hides no options. The body only gains a normalize button that rewrites the node's quaternion
     * options through CircuitLdGraphNodeOptions.
     */
    private static final class QuaternionConstantDescriptor implements CircuitLdNodeUi {
        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("rotation"),
                    CircuitLdGraphText.option("normalize"),
                    CircuitLdGraphText.ld("tooltip.normalize_quaternion"),
                    () -> CircuitLdGraphNodeOptions.normalizeQuaternionOptions(nodeModel)
            ));
        }
    }

    /**
     * Replaces comparison_mode with a cycle button defaulting to GREATER_THAN and labelled with an
     * operator symbol.
     */
    private static final class RealComparatorDescriptor extends HideOptionsDescriptor {
        private RealComparatorDescriptor() {
            super("comparison_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "comparison_mode",
                    ComparisonMode.class,
                    ComparisonMode.GREATER_THAN,
                    CircuitLdGraphText.option("mode"),
                    RealComparatorDescriptor::modeLabel
            ));
        }

        private static Component modeLabel(ComparisonMode mode) {
            // Null shows as >, which matches the cycle's default. Like antiWindupLabel, the switch
            // must name every constant to compile.
            return Component.literal(switch (mode == null ? ComparisonMode.GREATER_THAN : mode) {
                case GREATER_THAN -> ">";
                case LESS_THAN -> "<";
                case EQUAL -> "==";
                case GREATER_OR_EQUAL -> ">=";
                case LESS_OR_EQUAL -> "<=";
                case NOT_EQUAL -> "!=";
            });
        }
    }

    /**
     * Hides signal_mode and clock_mode and draws cycle buttons for them, defaulting to REAL and
     * EVERY_TICK.
     */
    private static final class ShifterDescriptor extends HideOptionsDescriptor {
        private ShifterDescriptor() {
            super("signal_mode", "clock_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "signal_mode",
                    GenericSignalMode.class,
                    GenericSignalMode.REAL,
                    CircuitLdGraphText.option("signal"),
                    mode -> CircuitLdGraphText.signal(mode.signalType())
            ));
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "clock_mode",
                    ClockMode.class,
                    ClockMode.EVERY_TICK,
                    CircuitLdGraphText.option("clock"),
                    ShifterDescriptor::clockDisplayName
            ));
        }

        private static Component clockDisplayName(ClockMode mode) {
            // Any mode other than RISING_EDGE, null included, is labelled every_tick.
            return CircuitLdGraphText.ld("option." + (mode == ClockMode.RISING_EDGE ? "rising_edge" : "every_tick"));
        }
    }

    /**
     * Hides no options. The body only gains a normalize button that rewrites the node's vector
     * options through CircuitLdGraphNodeOptions.
     */
    private static final class Vec3ConstantDescriptor implements CircuitLdNodeUi {
        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.actionButton(
                    CircuitLdGraphText.option("vector"),
                    CircuitLdGraphText.option("normalize"),
                    CircuitLdGraphText.ld("tooltip.normalize_vector"),
                    () -> CircuitLdGraphNodeOptions.normalizeVec3Options(nodeModel)
            ));
        }
    }

    /**
     * Presents the single vector_adapter_mode enum as two independent toggles: family (vec3 or
     * quaternion) and flow (compose or split). Each toggle changes one axis and keeps the other.
     * Example: starting from COMPOSE_VEC3, a type click gives COMPOSE_QUATERNION, and a flow click
     * then gives SPLIT_QUATERNION.
     */
    private static final class VectorAdapterDescriptor extends HideOptionsDescriptor {
        private VectorAdapterDescriptor() {
            super("vector_adapter_mode");
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            // cycleButton takes a label function and a click action, so the label is recomputed
            // from the stored mode instead of being kept in the button.
            container.addChild(CircuitNodeControls.cycleButton(
                    nodeModel,
                    CircuitLdGraphText.option("type"),
                    VectorAdapterDescriptor::signalFamilyLabel,
                    VectorAdapterDescriptor::cycleSignalFamily
            ));
            container.addChild(CircuitNodeControls.cycleButton(
                    nodeModel,
                    CircuitLdGraphText.option("flow"),
                    VectorAdapterDescriptor::flowLabel,
                    VectorAdapterDescriptor::cycleFlow
            ));
        }

        private static Component signalFamilyLabel(NodeModel nodeModel) {
            // Quaternion modes read quaternion; vec3 modes, and the default for an unset option,
            // read vec3.
            VectorAdapterMode mode = currentMode(nodeModel);
            return CircuitLdGraphText.ld("option." + (isQuaternion(mode) ? "quaternion" : "vec3"));
        }

        private static Component flowLabel(NodeModel nodeModel) {
            // Split modes read decompose; compose modes read compose.
            VectorAdapterMode mode = currentMode(nodeModel);
            return CircuitLdGraphText.ld("option." + (isSplit(mode) ? "decompose" : "compose"));
        }

        private static void cycleSignalFamily(NodeModel nodeModel) {
            setMode(nodeModel, cycleSignalFamily(currentMode(nodeModel)));
        }

        private static void cycleFlow(NodeModel nodeModel) {
            setMode(nodeModel, cycleFlow(currentMode(nodeModel)));
        }

        private static VectorAdapterMode cycleSignalFamily(VectorAdapterMode mode) {
            // Null is treated as COMPOSE_VEC3, the same default currentMode uses. Each case swaps
            // vec3 and quaternion and keeps the flow.
            return switch (mode == null ? VectorAdapterMode.COMPOSE_VEC3 : mode) {
                case COMPOSE_VEC3 -> VectorAdapterMode.COMPOSE_QUATERNION;
                case SPLIT_VEC3 -> VectorAdapterMode.SPLIT_QUATERNION;
                case COMPOSE_QUATERNION -> VectorAdapterMode.COMPOSE_VEC3;
                case SPLIT_QUATERNION -> VectorAdapterMode.SPLIT_VEC3;
            };
        }

        private static VectorAdapterMode cycleFlow(VectorAdapterMode mode) {
            // Each case swaps compose and split and keeps the family. Two clicks return to the
            // starting mode.
            return switch (mode == null ? VectorAdapterMode.COMPOSE_VEC3 : mode) {
                case COMPOSE_VEC3 -> VectorAdapterMode.SPLIT_VEC3;
                case SPLIT_VEC3 -> VectorAdapterMode.COMPOSE_VEC3;
                case COMPOSE_QUATERNION -> VectorAdapterMode.SPLIT_QUATERNION;
                case SPLIT_QUATERNION -> VectorAdapterMode.COMPOSE_QUATERNION;
            };
        }

        private static VectorAdapterMode currentMode(NodeModel nodeModel) {
            // An unset or unreadable option falls back to COMPOSE_VEC3, as configured here.
            return CircuitLdGraphNodeOptions.enumOption(
                    nodeModel,
                    "vector_adapter_mode",
                    VectorAdapterMode.class,
                    VectorAdapterMode.COMPOSE_VEC3
            );
        }

        private static void setMode(NodeModel nodeModel, VectorAdapterMode mode) {
            // Every toggle stores the mode and then calls defineNode, including the first toggle
            // on a node whose option was still unset.
            CircuitLdGraphNodeOptions.setEnumOption(nodeModel, "vector_adapter_mode", mode);
            nodeModel.defineNode();
        }

        private static boolean isQuaternion(VectorAdapterMode mode) {
            // The two quaternion modes form one family; vec3 modes and null count as vec3.
            return mode == VectorAdapterMode.COMPOSE_QUATERNION || mode == VectorAdapterMode.SPLIT_QUATERNION;
        }

        private static boolean isSplit(VectorAdapterMode mode) {
            // The two split modes share one flow; compose modes and null count as compose.
            return mode == VectorAdapterMode.SPLIT_VEC3 || mode == VectorAdapterMode.SPLIT_QUATERNION;
        }
    }

    /**
     * Replaces signal_mode with a cycle button defaulting to REAL and moves each input's weight
     * option out of the body to sit beside its input port.
     */
    private static final class WeightedSumDescriptor extends HideOptionsDescriptor {
        private WeightedSumDescriptor() {
            super("signal_mode");
        }

        @Override
        public boolean showNodeOptionInBody(String optionId) {
            // Hides signal_mode and every id starting with weight, since weights appear inline
            // next to their inputs.
            return super.showNodeOptionInBody(optionId) && !isWeightOption(optionId);
        }

        @Override
        public boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
            return true;
        }

        @Override
        public void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
            container.addChild(CircuitNodeControls.enumCycle(
                    nodeModel,
                    "signal_mode",
                    WeightedSignalMode.class,
                    WeightedSignalMode.REAL,
                    CircuitLdGraphText.option("signal"),
                    mode -> CircuitLdGraphText.signal(mode.signalType())
            ));
        }

        @Override
        public Optional<String> inlineOptionId(PortModel port) {
            int inputIndex = inputIndex(port.getPortId());
            if (inputIndex >= 0) {
                return Optional.of(CircuitLdGraphTypes.weightOption(inputIndex));
            }
            return Optional.empty();
        }

        private static boolean isWeightOption(String optionId) {
            // Null ids never count as weight options.
            return optionId != null && optionId.startsWith("weight");
        }

        /**
         * Uses the same parse as the flexible boolean descriptor: in3 gives 3, while out, input
         * and a bare in give -1.
         */
        private static int inputIndex(String portId) {
            if (portId == null || !portId.startsWith("in")) {
                return -1;
            }
            try {
                return Integer.parseInt(portId.substring(2));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
    }

    /**
     * Builds a label with fixed size, since adaptive width and height are off, so the layout that
     * sets its size controls it. The text is white, size 8, unshadowed and vertically centred.
     */
    private static Label dialogLabel(Component text, Horizontal align) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textColor(0xFFFFFFFF)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * A close button with no text, only the close icon; callers set its size and click action.
     */
    private static Button iconButton() {
        Button button = new Button();
        button.noText();
        button.addPreIcon(Icons.CLOSE);
        return button;
    }

    /**
     * Builds a new style manager on each call. Identifiers, operators, whitespace and other tokens
     * share the default colour, so only keywords, strings, numbers and comments are coloured
     * differently.
     */
    private static StyleManager editorStyleManager() {
        StyleManager manager = new StyleManager();
        manager.setDefaultStyle(net.minecraft.network.chat.Style.EMPTY.withColor(0xFFE5E7EB));
        manager.getStyleMap().put(TokenTypes.IDENTIFIER.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFFE5E7EB));
        manager.getStyleMap().put(TokenTypes.OPERATOR.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFFE5E7EB));
        manager.getStyleMap().put(TokenTypes.KEYWORD.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFFFFB86C));
        manager.getStyleMap().put(TokenTypes.STRING.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFF7EE787));
        manager.getStyleMap().put(TokenTypes.NUMBER.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFF79C0FF));
        manager.getStyleMap().put(TokenTypes.COMMENT.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFF8B949E));
        manager.getStyleMap().put(TokenTypes.WHITESPACE.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFFE5E7EB));
        manager.getStyleMap().put(TokenTypes.OTHER.name, net.minecraft.network.chat.Style.EMPTY.withColor(0xFFE5E7EB));
        return manager;
    }

    /**
     * Black rounded rectangle with a 1-unit border. It differs from darkDialogBackground only in
     * border colour.
     */
    private static IGuiTexture editorBackground() {
        return SDFRectTexture.of(0xFF000000)
                .setBorderColor(0xFF4B5563)
                .setRadius(2)
                .setStroke(1);
    }

    /**
     * Background of the code dialog itself; it is drawn behind the editor's own bordered
     * background.
     */
    private static IGuiTexture darkDialogBackground() {
        return SDFRectTexture.of(0xFF000000)
                .setBorderColor(0xFF374151)
                .setRadius(2)
                .setStroke(1);
    }

    /**
     * Normalizes CRLF and lone CR to LF, then splits with limit -1 so trailing empty lines
     * survive. Example: a CRLF between a and b, then a lone CR before c, gives [a, b, c]. A source
     * ending in end followed by a newline gives [end, empty string]. Null or whitespace-only
     * source becomes one empty line, so whitespace-only text comes back as an empty string.
     */
    private static String[] splitLines(String source) {
        if (source == null || source.isBlank()) {
            return new String[]{""};
        }
        return source.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    }

    /**
     * Rejoins with LF, the inverse of splitLines for normalized text. Example: [end, empty string]
     * gives end followed by a newline. A null or empty array gives an empty string.
     */
    private static String joinLines(String[] lines) {
        if (lines == null || lines.length == 0) {
            return "";
        }
        return String.join("\n", lines);
    }
}
