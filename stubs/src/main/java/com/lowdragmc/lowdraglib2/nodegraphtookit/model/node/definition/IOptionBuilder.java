// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit option builder type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeOption;

import net.minecraft.network.chat.Component;

/** Sets up one option; build() adds it to the node and returns it. */
public interface IOptionBuilder {
    IOptionBuilder withDisplayName(Component displayName);

    IOptionBuilder withDefaultValue(Object defaultValue);

    IOptionBuilder showInInspectorOnly();

    NodeOption build();
}
