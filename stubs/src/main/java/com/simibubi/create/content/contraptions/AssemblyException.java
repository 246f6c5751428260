// Stand-in for Create's com.simibubi.create.content.contraptions.AssemblyException: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

/** Why a contraption could not be assembled. */
public class AssemblyException extends Exception {
    private final transient Component component;

    public AssemblyException(Component component) {
        super(component.getString());
        this.component = component;
    }

    public AssemblyException(String message) {
        this(Component.literal(message));
    }

    public Component getComponent() {
        return component;
    }
}
