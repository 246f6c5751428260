/*
 * Runs the Engage gizmo overlay in a non-pausing screen and splits input between that overlay and
 * ClientEngageGizmoManager. Each event is offered to the overlay widget first. Unconsumed left
 * clicks go to gizmo picking and fall back to panning, right clicks start orbiting, and scrolling
 * dollies the camera. While a pan or orbit is active, the GLFW cursor is disabled and drags and
 * releases bypass the overlay. Releasing the button, closing the screen or removing it restores
 * the saved cursor mode.
 */
package com.brabefen.synaxis.foundation.gizmo.client;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Transparent client screen hosting the Engage gizmo overlay and camera controls.
 */

public class EngageGizmoScreen extends Screen {

    /**
     * Both overlay fields stay null if init runs without a player, and the handlers then skip the
     * overlay.
     */
    private ModularUI overlayUi;
    private ModularUI.ModularUIWidget overlayWidget;
    private CameraDragMode cameraDragMode = CameraDragMode.NONE;
    /**
     * The flag stops a second capture from overwriting the saved mode with DISABLED, so release
     * restores the cursor mode from before the drag.
     */
    private boolean cameraMouseCaptured;
    private int previousCursorMode = GLFW.GLFW_CURSOR_NORMAL;

    public EngageGizmoScreen() {
        super(Component.empty());
    }

    @Override
    public void tick() {
        super.tick();
        if (overlayUi != null) overlayUi.tick();
    }

    @Override
    protected void init() {
        super.init();
        if (minecraft == null || minecraft.player == null) return;
        overlayUi = EngageGizmoOverlayUi.create(minecraft.player);
        overlayUi.setScreenAndInit(this);
        overlayWidget = overlayUi.getWidget();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is checked before the overlay, so the overlay never sees it, and closing also
        // stops the gizmo session.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        if (overlayWidget != null && overlayWidget.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (overlayWidget != null && overlayWidget.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (overlayWidget != null) overlayWidget.mouseMoved(mouseX, mouseY);
        // Mouse moves are not consumed, so both the overlay and the gizmo manager receive every
        // one.
        ClientEngageGizmoManager.handleMouseMove(mouseX, mouseY);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (overlayWidget != null && overlayWidget.mouseClicked(mouseX, mouseY, button)) {
            // A click taken by the overlay cancels any camera drag and brings the cursor back.
            setCameraDragMode(CameraDragMode.NONE);
            return true;
        }
        if (button == 0) {
            // If handleLeftClick returns true, the mode stays NONE and later drags follow the
            // gizmo path; if it returns false, a pan begins.
            setCameraDragMode(ClientEngageGizmoManager.handleLeftClick(mouseX, mouseY) ? CameraDragMode.NONE : CameraDragMode.PAN);
            return true;
        }
        if (button == 1) {
            setCameraDragMode(CameraDragMode.ORBIT);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // During a camera drag the overlay is skipped, so UI elements the hidden cursor passes
        // over cannot take the drag.
        if (!cameraDragMode.capturesMouse() && overlayWidget != null
                && overlayWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (button == 0) {
            // An active gizmo drag takes priority over panning, and left drags always report
            // handled.
            if (ClientEngageGizmoManager.hasActiveGizmoDrag()) {
                ClientEngageGizmoManager.handleMouseDrag(mouseX, mouseY);
            } else if (cameraDragMode == CameraDragMode.PAN) {
                ClientEngageGizmoManager.panCamera(dragX, dragY);
            }
            return true;
        }
        if (button == 1 && cameraDragMode == CameraDragMode.ORBIT) {
            ClientEngageGizmoManager.rotateCamera(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The mode is read before any change. Left and right releases always end drags, even if
        // the overlay consumed the release.
        boolean cameraDragCaptured = cameraDragMode.capturesMouse();
        boolean overlayConsumed = !cameraDragCaptured && overlayWidget != null
                && overlayWidget.mouseReleased(mouseX, mouseY, button);
        if (button == 0) {
            ClientEngageGizmoManager.handleMouseRelease();
            setCameraDragMode(CameraDragMode.NONE);
            return true;
        }
        if (button == 1) {
            setCameraDragMode(CameraDragMode.NONE);
            return true;
        }
        if (overlayConsumed) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overlayWidget != null && overlayWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // Scrolling the overlay does not use dollies the camera by scrollY, and horizontal scroll
        // is ignored.
        ClientEngageGizmoManager.dolly(scrollY);
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the overlay widget is drawn, and the base render is not called.
        if (overlayWidget != null) overlayWidget.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns false before init, when nothing is hovered, or when the hovered element is hidden,
     * inactive or no longer under the last recorded mouse position.
     */
    boolean blocksCameraKeyboard() {
        if (overlayUi == null) return false;
        UIElement hovered = overlayUi.getLastHoveredElement();
        return hovered != null
                && hovered.isVisible()
                && hovered.isActive()
                && hovered.isMouseOver(overlayUi.getLastMouseX(), overlayUi.getLastMouseY());
    }

    @Override
    public void onClose() {
        setCameraDragMode(CameraDragMode.NONE);
        ClientEngageGizmoManager.stopFromScreen();
        super.onClose();
    }

    @Override
    public void removed() {
        // Removal can happen without onClose, so the cursor is restored here as well.
        setCameraDragMode(CameraDragMode.NONE);
        super.removed();
    }

    private void setCameraDragMode(CameraDragMode mode) {
        cameraDragMode = mode;
        if (mode.capturesMouse()) {
            captureCameraMouse();
        } else {
            releaseCameraMouse();
        }
    }

    private void captureCameraMouse() {
        // Repeated captures do nothing, which keeps the mode saved at the first capture.
        if (minecraft == null || cameraMouseCaptured) return;
        long window = minecraft.getWindow().getWindow();
        previousCursorMode = GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR);
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        cameraMouseCaptured = true;
    }

    private void releaseCameraMouse() {
        if (minecraft == null || !cameraMouseCaptured) return;
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, previousCursorMode);
        // The saved mode is reset after restoring, so the next capture starts fresh.
        previousCursorMode = GLFW.GLFW_CURSOR_NORMAL;
        cameraMouseCaptured = false;
    }

    private enum CameraDragMode {
        NONE,
        PAN,
        ORBIT;

        private boolean capturesMouse() {
            return this == PAN || this == ORBIT;
        }
    }

}
