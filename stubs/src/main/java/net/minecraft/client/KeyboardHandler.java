// Stand-in for Minecraft: net.minecraft.client.KeyboardHandler, a plain replacement written from this program's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Receives key events from the window, as the game's handler does: an open screen gets them first;
 * with no screen open the key mappings bound to the key follow it (a press counts a click); a
 * release lets go of the mappings either way. NeoForge's InputEvent.Key is posted for each event.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Reports a key press (action 1), repeat (2) or release (0) on the given window. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        Screen screen = minecraft.screen;
        boolean handled = false;
        if (screen != null) {
            handled = action == GLFW.GLFW_RELEASE
                    ? screen.keyReleased(key, scanCode, modifiers)
                    : screen.keyPressed(key, scanCode, modifiers);
        }
        InputConstants.Key pressed = InputConstants.getKey(key, scanCode);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(pressed, false);
        } else if (!handled && screen == null) {
            KeyMapping.set(pressed, true);
            if (action == GLFW.GLFW_PRESS) {
                KeyMapping.click(pressed);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }
}
