/*
 * Defines the circuit-graph bus node, whose ports are not fixed but come from a bus configuration
 * stored as an SNBT string option. When ports are defined, the config is read from the node model,
 * decoded through the component config codecs, and each enabled input and output spec becomes one
 * port typed by its signal type. Static helpers let other code read and replace that stored config
 * on any NodeModel. Unparseable text or a decoded value of the wrong type falls back to the bus
 * component's default config.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.ComponentConfigCodecs;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSpec;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusSignalMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

@NodeAttribute(name = "bus", group = "circuit", graphTypes = CircuitLdGraph.class)
public class BusLdNode extends Node {

    /**
     * One shared component instance supplies the default config. The cast relies on defaultConfig
     * returning a BusConfig; it fails during class initialisation otherwise.
     */
    private static final BusComponent COMPONENT = new BusComponent();
    private static final BusConfig DEFAULT_CONFIG = (BusConfig) COMPONENT.defaultConfig();
    /**
     * Must stay below DEFAULT_CONFIG because static initialisers run top to bottom. This encoded
     * default is both the bus_config option's default and the fallback passed to stringOption.
     */
    private static final String DEFAULT_CONFIG_SNBT = configToSnbt(DEFAULT_CONFIG);

    public Component getDisplayName() {
        return CircuitLdGraphText.node("bus");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        // Holds the whole encoded config and is shown only in the inspector. Its content decides
        // which ports onDefinePorts creates.
        context.addOption("bus_config", TypeHandles.STRING)
            .withDisplayName(CircuitLdGraphText.option("bus_config"))
            .withDefaultValue(DEFAULT_CONFIG_SNBT)
            .showInInspectorOnly()
            .build();
        context.addOption("bus_device", TypeHandles.STRING)
            .withDisplayName(CircuitLdGraphText.option("device"))
            .withDefaultValue("")
            .build();
        context.addOption("bus_port", TypeHandles.STRING)
            .withDisplayName(CircuitLdGraphText.option("port"))
            .withDefaultValue("")
            .build();
        context.addOption("bus_signal_mode", BusSignalMode.class)
            .withDisplayName(CircuitLdGraphText.option("signal"))
            .withDefaultValue(BusSignalMode.REAL)
            .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Read once so that the input and output loops work from the same decoded config.
        BusConfig config = config();

        for (BusPortSpec spec : config.enabledInputs()) {
            // Inputs go through a shared helper that takes this node, while outputs are built on
            // the context directly. In both cases the port id is the spec's wire name for that
            // direction, and the label is its human name.
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                this,
                spec.wireName(PortDirection.INPUT),
                CircuitLdGraphTypes.typeHandle(spec.signalType()),
                Component.literal(spec.humanName())
            );
        }
        for (BusPortSpec spec : config.enabledOutputs()) {
            context.addOutputPort(spec.wireName(PortDirection.OUTPUT), CircuitLdGraphTypes.typeHandle(spec.signalType()))
                .withDisplayName(Component.literal(spec.humanName()))
                .build();
        }
    }

    /**
     * Parses the stored SNBT, decodes it under the bus component's id and returns it only if it is
     * a BusConfig. A syntax error in the text, or a decoded value that is not a BusConfig (null
     * included), yields DEFAULT_CONFIG instead. Only CommandSyntaxException is caught here.
     */
    public static BusConfig config(NodeModel node) {
        String snbt = CircuitLdGraphNodeOptions.stringOption(node, "bus_config", DEFAULT_CONFIG_SNBT);
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            var decoded = ComponentConfigCodecs.decode(BusComponent.ID, tag);
            return decoded instanceof BusConfig bus ? bus : DEFAULT_CONFIG;
        } catch (CommandSyntaxException ignored) {
            return DEFAULT_CONFIG;
        }
    }

    public static void setConfig(NodeModel node, BusConfig config) {
        // A null config stores the default config's encoding, so the option never ends up empty
        // through this method.
        CircuitLdGraphNodeOptions.setStringOption(node, "bus_config", configToSnbt(config == null ? DEFAULT_CONFIG : config));
    }

    private BusConfig config() {
        // Before the node is attached to a NodeModel, ports are built from the default config.
        return getNodeModel() instanceof NodeModel nodeModel ? config(nodeModel) : DEFAULT_CONFIG;
    }

    private static String configToSnbt(BusConfig config) {
        // The tag's toString form is SNBT, which TagParser.parseTag reads back in
        // config(NodeModel).
        return ComponentConfigCodecs.encode(BusComponent.ID, config).toString();
    }

}
