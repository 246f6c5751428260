/*
 * Draws a line chart of telemetry channel histories inside a GUI element. On each background draw
 * it asks the supplier for the current channel snapshots and turns each sample into a number: real
 * values as they are, booleans as 0 or 1, and other kinds dropped. It then plots every non-empty
 * trace against one vertical range shared by all values. All rectangles go through fill, which
 * offsets local coordinates by the element's rounded position, and a scissor set up and torn down
 * around the drawing clips them. Detailed mode adds wider grid spacing, a time-axis line, value
 * and sample-count labels, and larger plot margins.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.nbt.CompoundTag;

final class CimulinkOscilloscopeTraceElement extends ModelElement {
    private static final int BACKGROUND = 0xFF171A22;
    private static final int BORDER = 0xFF646A78;
    private static final int GRID = 0x334B5366;
    private static final int AXIS = 0xAA9AA4B8;
    private static final int TEXT = 0xFFE6EDF7;

    /**
     * Queried on every draw, so the chart always shows the snapshots current at that frame.
     */
    private final Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> channels;
    private final boolean detailed;

    CimulinkOscilloscopeTraceElement(Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> channels) {
        this(channels, false);
    }

    CimulinkOscilloscopeTraceElement(Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> channels, boolean detailed) {
        // A null supplier becomes one that yields an empty list, so drawing never has to check the
        // supplier itself.
        this.channels = channels == null ? List::of : channels;
        this.detailed = detailed;
    }

    @Override
    public void drawBackgroundAdditional(GUIContext context) {
        super.drawBackgroundAdditional(context);
        int width = Math.max(1, Math.round(getContentWidth()));
        int height = Math.max(1, Math.round(getContentHeight()));
        // Flushing first keeps geometry queued before this element from being clipped by its
        // scissor; the flush in finally submits this element's own geometry while the scissor is
        // still on.
        context.graphics.flush();
        context.enableScissor(getPositionX(), getPositionY(), width, height);
        try {
            fill(context, 0, 0, width, height, BACKGROUND);
            drawGrid(context, width, height);
            drawTraces(context, channels.get(), width, height);
            // The border is drawn after the traces so it covers any trace pixels that reach the
            // outermost row or column.
            fill(context, 0, 0, width, 1, BORDER);
            fill(context, 0, height - 1, width, height, BORDER);
            fill(context, 0, 0, 1, height, BORDER);
            fill(context, width - 1, 0, width, height, BORDER);
        } finally {
            context.graphics.flush();
            context.disableScissor();
        }
    }

    private void drawGrid(GUIContext context, int width, int height) {
        int mid = height / 2;
        fill(context, 1, mid, width - 1, mid + 1, GRID);
        // Vertical grid lines start one step in; for example, width 156 with step 24 gives lines
        // at x = 24, 48, 72, 96, 120 and 144.
        int step = detailed ? 32 : 24;
        for (int x = step; x < width; x += step) {
            fill(context, x, 1, x + 1, height - 1, GRID);
        }
        if (detailed) {
            // The axis line sits just above the time labels, which are drawn 11 pixels from the
            // bottom.
            fill(context, 1, height - 14, width - 1, height - 13, AXIS);
        }
    }

    private void drawTraces(GUIContext context, List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> channels, int width, int height) {
        // Traces with no plottable values are dropped here, so they cannot influence the shared
        // min/max.
        List<Trace> traces = (channels == null ? List.<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>of() : channels)
                .stream()
                .map(this::trace)
                .filter(trace -> !trace.values().isEmpty())
                .toList();
        if (traces.isEmpty()) {
            return;
        }
        // One range covers every channel, so all traces share a single vertical scale.
        double min = traces.stream()
                .flatMap(trace -> trace.values().stream())
                .mapToDouble(Double::doubleValue)
                .min()
                .orElse(0.0);
        double max = traces.stream()
                .flatMap(trace -> trace.values().stream())
                .mapToDouble(Double::doubleValue)
                .max()
                .orElse(1.0);
        // A flat range is widened by one on each side, which avoids dividing by zero in y(); all
        // values at 3 give a range of 2..4 and a line at mid-height.
        if (Math.abs(max - min) < 1.0E-9) {
            min -= 1.0;
            max += 1.0;
        }
        if (detailed) {
            drawAxisLabels(context, traces, min, max, width, height);
        }
        // For example, a detailed 156x58 element gives plotLeft 32, plotTop 12, plotWidth 120 and
        // plotHeight 30; a plain one gives 2, 2, 150 and 52.
        int plotLeft = detailed ? 32 : 2;
        int plotTop = detailed ? 12 : 2;
        int plotWidth = Math.max(1, width - plotLeft - 4);
        int plotHeight = Math.max(1, height - plotTop - (detailed ? 16 : 4));
        for (Trace trace : traces) {
            drawTrace(context, trace, min, max, plotLeft, plotTop, plotWidth, plotHeight);
        }
    }

    private void drawAxisLabels(GUIContext context, List<Trace> traces, double min, double max, int width, int height) {
        int x = Math.round(getPositionX());
        int y = Math.round(getPositionY());
        Font font = Minecraft.getInstance().font;
        context.graphics.drawString(font, formatAxis(max), x + 4, y + 4, TEXT, false);
        // Text is placed in absolute coordinates because drawString bypasses fill; the min label
        // sits 22 pixels up, above the axis line.
        context.graphics.drawString(font, formatAxis(min), x + 4, y + height - 22, TEXT, false);
        // The longest trace sets the time labels, so 240 samples label the left end "-239t" and
        // the newest sample "0t".
        int samples = traces.stream().mapToInt(trace -> trace.values().size()).max().orElse(0);
        String startLabel = samples <= 1 ? "t" : "-" + (samples - 1) + "t";
        String endLabel = "0t";
        int labelY = y + height - 11;
        context.graphics.drawString(font, startLabel, x + 34, labelY, TEXT, false);
        context.graphics.drawString(font, endLabel, x + width - 4 - font.width(endLabel), labelY, TEXT, false);
    }

    private Trace trace(CimulinkDiagramClientModel.OscilloscopeChannelSnapshot channel) {
        List<Double> values = new ArrayList<>();
        // Samples that yield no scalar are skipped, so x positions follow the index among kept
        // values, not the original sample position.
        for (CimulinkTelemetrySample sample : channel.history()) {
            scalar(sample).ifPresent(values::add);
        }
        return new Trace(channel.color(), values);
    }

    private void drawTrace(GUIContext context, Trace trace, double min, double max, int left, int top, int width, int height) {
        List<Double> values = trace.values();
        // A single value has no segment to draw, so it becomes a horizontal line across the full
        // plot width.
        if (values.size() == 1) {
            int y = y(top, height, values.getFirst(), min, max);
            fill(context, left, y, left + width, y + 1, trace.color());
            return;
        }
        int count = values.size();
        int previousX = left;
        int previousY = y(top, height, values.getFirst(), min, max);
        for (int index = 1; index < count; index++) {
            // Points are spread so that the last one lands at left + width; with count 5 and width
            // 120, x advances by 30 per point.
            int x = left + Math.round(index * (float) width / Math.max(1, count - 1));
            int y = y(top, height, values.get(index), min, max);
            drawLine(context, previousX, previousY, x, y, trace.color());
            previousX = x;
            previousY = y;
        }
    }

    /**
     * Maps max to the top row and min to top + height - 1, clamping anything outside the range;
     * with top 12 and height 30, max gives 12 and min gives 41.
     */
    private int y(int top, int height, double value, double min, double max) {
        double normalized = (value - min) / (max - min);
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        return top + Math.round((float) ((1.0 - normalized) * Math.max(1, height - 1)));
    }

    private static OptionalDouble scalar(CimulinkTelemetrySample sample) {
        if (sample == null) {
            return OptionalDouble.empty();
        }
        CompoundTag tag = sample.valueTag();
        if (tag == null) {
            return OptionalDouble.empty();
        }
        // The kind is matched case-insensitively, and any kind other than real or boolean yields
        // empty, so that sample is skipped.
        return switch (tag.getString("kind").toLowerCase(Locale.ROOT)) {
            case "real" -> OptionalDouble.of(tag.getDouble("value"));
            case "boolean" -> OptionalDouble.of(tag.getBoolean("value") ? 1.0 : 0.0);
            default -> OptionalDouble.empty();
        };
    }

    /**
     * Very large or tiny non-zero magnitudes use scientific notation: 12345 gives "1.23e+04",
     * 0.005 gives "5.00e-03", 42.5 gives "42.5" and 3.14159 gives "3.14".
     */
    private static String formatAxis(double value) {
        double abs = Math.abs(value);
        if (abs >= 1000.0 || (abs > 0.0 && abs < 0.01)) {
            return String.format(Locale.ROOT, "%.2e", value);
        }
        if (abs >= 10.0) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Steps along the longer axis one pixel at a time and rounds the other coordinate; (0,0) to
     * (4,2) lights (0,0), (1,1), (2,1), (3,2) and (4,2).
     */
    private void drawLine(GUIContext context, int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps <= 0) {
            fill(context, x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int step = 0; step <= steps; step++) {
            int x = x1 + Math.round(dx * (float) step / steps);
            int y = y1 + Math.round(dy * (float) step / steps);
            fill(context, x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Coordinates are local to the element and are shifted by its rounded position before filling.
     */
    private void fill(GUIContext context, int left, int top, int right, int bottom, int color) {
        int x = Math.round(getPositionX());
        int y = Math.round(getPositionY());
        context.graphics.fill(x + left, y + top, x + right, y + bottom, color);
    }

    private record Trace(int color, List<Double> values) {
    }
}
