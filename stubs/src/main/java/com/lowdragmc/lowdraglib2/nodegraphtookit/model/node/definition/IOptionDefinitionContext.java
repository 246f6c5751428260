// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;

/** What a node uses to declare its options while it is (re)defined. */
public interface IOptionDefinitionContext {
    IOptionBuilder addOption(String optionId, TypeHandle type);

    /** An option whose values are the constants of an enum. */
    <E extends Enum<E>> IOptionBuilder addOption(String optionId, Class<E> enumType);

    NodeModel getNodeModel();
}
