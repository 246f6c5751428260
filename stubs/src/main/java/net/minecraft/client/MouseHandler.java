// Stand-in for Minecraft: net.minecraft.client.MouseHandler, a plain replacement written from this program's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Receives mouse events from the window, as the game's handler does: buttons and the wheel go to
 * an open screen, else buttons drive the key mappings bound to them and the wheel (unless a
 * MouseScrollingEvent listener cancels it) moves the hotbar selection. While the mouse is grabbed,
 * cursor movement piles up and turnPlayer (each frame) turns the player by it.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private double xVelocity;
    private double yVelocity;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Reports a button press (action 1) or release (action 0) on the given window. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()
                || NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) {
            return;
        }
        boolean pressed = action == GLFW.GLFW_PRESS;
        switch (button) {
            case 0 -> isLeftPressed = pressed;
            case 1 -> isRightPressed = pressed;
            case 2 -> isMiddlePressed = pressed;
            default -> {
            }
        }
        Screen screen = minecraft.screen;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (!pressed) {
            KeyMapping.set(key, false);
            if (screen != null) {
                screen.mouseReleased(guiX(), guiY(), button);
            }
        } else if (screen != null) {
            screen.mouseClicked(guiX(), guiY(), button);
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** Reports a wheel scroll on the given window. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
            return;
        }
        if (minecraft.player == null || NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset,
                isLeftPressed, isMiddlePressed, isRightPressed, xpos, ypos)).isCanceled()) {
            return;
        }
        if (yOffset != 0.0D) {
            Inventory inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), Inventory.SELECTION_SIZE);
        }
    }

    /** Reports the cursor moving to the given position; the velocity is the change since the last report. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        if (mouseGrabbed && minecraft.isWindowActive()) {
            accumulatedDX += x - this.xpos;
            accumulatedDY += y - this.ypos;
        }
        this.xVelocity = x - this.xpos;
        this.yVelocity = y - this.ypos;
        this.xpos = x;
        this.ypos = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
        }
    }

    public double getXVelocity() {
        return xVelocity;
    }

    public double getYVelocity() {
        return yVelocity;
    }

    /** Turns the player by the movement piled up since the last frame, scaled by the sensitivity option. */
    public void turnPlayer(double partialTickTime) {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
        if (!mouseGrabbed || !minecraft.isWindowActive() || minecraft.player == null) {
            return;
        }
        double speed = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double scale = speed * speed * speed * 8.0D;
        minecraft.player.turn(dx * scale, dy * scale * (minecraft.options.invertYMouse().get() ? -1 : 1));
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public boolean isMiddlePressed() {
        return isMiddlePressed;
    }

    public boolean isRightPressed() {
        return isRightPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    Minecraft minecraft() {
        return minecraft;
    }

    private double guiX() {
        Window window = minecraft.getWindow();
        return xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    private double guiY() {
        Window window = minecraft.getWindow();
        return ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }
}
