// Stand-in for LDLib2's configurator group type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named group of editors; added editors become its children. */
public class ConfiguratorGroup extends Configurator {
    private final List<Configurator> configurators = new ArrayList<>();

    public ConfiguratorGroup(String name) {
        super(name);
    }

    public ConfiguratorGroup addConfigurator(Configurator configurator) {
        configurators.add(configurator);
        addChild(configurator);
        return this;
    }

    public ConfiguratorGroup addConfigurators(Configurator... configurators) {
        for (Configurator configurator : configurators) {
            addConfigurator(configurator);
        }
        return this;
    }

    public List<Configurator> getConfigurators() {
        return Collections.unmodifiableList(configurators);
    }
}
