// Stand-in for Minecraft: net.minecraft.client.MouseHandler, a plain replacement written from this program's callers.
package net.minecraft.client;

/** Holds the cursor position and button state reported to it; no native input is read. */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private double xVelocity;
    private double yVelocity;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Reports a button press (action 1) or release (action 0) on the given window. */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean pressed = action == 1;
        switch (button) {
            case 0 -> isLeftPressed = pressed;
            case 1 -> isRightPressed = pressed;
            case 2 -> isMiddlePressed = pressed;
            default -> {
            }
        }
    }

    /** Reports the cursor moving to the given position; the velocity is the change since the last report. */
    public void onMove(long window, double x, double y) {
        this.xVelocity = x - this.xpos;
        this.yVelocity = y - this.ypos;
        this.xpos = x;
        this.ypos = y;
    }

    public double getXVelocity() {
        return xVelocity;
    }

    public double getYVelocity() {
        return yVelocity;
    }

    /** Turns the player from mouse movement; the stand-in has no accumulated movement, so this does nothing. */
    public void turnPlayer(double partialTickTime) {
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
}
