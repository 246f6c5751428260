// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** A client screen showing a ModularUI: it ticks the UI and forwards input to its widget. */
public class ModularUIScreen extends Screen {
    public final ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
    }

    @Override
    protected void init() {
        modularUI.setScreenAndInit(this);
    }

    @Override
    public void tick() {
        modularUI.tick();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return modularUI.shouldCloseOnEsc();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        modularUI.getWidget().render(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return modularUI.getWidget().mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return modularUI.getWidget().mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return modularUI.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return modularUI.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public void mouseMoved(double mouseX, double mouseY) {
        modularUI.getWidget().mouseMoved(mouseX, mouseY);
    }

    /** The UI takes the key first; a key it leaves (Escape) does what it does on any screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return modularUI.getWidget().keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return modularUI.getWidget().charTyped(codePoint, modifiers);
    }
}
