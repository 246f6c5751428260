/*
 * Draws the wand's mode picker as an overlay bar near the bottom of the screen instead of an
 * opened menu. The caller ticks update() to animate the focus slide and calls renderPassive() each
 * frame with the current selection. The selection wraps around the mode list, and the chosen slot
 * is raised with its name beneath it. Once the slide has lifted the bar far enough, a tooltip
 * panel below it shows up to four description lines.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Mode carousel drawn passively as a HUD overlay. */
public final class AweInWandSelectionScreen extends Screen {

    private static final int SLOT = 50;
    private static final int ICON_SIZE = 22;
    private static final int BAR_HEIGHT = 30;
    private static final int MIN_WIDTH = 220;
    private static final int TEXT = 0xFFEAF0FF;
    private static final int SUBTEXT = 0xFFBFC8D8;
    private static final int ACCENT = 0xFF74D6FF;
    private final List<AweInWandModeDescriptor> modes;
    private boolean initialized;
    private float yOffset;
    private int w;
    private int h;

    public AweInWandSelectionScreen(List<AweInWandModeDescriptor> modes) {
        super(Component.translatable("gui.synaxis.awe_in_wand.selection.title"));
        this.minecraft = Minecraft.getInstance();
        this.modes = List.copyOf(modes);
        // Width grows with the slot count but never drops below 220: three modes give max(3*50+30,
        // 220) = 220, and five give 280.
        w = Math.max(this.modes.size() * SLOT + BAR_HEIGHT, MIN_WIDTH);
        h = BAR_HEIGHT;
    }

    /**
     * While focused, yOffset moves a tenth of the way toward 10 on each call, and while unfocused
     * it shrinks by a tenth, so from 0 it goes 1, 1.9, 2.71; the same value drives the bar lift
     * and the tooltip fade.
     */
    public void update(boolean focused) {
        if (focused) yOffset += (10 - yOffset) * .1f;
        else yOffset *= .9f;
    }

    public void renderPassive(GuiGraphics graphics, float partialTicks, int selection, boolean focused) {
        draw(graphics, partialTicks, selection, focused);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        initialized = true;
    }

    private void draw(GuiGraphics graphics, float partialTicks, int selection, boolean focused) {
        if (modes.isEmpty()) return;
        int displayIndex = displayIndex(selection);
        var window = minecraft.getWindow();
        // The initialized flag makes init run once, with the current scaled window size, when the
        // screen is drawn before it has been initialized.
        if (!initialized) init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        // The background is blitted at x - 15 with width w, so the extra 15 here centres the bar
        // while leaving a margin before the first slot; the bar sits 75 pixels above the bottom
        // edge.
        int x = (window.getGuiScaledWidth() - w) / 2 + 15;
        int y = window.getGuiScaledHeight() - h - 75;
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(0, -yOffset, focused ? 100 : 0);
        var background = AllGuiTextures.HUD_BACKGROUND;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, focused ? .875f : .5f);
        graphics.blit(background.location, x - 15, y, background.getStartX(), background.getStartY(), w, h,
                background.getWidth(), background.getHeight());
        RenderSystem.setShaderColor(1, 1, 1, 1);
        if (modes.size() > 1) {
            graphics.drawCenteredString(minecraft.font, Component.translatable(focused
                    ? "gui.synaxis.awe_in_wand.selection.hint.cycle"
                    : "gui.synaxis.awe_in_wand.selection.hint.focus"), window.getGuiScaledWidth() / 2, y - 10, SUBTEXT);
        }
        for (int i = 0; i < modes.size(); i++) {
            var mode = modes.get(i);
            int slotX = x + i * SLOT, iconX = slotX + 14, iconY = y + 5;
            boolean selected = i == displayIndex;
            int iconColor = selected ? 0xFF1F3240 : 0x88252B34;
            int borderColor = selected ? ACCENT : 0x55525D6A;
            // The selected slot gets the accent border, a darker fill and a 10-pixel upward lift,
            // and only its display name is drawn under the bar.
            int lift = selected ? -10 : 0;
            graphics.fill(iconX, iconY + lift, iconX + ICON_SIZE, iconY + lift + ICON_SIZE, iconColor);
            graphics.renderOutline(iconX, iconY + lift, ICON_SIZE, ICON_SIZE, borderColor);
            graphics.drawCenteredString(minecraft.font, glyph(mode), iconX + 11, iconY + lift + 7,
                    selected ? TEXT : 0xAABFC8D8);
            if (selected) {
                graphics.drawCenteredString(minecraft.font, mode.displayName(), slotX + SLOT / 2, y + 28, ACCENT);
            }
        }
        renderTooltip(graphics, x - 15, y, displayIndex);
        RenderSystem.disableBlend();
        pose.popPose();
    }

    private void renderTooltip(GuiGraphics graphics, int x, int y, int selection) {
        // Tooltip opacity follows the slide: yOffset 5 gives alpha 0.5, and the panel is skipped
        // until yOffset passes 2.5.
        float toolTipAlpha = yOffset / 10;
        if (toolTipAlpha <= .25f) return;
        if (modes.isEmpty()) return;
        var background = AllGuiTextures.HUD_BACKGROUND;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(.7f, .7f, .8f, toolTipAlpha);
        graphics.blit(background.location, x, y + 33, background.getStartX(), background.getStartY(), w,
                h + 5 * 4 + 2, background.getWidth(), background.getHeight());
        RenderSystem.setShaderColor(1, 1, 1, 1);
        List<Component> lines = modes.get(selection).description();
        // Alpha goes in the top byte of each text colour; at alpha 0.5 that is 127 << 24, ORed
        // with the line's RGB.
        int textAlpha = ((int)(toolTipAlpha * 255)) << 24;
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            int color = i == 0 ? 0xEEEEEE : i < 3 ? 0xCCDDFF : 0xCCCCDD;
            graphics.drawString(minecraft.font, lines.get(i), x + 5, y + 38 + i * 11, textAlpha | color, false);
        }
    }

    /**
     * Wraps any integer into range, so -1 with three modes picks index 2 and 4 picks index 1.
     */
    private int displayIndex(int selection) {
        return Math.floorMod(selection, modes.size());
    }

    /**
     * A single-word label gives its first two letters uppercased ("port" gives "PO"), several
     * words give the first letters of the first two ("port link" gives "PL"), and a null or blank
     * label gives "?".
     */
    private static String glyph(AweInWandModeDescriptor mode) {
        String label = mode == null ? "?" : mode.label();
        if (label == null || label.isBlank()) return "?";
        String[] words = label.trim().split("\\s+");
        if (words.length == 1) return words[0].substring(0, Math.min(2, words[0].length())).toUpperCase(Locale.ROOT);
        return (words[0].substring(0, 1) + words[1].substring(0, 1)).toUpperCase(Locale.ROOT);
    }
}
