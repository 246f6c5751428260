/*
 * Builds option rows for node bodies, each a label followed by a button that grows to fill the
 * row. The two cycle elements read their shown value from the node model when built, after each
 * click and on every screen tick, so the button text follows changes made to the node elsewhere.
 * The enum variant stores its value as a node option through CircuitLdGraphNodeOptions and then
 * calls defineNode, while the generic variant leaves the write to a caller-supplied consumer.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public final class CircuitNodeControls {

    private CircuitNodeControls() {
    }

    public static <E extends Enum<E>> UIElement enumCycle(
            NodeModel nodeModel,
            String optionId,
            Class<E> enumType,
            E fallback,
            Component label,
            Function<E, Component> displayName
    ) {
        return new EnumCycleElement<>(nodeModel, optionId, enumType, fallback, label, displayName);
    }

    /**
     * Stateless row: the button only runs the action and never reads or writes a node model.
     */
    public static UIElement actionButton(Component label, Component buttonText, Component tooltip, Runnable action) {
        UIElement row = optionRow(label);
        Button button = new Button().setText(buttonText).setOnClick(event -> action.run());
        button.textStyle(style -> style.textShadow(false));
        button.style(style -> style.appendTooltips(tooltip));
        row.addChild(button.layout(layout -> layout.flexGrow(1).height(14)));
        return row;
    }

    public static UIElement cycleButton(NodeModel nodeModel, Component label, Function<NodeModel, Component> displayName, Consumer<NodeModel> cycle) {
        return new CycleButtonElement(nodeModel, label, displayName, cycle);
    }

    /**
     * Shared label-plus-row scaffold; the 14-pixel label height matches the buttons that callers
     * add beside it.
     */
    private static UIElement optionRow(Component labelText) {
        UIElement row = new UIElement();
        row.getLayout().flexDirection(FlexDirection.ROW).gapAll(2).flexGrow(1);
        Label label = new Label();
        label.setText(labelText);
        label.getLayout().height(14);
        label.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);
        row.addChild(label);
        return row;
    }

    /**
     * Cycles an enum-valued node option through the enum's constants in ordinal order, wrapping
     * around at the end.
     */
    private static final class EnumCycleElement<E extends Enum<E>> extends UIElement {

        private final NodeModel nodeModel;
        private final String optionId;
        private final Class<E> enumType;
        private final E fallback;
        private final Function<E, Component> displayName;

        private final Button button;

        private EnumCycleElement(
                NodeModel nodeModel,
                String optionId,
                Class<E> enumType,
                E fallback,
                Component label,
                Function<E, Component> displayName
        ) {
            this.nodeModel = nodeModel;
            this.optionId = optionId;
            this.enumType = enumType;
            this.fallback = fallback;
            this.displayName = displayName;

            getLayout().flexDirection(FlexDirection.ROW).gapAll(2).flexGrow(1);
            Label fieldName = new Label();
            fieldName.setText(label);
            fieldName.getLayout().height(14);
            fieldName.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);

            // The button is created before updateButtonText runs at the end of the constructor,
            // because that method writes the button's text.
            button = new Button().setOnClick(event -> cycle());
            button.textStyle(style -> style.textShadow(false));
            button.style(style -> style.appendTooltips(CircuitLdGraphText.ld("tooltip.click_to_cycle")));
            button.layout(layout -> layout.flexGrow(1).height(14));

            addChildren(fieldName, button);
            updateButtonText();
        }

        /**
         * Refreshing on every tick keeps the text correct when the option changes without going
         * through this button.
         */
        @Override
        public void screenTick() {
            super.screenTick();
            updateButtonText();
        }

        /**
         * An enum with no constants has nothing to cycle to, so the click is ignored.
         */
        private void cycle() {
            E[] values = enumType.getEnumConstants();
            if (values.length == 0) {
                return;
            }
            E current = currentValue();
            // Wraps around: with three constants and the current ordinal 2, (2 + 1) % 3 = 0
            // selects the first constant.
            int nextIndex = (current.ordinal() + 1) % values.length;
            CircuitLdGraphNodeOptions.setEnumOption(nodeModel, optionId, values[nextIndex]);
            // Called after the option is written, so the node is redefined from the new value.
            nodeModel.defineNode();
            updateButtonText();
        }

        private void updateButtonText() {
            button.setText(displayName.apply(currentValue()));
        }

        /**
         * Returns the fallback when the option is missing, so cycle always has a constant with an
         * ordinal to start from.
         */
        private E currentValue() {
            return CircuitLdGraphNodeOptions.enumOption(nodeModel, optionId, enumType, fallback);
        }
    }

    /**
     * Generic cycle row: the caller supplies both the state change and the text shown for the
     * current state.
     */
    private static final class CycleButtonElement extends UIElement {

        private final NodeModel nodeModel;
        private final Function<NodeModel, Component> displayName;
        private final Consumer<NodeModel> cycle;
        private final Button button;

        private CycleButtonElement(
                NodeModel nodeModel,
                Component label,
                Function<NodeModel, Component> displayName,
                Consumer<NodeModel> cycle
        ) {
            this.nodeModel = nodeModel;
            this.displayName = displayName;
            this.cycle = cycle;

            getLayout().flexDirection(FlexDirection.ROW).gapAll(2).flexGrow(1);
            Label fieldName = new Label();
            fieldName.setText(label);
            fieldName.getLayout().height(14);
            fieldName.getTextStyle().textAlignVertical(Vertical.CENTER).adaptiveWidth(true);

            // The text is refreshed right after the consumer runs instead of waiting for the next
            // screen tick.
            button = new Button().setOnClick(event -> {
                cycle.accept(nodeModel);
                updateButtonText();
            });
            button.textStyle(style -> style.textShadow(false));
            button.style(style -> style.appendTooltips(CircuitLdGraphText.ld("tooltip.click_to_cycle")));
            button.layout(layout -> layout.flexGrow(1).height(14));

            addChildren(fieldName, button);
            updateButtonText();
        }

        @Override
        public void screenTick() {
            super.screenTick();
            updateButtonText();
        }

        private void updateButtonText() {
            button.setText(displayName.apply(nodeModel));
        }
    }
}
