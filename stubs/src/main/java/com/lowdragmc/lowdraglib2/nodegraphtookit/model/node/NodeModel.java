// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IInputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A node with inputs, outputs and options. defineNode clears them and lets onDefineOptions and
 * onDefinePorts declare them again; a port or option declared again under the same id keeps its
 * PortModel object and value, so wires and stored options survive a redefinition.
 */
public class NodeModel extends InputOutputPortsNodeModel {
    /**
     * Ports and options are kept in insertion-ordered maps and a list. defineNode copies them into
     * the previous maps, clears them and runs the two definition hooks, options first. During
     * those hooks addPort and addOption reuse a saved object with the same id. The finally block
     * empties the saved maps even if a hook throws, so any port or option not declared again is
     * dropped.
     */
    private final Map<String, PortModel> inputsById = new LinkedHashMap<>();
    private final Map<String, PortModel> outputsById = new LinkedHashMap<>();
    private final List<NodeOption> nodeOptions = new ArrayList<>();
    private Map<String, PortModel> previousInputs = Map.of();
    private Map<String, PortModel> previousOutputs = Map.of();
    private Map<String, NodeOption> previousOptions = Map.of();

    @Override
    public Map<String, PortModel> getInputsById() {
        return Collections.unmodifiableMap(inputsById);
    }

    @Override
    public Map<String, PortModel> getOutputsById() {
        return Collections.unmodifiableMap(outputsById);
    }

    public List<NodeOption> getNodeOptions() {
        return Collections.unmodifiableList(nodeOptions);
    }

    @Override
    public void defineNode() {
        previousInputs = new LinkedHashMap<>(inputsById);
        previousOutputs = new LinkedHashMap<>(outputsById);
        var options = new LinkedHashMap<String, NodeOption>();
        nodeOptions.forEach(option -> options.put(option.getId(), option));
        previousOptions = options;
        inputsById.clear();
        outputsById.clear();
        nodeOptions.clear();
        try {
            var optionContext = new OptionContext();
            onDefineOptions(optionContext);
            onDefinePorts(new PortContext());
        } finally {
            previousInputs = Map.of();
            previousOutputs = Map.of();
            previousOptions = Map.of();
        }
    }

    /** Declares the options; plain node models have none. */
    protected void onDefineOptions(IOptionDefinitionContext context) {
    }

    /** Declares the ports; plain node models have none. */
    protected void onDefinePorts(IPortDefinitionContext context) {
    }

    public PortModel addInputPort(String portId, TypeHandle type, @Nullable Component title, @Nullable Object defaultValue,
                                  @Nullable PortModelOptions options, @Nullable Component tooltip, @Nullable Consumer<PortModel> initializer) {
        return addPort(PortDirection.INPUT, portId, type, title, defaultValue, options, initializer);
    }

    public PortModel addOutputPort(String portId, TypeHandle type, @Nullable Component title, @Nullable Object defaultValue,
                                   @Nullable PortModelOptions options, @Nullable Component tooltip, @Nullable Consumer<PortModel> initializer) {
        return addPort(PortDirection.OUTPUT, portId, type, title, defaultValue, options, initializer);
    }

    public PortModel addInputPort(String portId, TypeHandle type) {
        return addPort(PortDirection.INPUT, portId, type, null, null, null, null);
    }

    public PortModel addOutputPort(String portId, TypeHandle type) {
        return addPort(PortDirection.OUTPUT, portId, type, null, null, null, null);
    }

    private PortModel addPort(PortDirection direction, String portId, TypeHandle type, Component title, Object defaultValue,
                              PortModelOptions options, Consumer<PortModel> initializer) {
        var target = direction == PortDirection.INPUT ? inputsById : outputsById;
        var previous = (direction == PortDirection.INPUT ? previousInputs : previousOutputs).get(portId);
        PortModel port;
        if (previous != null) {
            port = previous;
            port.setDataTypeHandle(type);
            port.setOptions(options);
        } else {
            port = new PortModel(this, portId, direction, type, options);
            port.setGraphModel(getGraphModel());
        }
        port.setTitle(title);
        port.setDefaultValue(defaultValue);
        // A reused input keeps its old constant, so a changed default does not overwrite a stored
        // value unless setDataTypeHandle cleared the constant on a type change. Any port with
        // NO_EMBEDDED_CONSTANT loses its constant.
        if (direction == PortDirection.INPUT && port.getOptions() == PortModelOptions.DEFAULT) {
            port.createEmbeddedValueIfNeeded();
        } else if (port.getOptions() == PortModelOptions.NO_EMBEDDED_CONSTANT) {
            port.setEmbeddedValue(null);
        }
        target.put(portId, port);
        if (initializer != null) {
            initializer.accept(port);
        }
        return port;
    }

    /** Adds an option whose value lives in the embedded constant of an unwired port. */
    public NodeOption addOption(String optionId, TypeHandle type, @Nullable Component displayName, @Nullable Object defaultValue, boolean showInInspectorOnly) {
        var previous = previousOptions.get(optionId);
        PortModel port;
        // Reuse needs an equal type: an option declared again with a different type gets a fresh
        // port and constant, so its earlier value is lost.
        if (previous != null && previous.getPortModel().getDataTypeHandle().equals(type)) {
            port = previous.getPortModel();
        } else {
            port = new PortModel(this, optionId, PortDirection.NONE, type, PortModelOptions.DEFAULT);
            port.setGraphModel(getGraphModel());
        }
        port.setTitle(displayName);
        port.setDefaultValue(defaultValue);
        if (port.getEmbeddedValue() == null) {
            port.createEmbeddedValueIfNeeded();
        }
        var option = new NodeOption(optionId, port);
        option.setDisplayName(displayName);
        option.setShowInInspectorOnly(showInInspectorOnly);
        nodeOptions.removeIf(existing -> existing.getId().equals(optionId));
        nodeOptions.add(option);
        return option;
    }

    private class PortContext implements IPortDefinitionContext {
        @Override
        public IInputPortBuilder addInputPort(String portId, TypeHandle type) {
            return new PortBuilder(PortDirection.INPUT, portId, type);
        }

        @Override
        public IOutputPortBuilder addOutputPort(String portId, TypeHandle type) {
            return new PortBuilder(PortDirection.OUTPUT, portId, type);
        }

        @Override
        public NodeModel getNodeModel() {
            return NodeModel.this;
        }
    }

    private class PortBuilder implements IInputPortBuilder, IOutputPortBuilder {
        private final PortDirection direction;
        private final String portId;
        private final TypeHandle type;
        private Component displayName;
        private Object defaultValue;
        private PortModelOptions options = PortModelOptions.DEFAULT;

        PortBuilder(PortDirection direction, String portId, TypeHandle type) {
            this.direction = direction;
            this.portId = portId;
            this.type = type;
        }

        @Override
        public IPortBuilder withDisplayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        @Override
        public IPortBuilder withDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @Override
        public IPortBuilder withOptions(PortModelOptions options) {
            this.options = options;
            return this;
        }

        @Override
        public PortModel build() {
            return addPort(direction, portId, type, displayName, defaultValue, options, null);
        }
    }

    private class OptionContext implements IOptionDefinitionContext {
        @Override
        public IOptionBuilder addOption(String optionId, TypeHandle type) {
            return new OptionBuilder(optionId, type);
        }

        @Override
        public <E extends Enum<E>> IOptionBuilder addOption(String optionId, Class<E> enumType) {
            return new OptionBuilder(optionId, TypeHandle.of(enumType));
        }

        @Override
        public NodeModel getNodeModel() {
            return NodeModel.this;
        }
    }

    private class OptionBuilder implements IOptionBuilder {
        private final String optionId;
        private final TypeHandle type;
        private Component displayName;
        private Object defaultValue;
        private boolean showInInspectorOnly;

        OptionBuilder(String optionId, TypeHandle type) {
            this.optionId = optionId;
            this.type = type;
        }

        @Override
        public IOptionBuilder withDisplayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        @Override
        public IOptionBuilder withDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @Override
        public IOptionBuilder showInInspectorOnly() {
            this.showInInspectorOnly = true;
            return this;
        }

        @Override
        public NodeOption build() {
            return addOption(optionId, type, displayName, defaultValue, showInInspectorOnly);
        }
    }
}
