// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractSliderButton, a plain replacement written from this program's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A slider holding a value in [0, 1]; clicking or dragging sets it from the cursor position. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Draws nothing here; Minecraft draws the slider track, the handle at the position of value
     * and the message over it.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (double) (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0D, Math.min(1.0D, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
            float step = keyCode == GLFW.GLFW_KEY_LEFT ? -1.0F : 1.0F;
            setValue(value + step / (width - 8));
            return true;
        }
        return false;
    }
}
