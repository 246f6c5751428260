// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.configurator.IConfigurable: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator;

import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;

import java.util.function.Consumer;

/** Something that adds its editors (configurators) to a group. */
public interface IConfigurable {
    void buildConfigurator(ConfiguratorGroup group);

    static IConfigurable create(Consumer<ConfiguratorGroup> builder) {
        return builder::accept;
    }

    /** Builds the editors into a new group and returns it. */
    default ConfiguratorGroup createConfigurators() {
        var group = new ConfiguratorGroup("");
        buildConfigurator(group);
        return group;
    }
}
