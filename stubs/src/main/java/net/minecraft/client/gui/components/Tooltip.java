// Stand-in for Minecraft: net.minecraft.client.gui.components.Tooltip, a plain replacement written from this program's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while a widget is hovered. */
public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message, narration);
    }

    public Component getMessage() {
        return message;
    }

    public Component getNarration() {
        return narration;
    }
}
