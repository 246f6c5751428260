/*
 * Hooks a circuit node type can implement to customise how its node is drawn in the graph editor.
 * Every method has a default, so an implementation overrides only what it needs.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public interface CircuitLdNodeUi {

    /**
     * By default every node option is shown in the node body.
     */
    default boolean showNodeOptionInBody(String optionId) {
        return true;
    }

    default boolean hasCustomNodeBodyControls(NodeModel nodeModel) {
        return false;
    }

    /**
     * The context-aware overload delegates to the context-free one, so an implementation can
     * override either form; overriding only the context-free form still takes effect.
     */
    default boolean hasCustomNodeBodyControls(NodeModel nodeModel, CircuitLdGraphUiContext uiContext) {
        return hasCustomNodeBodyControls(nodeModel);
    }

    default void appendNodeBodyControls(NodeModel nodeModel, UIElement container) {
    }

    /**
     * Delegates the same way as hasCustomNodeBodyControls; the default adds nothing to the
     * container.
     */
    default void appendNodeBodyControls(NodeModel nodeModel, UIElement container, CircuitLdGraphUiContext uiContext) {
        appendNodeBodyControls(nodeModel, container);
    }

    default Optional<String> inlineOptionId(PortModel port) {
        return Optional.empty();
    }

    default Component inlineOptionDisplayName(PortModel port, String optionId, Component fallback) {
        return fallback;
    }

    default Optional<Component> inlineOptionTooltip(PortModel port, String optionId) {
        return Optional.empty();
    }

    /**
     * The default gives the port name a third of the available width; for example, 90 becomes 30.
     */
    default float portNameWidth(PortModel port, float defaultWidth) {
        return defaultWidth / 3;
    }

    default Optional<UIElement> inlinePortControl(PortModel port) {
        return Optional.empty();
    }
}
