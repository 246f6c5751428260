/*
 * Keeps the latest active Luacuit debug snapshot in static state and draws it as a HUD panel.
 * acceptSnapshot stores active payloads and stamps them with the level game time. An inactive
 * payload clears the stored snapshot only when it is for the same endpoint or nothing is stored.
 * tick drops the snapshot when the world or player is gone, or when no new one arrived within the
 * timeout. render sizes the panel from contentWidth and lineCount, then draws the same lines in
 * the same order, so these three methods must change together.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.network.LuacuitDebugSnapshotPayload;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class ClientLuacuitDebugHudService {
    /**
     * Game ticks without a fresh snapshot before tick discards it; at the usual 20 ticks per
     * second this is 4 seconds.
     */
    private static final int TIMEOUT_TICKS = 80;
    private static final int PANEL_X = 8;
    private static final int PANEL_Y = 42;
    private static final int PANEL_PADDING = 6;
    private static final int LINE_HEIGHT = 10;
    private static final int MAX_PANEL_WIDTH = 320;
    /**
     * Watch entries beyond this cap are summarised in one "more watch values" line.
     */
    private static final int MAX_RENDERED_WATCHES = 12;
    /**
     * Only the newest console lines up to this count are shown; older ones are counted in a
     * summary line.
     */
    private static final int MAX_RENDERED_CONSOLE_LINES = 4;
    private static final int BACKGROUND = 0xA810141C;
    private static final int BORDER = 0xAA79D5FF;
    private static final int MUTED = 0xFF7D8798;
    private static LuacuitDebugSnapshotPayload snapshot;
    /**
     * MIN_VALUE marks that no snapshot timestamp is held.
     */
    private static long lastClientTick = Long.MIN_VALUE;

    private ClientLuacuitDebugHudService() {
    }

    public static void acceptSnapshot(LuacuitDebugSnapshotPayload payload) {
        if (payload == null) {
            return;
        }
        if (!payload.active()) {
            // An inactive payload for a different endpoint leaves the current snapshot shown.
            if (snapshot == null || snapshot.endpointId().equals(payload.endpointId())) {
                snapshot = null;
            }
            return;
        }
        snapshot = payload;
        // Game time of this arrival, compared against the timeout in tick.
        lastClientTick = clientTick();
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            snapshot = null;
            lastClientTick = Long.MIN_VALUE;
            return;
        }
        // Example: a snapshot stamped at 1000 survives through game time 1080 and is cleared at
        // 1081, where the difference 81 exceeds 80.
        if (snapshot != null && clientTick() - lastClientTick > TIMEOUT_TICKS) {
            snapshot = null;
            lastClientTick = Long.MIN_VALUE;
        }
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft) {
        if (snapshot == null || graphics == null || minecraft == null) {
            return;
        }
        Font font = minecraft.font;
        // Usable width is the scaled screen width minus margins and padding, clamped to 120..320;
        // e.g. 400 gives 372, capped to 320, and 100 gives 72, raised to 120.
        int maxContentWidth = Math.min(MAX_PANEL_WIDTH, Math.max(120, minecraft.getWindow().getGuiScaledWidth() - PANEL_X * 2 - PANEL_PADDING * 2));
        int contentWidth = contentWidth(font, maxContentWidth);
        int lineCount = lineCount();
        // Padding is added on both sides of the content.
        int width = contentWidth + PANEL_PADDING * 2;
        int height = lineCount * LINE_HEIGHT + PANEL_PADDING * 2;

        drawPanel(graphics, PANEL_X, PANEL_Y, width, height);

        int x = PANEL_X + PANEL_PADDING;
        int y = PANEL_Y + PANEL_PADDING;
        drawText(graphics, font, "Luacuit " + snapshot.displayName(), x, y, 0x79D5FF, maxContentWidth);
        y += LINE_HEIGHT;
        drawKeyValue(graphics, font, "status", statusText(snapshot), x, y, maxContentWidth);
        y += LINE_HEIGHT;
        // The diagnostic line appears only when the snapshot carries a diagnostic, which lineCount
        // also counts.
        if (snapshot.diagnostic() != null) {
            drawText(graphics, font, fit(font, snapshot.diagnostic().message(), maxContentWidth), x, y, 0xFFD37A, maxContentWidth);
            y += LINE_HEIGHT;
        }
        if (snapshot.watchValues().isEmpty()) {
            drawKeyValue(graphics, font, "watch", "-", x, y, maxContentWidth);
            y += LINE_HEIGHT;
        } else {
            for (Map.Entry<String, String> entry : renderedWatchEntries()) {
                drawKeyValue(graphics, font, entry.getKey(), entry.getValue(), x, y, maxContentWidth);
                y += LINE_HEIGHT;
            }
            // Watch values past the sorted cap are not drawn, only counted here.
            int hidden = snapshot.watchValues().size() - renderedWatchEntries().size();
            if (hidden > 0) {
                drawText(graphics, font, "... " + hidden + " more watch values", x, y, MUTED, maxContentWidth);
                y += LINE_HEIGHT;
            }
        }
        List<String> consoleLines = renderedConsoleLines();
        for (String line : consoleLines) {
            drawKeyValue(graphics, font, "print", line, x, y, maxContentWidth);
            y += LINE_HEIGHT;
        }
        // Counts console lines older than the shown tail.
        int hiddenConsole = snapshot.consoleLines().size() - consoleLines.size();
        if (hiddenConsole > 0) {
            drawText(graphics, font, "... " + hiddenConsole + " more console lines", x, y, MUTED, maxContentWidth);
        }
    }

    /**
     * Mirrors render line by line, measuring untruncated text and clamping the widest to maxWidth.
     */
    private static int contentWidth(Font font, int maxWidth) {
        int width = font.width("Luacuit " + snapshot.displayName());
        width = Math.max(width, keyValueWidth(font, "status", statusText(snapshot)));
        if (snapshot.diagnostic() != null) {
            width = Math.max(width, font.width(snapshot.diagnostic().message()));
        }
        if (snapshot.watchValues().isEmpty()) {
            width = Math.max(width, keyValueWidth(font, "watch", "-"));
        } else {
            for (Map.Entry<String, String> entry : renderedWatchEntries()) {
                width = Math.max(width, keyValueWidth(font, entry.getKey(), entry.getValue()));
            }
            int hidden = snapshot.watchValues().size() - renderedWatchEntries().size();
            if (hidden > 0) {
                width = Math.max(width, font.width("... " + hidden + " more watch values"));
            }
        }
        for (String line : renderedConsoleLines()) {
            width = Math.max(width, keyValueWidth(font, "print", line));
        }
        int hiddenConsole = snapshot.consoleLines().size() - renderedConsoleLines().size();
        if (hiddenConsole > 0) {
            width = Math.max(width, font.width("... " + hiddenConsole + " more console lines"));
        }
        return Math.min(maxWidth, width);
    }

    private static int lineCount() {
        // Starts at two for the title and status lines.
        int count = 2;
        if (snapshot.diagnostic() != null) {
            count++;
        }
        // At least one line, because an empty watch map still draws a "-" placeholder. Example: a
        // diagnostic, 15 watches and 6 console lines give 2+1+12+1+4+1 = 21 lines, so the panel is
        // 21*10+12 = 222 pixels high.
        count += Math.max(1, renderedWatchEntries().size());
        if (snapshot.watchValues().size() > renderedWatchEntries().size()) {
            count++;
        }
        count += renderedConsoleLines().size();
        if (snapshot.consoleLines().size() > renderedConsoleLines().size()) {
            count++;
        }
        return count;
    }

    /**
     * Sorting by key keeps the shown subset and its order stable between frames; the list is
     * rebuilt on every call.
     */
    private static List<Map.Entry<String, String>> renderedWatchEntries() {
        return snapshot.watchValues().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_RENDERED_WATCHES)
                .toList();
    }

    private static List<String> renderedConsoleLines() {
        int size = snapshot.consoleLines().size();
        // Example: 6 console lines give start 2, so indexes 2 to 5 are shown.
        int start = Math.max(0, size - MAX_RENDERED_CONSOLE_LINES);
        return snapshot.consoleLines().subList(start, size);
    }

    private static int keyValueWidth(Font font, String key, String value) {
        return font.width(key) + font.width(" = ") + font.width(value == null ? "" : value);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.fill(x, y, x + width, y + 1, BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER);
    }

    private static void drawKeyValue(GuiGraphics graphics, Font font, String key, String value, int x, int y, int maxWidth) {
        // A blank key or value is drawn as "-".
        String safeKey = key == null || key.isBlank() ? "-" : key;
        String safeValue = value == null || value.isBlank() ? "-" : value;
        int equalsWidth = font.width(" = ");
        int keyWidth = font.width(safeKey);
        graphics.drawString(font, safeKey, x, y, MUTED, true);
        graphics.drawString(font, " = ", x + keyWidth, y, 0xFF3F4652, true);
        int valueX = x + keyWidth + equalsWidth;
        // The value gets whatever width the key and separator leave, and none if the key alone
        // fills it.
        int valueWidth = Math.max(0, maxWidth - keyWidth - equalsWidth);
        graphics.drawString(font, fit(font, safeValue, valueWidth), valueX, y, 0xF1F4FB, true);
    }

    private static void drawText(GuiGraphics graphics, Font font, String text, int x, int y, int color, int maxWidth) {
        graphics.drawString(font, fit(font, text, maxWidth), x, y, color, true);
    }

    private static String statusText(LuacuitDebugSnapshotPayload snapshot) {
        return snapshot.status().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns text unchanged when it fits; otherwise it cuts the text to leave room for "..." and
     * appends it, and returns empty when even "..." would not fit.
     */
    private static String fit(Font font, String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= maxWidth) {
            return safe;
        }
        if (maxWidth <= font.width("...")) {
            return "";
        }
        return font.plainSubstrByWidth(safe, maxWidth - font.width("...")) + "...";
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Game time of the current level, or 0 when no level is loaded.
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }
}
