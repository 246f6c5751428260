package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Screen-space panel showing wand mode, selection and hover while the wand is in either hand.
 */
public final class CimulinkHudOverlayRenderer {

    private static final int PANEL_BG = -1340992486;
    private static final int PANEL_BORDER = -533184438;
    private static final int TEXT = 15856891;
    private static final int SUBTEXT = 12568792;
    private static final int INPUT = 10021031;
    private static final int OUTPUT = 7984639;

    private CimulinkHudOverlayRenderer() {
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning early when player is null keeps a null player from ever reaching
        // isHoldingWand.
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) {
            return;
        }
        if (AweInWandClientController.isHoldingWand(minecraft.player)) {
            renderWandPanel(event.getGuiGraphics(), minecraft.font);
        }
    }

    private static void renderWandPanel(GuiGraphics graphics, Font font) {
        List<Line> lines = new ArrayList<>();
        lines.add(new Line("Awe-In-Wand: " + AweInWandClientController.mode().label(), TEXT));
        // Both branches add exactly one line, as does the hover block below, so the panel always
        // has four lines.
        AweInWandClientController.sourceSelection().ifPresentOrElse(
                selection -> lines.add(new Line(
                        "selected " + (selection.input() ? "in  " : "out ") + selection.label(),
                        selection.input() ? INPUT : OUTPUT
                )),
                () -> lines.add(new Line("selected none", SUBTEXT))
        );
        AweInWandClientController.hoveredPort().ifPresentOrElse(
                hovered -> lines.add(new Line(
                        (hovered.port().input() ? "hover in  " : "hover out ") + hovered.port().name(),
                        hovered.port().input() ? INPUT : OUTPUT
                )),
                () -> lines.add(new Line("hover none", SUBTEXT))
        );
        // The key name is looked up every frame, so a rebound key shows up at once.
        lines.add(new Line("Hold " + SynaxisKeyMappings.AWE_IN_WAND_MENU.getTranslatedKeyMessage().getString() + " + Scroll: pick mode", SUBTEXT));
        // Pins the panel bottom 12 px above the screen edge. With 4 lines, the height is 4*11+6 =
        // 50 and y = guiHeight - 62.
        int y = graphics.guiHeight() - (lines.size() * 11 + 18);
        renderPanel(graphics, font, 8, y, lines);
    }

    private static void renderPanel(GuiGraphics graphics, Font font, int x, int y, List<Line> lines) {
        // Skips drawing an empty 10 by 6 box when there is nothing to show.
        if (lines.isEmpty()) {
            return;
        }
        // Widest line plus 5 px padding on each side, matching the x + 5 text offset.
        int width = lines.stream().mapToInt(line -> font.width(line.text())).max().orElse(0) + 10;
        // Rows start at y + 4 and step by 11, so the last row's slot ends 2 px above the bottom
        // edge.
        int height = lines.size() * 11 + 6;
        graphics.fill(x, y, x + width, y + height, PANEL_BG);
        // The outline is drawn after the fill so the border sits on top of the background.
        graphics.renderOutline(x, y, width, height, PANEL_BORDER);
        int lineY = y + 4;
        for (Line line : lines) {
            // false draws text without a shadow.
            graphics.drawString(font, Component.literal(line.text()), x + 5, lineY, line.color(), false);
            lineY += 11;
        }
    }

    /**
     * Pairs each text row with the colour value that drawString receives unchanged.
     */
    private record Line(String text, int color) {
    }
}
