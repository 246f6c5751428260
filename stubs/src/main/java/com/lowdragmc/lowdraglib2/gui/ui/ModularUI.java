// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.ModularUI: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.math.Size;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/**
 * A running UI: the UI description, the player it is for, the screen that shows it, focus and
 * the last mouse position. Ticking walks the element tree; the widget routes mouse and key input
 * to the elements as UI events. Nothing is drawn.
 */
public class ModularUI {
    public final UI ui;
    public final Player player;
    private Screen screen;
    private boolean closeOnEsc = true;
    private UIElement focusedElement;
    private UIElement lastHoveredElement;
    private double lastMouseX;
    private double lastMouseY;
    private Size screenSize = Size.ZERO;
    private final ModularUIWidget widget = new ModularUIWidget();

    public ModularUI(UI ui, Player player) {
        this.ui = ui;
        this.player = player;
        ui.rootElement.setModularUI(this);
        if (player != null) {
            ui.rootElement.selfAndAllChildren()
                    .filter(com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots.class::isInstance)
                    .forEach(element -> ((com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots) element).bindPlayer(player));
        }
    }

    public static ModularUI of(UI ui, Player player) {
        return new ModularUI(ui, player);
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui, null);
    }

    public ModularUI shouldCloseOnEsc(boolean closeOnEsc) {
        this.closeOnEsc = closeOnEsc;
        return this;
    }

    public boolean shouldCloseOnEsc() {
        return closeOnEsc;
    }

    public UI getUi() {
        return ui;
    }

    public Player getPlayer() {
        return player;
    }

    public void setScreenAndInit(Screen screen) {
        this.screen = screen;
        init(screen == null ? 0 : screen.width, screen == null ? 0 : screen.height);
    }

    public void init(int screenWidth, int screenHeight) {
        this.screenSize = ui.computeSize(Size.of(screenWidth, screenHeight));
    }

    public Size getSize() {
        return screenSize;
    }

    public Screen getScreen() {
        return screen;
    }

    public ModularUIWidget getWidget() {
        return widget;
    }

    /** Client tick: every element in the tree gets screenTick, parents first. */
    public void tick() {
        for (UIElement element : ui.rootElement.selfAndAllChildren().toList()) {
            element.screenTick();
        }
    }

    /** Server tick: every element in the tree gets serverTick, parents first. */
    public void serverTick() {
        for (UIElement element : ui.rootElement.selfAndAllChildren().toList()) {
            element.serverTick();
        }
    }

    public UIElement getFocusedElement() {
        return focusedElement;
    }

    public void setFocusedElement(UIElement element) {
        if (focusedElement != null) {
            focusedElement.setFocusedFlag(false);
        }
        focusedElement = element;
        if (element != null) {
            element.setFocusedFlag(true);
        }
    }

    public UIElement getLastHoveredElement() {
        return lastHoveredElement;
    }

    public double getLastMouseX() {
        return lastMouseX;
    }

    public double getLastMouseY() {
        return lastMouseY;
    }

    /** The deepest displayed, hit-testable element under the point, or null. */
    public UIElement hitTest(double mouseX, double mouseY) {
        return hitTest(ui.rootElement, mouseX, mouseY);
    }

    private static UIElement hitTest(UIElement element, double mouseX, double mouseY) {
        if (!element.isDisplayed() || !element.isVisible()) {
            return null;
        }
        List<UIElement> children = new ArrayList<>(element.getChildren());
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = hitTest(children.get(i), mouseX, mouseY);
            if (hit != null) {
                return hit;
            }
        }
        return element.isAllowHitTest() && element.isMouseOver(mouseX, mouseY) ? element : null;
    }

    private UIEvent mouseEvent(String type, double mouseX, double mouseY, int button) {
        var event = new UIEvent(type);
        event.x = (float) mouseX;
        event.y = (float) mouseY;
        event.button = button;
        return event;
    }

    /** The widget a screen forwards its input to. */
    public class ModularUIWidget {
        public void mouseMoved(double mouseX, double mouseY) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            UIElement hovered = hitTest(mouseX, mouseY);
            if (lastHoveredElement != hovered) {
                if (lastHoveredElement != null) {
                    lastHoveredElement.setHover(false);
                }
                if (hovered != null) {
                    hovered.setHover(true);
                }
                lastHoveredElement = hovered;
            }
            UIElement target = hovered == null ? ui.rootElement : hovered;
            target.dispatchEvent(mouseEvent("mouseMove", mouseX, mouseY, -1));
        }

        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            mouseMoved(mouseX, mouseY);
            UIElement hit = lastHoveredElement;
            if (hit == null) {
                setFocusedElement(null);
                return false;
            }
            setFocusedElement(hit);
            hit.dispatchEvent(mouseEvent("mouseDown", mouseX, mouseY, button));
            return true;
        }

        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            mouseMoved(mouseX, mouseY);
            UIElement hit = lastHoveredElement;
            if (hit == null) {
                return false;
            }
            hit.dispatchEvent(mouseEvent("mouseUp", mouseX, mouseY, button));
            for (UIElement element = hit; element != null; element = element.getParent()) {
                if (element instanceof Button clicked && clicked.isActive()) {
                    clicked.click(button);
                    break;
                }
            }
            return true;
        }

        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            UIElement target = focusedElement != null ? focusedElement : hitTest(mouseX, mouseY);
            if (target == null) {
                return false;
            }
            var event = mouseEvent("mouseDrag", mouseX, mouseY, button);
            event.deltaX = (float) dragX;
            event.deltaY = (float) dragY;
            target.dispatchEvent(event);
            return true;
        }

        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            UIElement hit = hitTest(mouseX, mouseY);
            if (hit == null) {
                return false;
            }
            var event = mouseEvent("mouseWheel", mouseX, mouseY, -1);
            event.deltaX = (float) scrollX;
            event.deltaY = (float) scrollY;
            hit.dispatchEvent(event);
            return true;
        }

        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (focusedElement == null) {
                return false;
            }
            var event = new UIEvent("keyDown");
            event.keyCode = keyCode;
            focusedElement.dispatchEvent(event);
            return event.isPropagationStopped();
        }

        public boolean charTyped(char codePoint, int modifiers) {
            if (focusedElement == null) {
                return false;
            }
            var event = new UIEvent("charTyped");
            event.codePoint = codePoint;
            focusedElement.dispatchEvent(event);
            return event.isPropagationStopped();
        }

        /**
         * Nothing is drawn here, while LDLib2's ModularUI renders its element tree to the screen.
         */
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }
    }
}
