// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit port builder type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.port;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import net.minecraft.network.chat.Component;

/** Sets up one port; build() adds it to the node and returns it. */
public interface IPortBuilder {
    IPortBuilder withDisplayName(Component displayName);

    IPortBuilder withDefaultValue(Object defaultValue);

    IPortBuilder withOptions(PortModelOptions options);

    PortModel build();
}
