/*
 * Builds the body controls of a circuit graph node and keeps them current: one row per option the
 * node UI accepts, then whatever controls the node UI appends. The constructor builds once. After
 * that, each screen tick compares the node's ordered option ids with the ids from the last build
 * and builds again only when they differ. Each option row comes from the static optionControl,
 * which the port element also uses for inline options. Every editor writes through store, which
 * sets the option on the node and then defines the node again.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeOption;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * The option part of a circuit node: one control per option the node UI shows in the body (options
 * marked inspector-only never are), then the node UI's own controls. The part is built again when
 * the node's option ids change.
 */
public class CircuitNodeOptionsElement extends UIElement {
    private final NodeModel nodeModel;
    private final CircuitLdNodeUi nodeUi;
    private final CircuitLdGraphUiContext uiContext;
    /**
     * Option ids seen at the last rebuild, in node order; empty only until the constructor's
     * rebuild fills it.
     */
    private List<String> shownOptionIds = List.of();

    public CircuitNodeOptionsElement(NodeModel nodeModel, CircuitLdNodeUi nodeUi, CircuitLdGraphUiContext uiContext) {
        this.nodeModel = nodeModel;
        this.nodeUi = nodeUi;
        this.uiContext = uiContext;
        getLayout().flexDirection(FlexDirection.COLUMN).gapAll(2);
        // Built at once so the element already holds its controls before the first tick.
        rebuild();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // Only a change in the ids or their order rebuilds. An edited value keeps the same ids, so
        // typing into a field never tears down the row being edited.
        if (!shownOptionIds.equals(optionIds())) {
            rebuild();
        }
    }

    private void rebuild() {
        // The snapshot is taken before building so the next tick compares against the ids this
        // build used.
        shownOptionIds = optionIds();
        // Cleared first so rows from the last build are not kept beside the new ones.
        clearAllChildren();
        for (NodeOption option : nodeModel.getNodeOptions()) {
            // Both tests must pass; an inspector-only option is skipped before the node UI is
            // asked.
            if (!option.isShowInInspectorOnly() && nodeUi.showNodeOptionInBody(option.getId())) {
                addChild(optionControl(nodeModel, option, option.getDisplayName(), Optional.empty()));
            }
        }
        // Node UI controls go after the option rows and are added straight into this element.
        if (nodeUi.hasCustomNodeBodyControls(nodeModel, uiContext)) {
            nodeUi.appendNodeBodyControls(nodeModel, this, uiContext);
        }
    }

    private List<String> optionIds() {
        // Order is kept, and List.equals compares element by element in order.
        return nodeModel.getNodeOptions().stream().map(NodeOption::getId).toList();
    }

    /**
     * A row with the option's name (none when the name is empty) and an editor for its value:
     * a toggle for booleans, a cycle button for enums, a text field for numbers and text, and the
     * value as plain text for any other type. Each edit stores the value on the node and defines
     * the node again.
     */
    static UIElement optionControl(NodeModel nodeModel, NodeOption option, Component name, Optional<Component> tooltip) {
        UIElement row = new UIElement();
        row.getLayout().flexDirection(FlexDirection.ROW).gapAll(2).flexGrow(1);
        // An empty name, as an inline option may get, leaves the row with only the editor.
        if (!name.getString().isEmpty()) {
            Label label = new Label();
            label.setText(name);
            label.getLayout().height(14);
            label.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);
            row.addChild(label);
        }
        Class<?> type = option.getPortModel().getDataTypeHandle().getType();
        Object value = option.getValue();
        UIElement editor;
        // Boxed and primitive booleans both get a toggle; a null value starts off.
        if (type == Boolean.class || type == boolean.class) {
            editor = new Toggle().noText()
                    .setOn(Boolean.TRUE.equals(value), false)
                    .setOnToggleChanged(on -> store(nodeModel, option, on))
                    .toggleStyle(style -> style.unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
                            .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()))
                    .layout(layout -> layout.width(9).height(13));
        } else if (type.isEnum()) {
            Object[] values = type.getEnumConstants();
            Button button = new Button();
            button.setText(enumName(value));
            button.setOnClick(event -> {
                // The value is read from the node at click time rather than the one captured at
                // build, so each click steps on from the latest stored value.
                Object current = CircuitLdGraphNodeOptions.option(nodeModel, option.getId()).map(NodeOption::getValue).orElse(null);
                // With three constants and the current one at ordinal 2, (2 + 1) % 3 = 0 wraps to
                // the first; a value that is not an enum starts at ordinal 0.
                int next = current instanceof Enum<?> constant ? (constant.ordinal() + 1) % values.length : 0;
                store(nodeModel, option, values[next]);
                // The label is set here because storing a value does not rebuild the row.
                button.setText(enumName(values[next]));
            });
            button.textStyle(style -> style.textShadow(false));
            button.style(style -> style.appendTooltips(CircuitLdGraphText.ld("tooltip.click_to_cycle")));
            editor = button.layout(layout -> layout.flexGrow(1).height(14));
        } else if (type == String.class || Number.class.isAssignableFrom(type) || type.isPrimitive()) {
            TextField field = new TextField();
            // Integers get an integer filter, every other number or primitive a decimal one, and
            // String none.
            if (type == Integer.class || type == int.class) {
                field.setNumbersOnlyInt(null, null);
            } else if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
                field.setNumbersOnlyDouble(null, null);
            }
            field.setText(value == null ? "" : String.valueOf(value), false);
            field.setTextResponder(text -> {
                // Text that fails the filter is not stored, so the node keeps its last valid
                // value.
                if (field.isTextValid()) {
                    // For an Integer option "42" stores 42; for any other number type it stores
                    // 42.0 as a Double.
                    store(nodeModel, option, type == String.class ? text : parseNumber(text, type));
                }
            });
            field.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
            field.textFieldStyle(style -> style.focusOverlay(SynaxisGuiTextures.inputFocusOverlay()).textShadow(false));
            editor = field.layout(layout -> layout.flexGrow(1).height(12));
        } else {
            Label shown = new Label();
            shown.setText(Component.literal(String.valueOf(value)));
            shown.getTextStyle().textAlignVertical(Vertical.CENTER);
            editor = shown.layout(layout -> layout.flexGrow(1).height(14));
        }
        // The tooltip is attached to the editor only, not to the name label.
        tooltip.ifPresent(text -> editor.style(style -> style.appendTooltips(text)));
        row.addChild(editor);
        return row;
    }

    private static void store(NodeModel nodeModel, NodeOption option, Object value) {
        // The value is set before defineNode so the node is defined with it; a text field runs
        // this on every valid keystroke.
        CircuitLdGraphNodeOptions.setOption(nodeModel, option.getId(), value);
        nodeModel.defineNode();
    }

    private static Object parseNumber(String text, Class<?> type) {
        try {
            // Input is trimmed, so " 7 " parses to 7; text that still fails to parse is returned
            // unchanged.
            return type == Integer.class || type == int.class ? Integer.parseInt(text.trim()) : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static Component enumName(Object value) {
        // Locale.ROOT keeps the lower-casing the same under any system locale; a null or non-enum
        // value shows "---".
        return Component.literal(value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : "---");
    }
}
