// Stand-in for Minecraft: net.minecraft.client.KeyboardHandler, a plain replacement written from this program's callers.
package net.minecraft.client;

/** Receives key events from the window; no native input is read and nothing is done with them. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Reports a key press (action 1), repeat (2) or release (0) on the given window. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
    }
}
