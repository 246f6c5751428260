/*
 * Renders recent three-component telemetry of a vector oscilloscope node as a small 3D scene: a
 * floor grid, three coloured axes, and, for each channel, a faded trail of its latest samples plus
 * a solid arrow to its newest value. On every draw, drawBackgroundAdditional pulls channel
 * snapshots from a supplier and keeps only finite samples tagged kind "vec3". It asks the view
 * state for an axis length based on the longest vector. Each point is scaled by that length,
 * rotated by the view's yaw and pitch, projected orthographically and plotted as one-pixel fills,
 * all inside a scissor box. In detailed mode a left-button drag rotates the view state and text
 * labels are drawn.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.nbt.CompoundTag;

final class CimulinkVectorScopeTraceElement extends ModelElement {
    private static final int BACKGROUND = 0xFF121722;
    private static final int BORDER = 0xFF657080;
    private static final int GRID = 0x274B5366;
    private static final int AXIS_X = 0xFFE66A6A;
    private static final int AXIS_Y = 0xFF7AE582;
    private static final int AXIS_Z = 0xFF5CC8FF;
    private static final int TEXT = 0xFFE6EDF7;
    /**
     * Normalized coordinates are clamped to ±1.25 axis units. A vector up to 25% longer than the
     * axis still shows its true direction and size, and a longer one is pinned at that radius.
     */
    private static final double DISPLAY_EXTENT = 1.25d;
    /**
     * Caps the dots per line. A 500-pixel line is drawn as 241 evenly spaced dots, so very long
     * lines come out dotted rather than solid.
     */
    private static final int MAX_LINE_STEPS = 240;

    /**
     * Read again on every draw, so the scope follows live telemetry without being rebuilt.
     */
    private final Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> channels;
    private final CimulinkVectorOscilloscopeNode.ViewState viewState;
    private final boolean detailed;
    /**
     * True between a left-button press and its release. lastMouseX and lastMouseY hold the
     * previous pointer position, so each move applies only the delta since the last event.
     */
    private boolean rotating;
    private float lastMouseX;
    private float lastMouseY;

    CimulinkVectorScopeTraceElement(
            final CimulinkVectorOscilloscopeNode node
    ) {
        this(node, false);
    }

    CimulinkVectorScopeTraceElement(
            final CimulinkVectorOscilloscopeNode node,
            final boolean detailed
    ) {
        // A null node yields an empty channel list and a fresh view state, so the element still
        // draws its grid and axes.
        this(
                node == null ? List::of : node::channelSnapshots,
                node == null ? new CimulinkVectorOscilloscopeNode.ViewState() : node.viewState(),
                detailed
        );
    }

    private CimulinkVectorScopeTraceElement(
            final Supplier<List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>> channels,
            final CimulinkVectorOscilloscopeNode.ViewState viewState,
            final boolean detailed
    ) {
        this.channels = channels == null ? List::of : channels;
        this.viewState = viewState == null ? new CimulinkVectorOscilloscopeNode.ViewState() : viewState;
        this.detailed = detailed;
        // Only the detailed element registers mouse handlers; the compact one cannot be rotated.
        if (detailed) {
            addEventListener("mouseDown", this::onMouseDown);
            addEventListener("mouseMove", this::onMouseMove);
            addEventListener("mouseUp", this::onMouseUp);
        }
    }

    @Override
    public void drawBackgroundAdditional(final GUIContext context) {
        super.drawBackgroundAdditional(context);
        // Rounded content size, never below 1, so the scissor box and border fills never get a
        // zero or negative extent.
        final int width = Math.max(1, Math.round(getContentWidth()));
        final int height = Math.max(1, Math.round(getContentHeight()));
        // Flushing before enabling the scissor keeps earlier batched draws from being clipped. The
        // flush in finally emits this element's fills before the scissor is removed, even if
        // drawing throws.
        context.graphics.flush();
        context.enableScissor(getPositionX(), getPositionY(), width, height);
        try {
            fill(context, 0, 0, width, height, BACKGROUND);
            drawScene(context, channels.get(), width, height);
            // The frame is painted after the scene, so trace pixels reaching the edge are covered
            // by the one-pixel border.
            fill(context, 0, 0, width, 1, BORDER);
            fill(context, 0, height - 1, width, height, BORDER);
            fill(context, 0, 0, 1, height, BORDER);
            fill(context, width - 1, 0, width, height, BORDER);
        } finally {
            context.graphics.flush();
            context.disableScissor();
        }
    }

    private void onMouseDown(final UIEvent event) {
        if (!detailed || event.button != 0) {
            return;
        }
        rotating = true;
        lastMouseX = event.x;
        lastMouseY = event.y;
        event.stopPropagation();
    }

    private void onMouseMove(final UIEvent event) {
        if (!rotating) {
            return;
        }
        final float dx = event.x - lastMouseX;
        final float dy = event.y - lastMouseY;
        lastMouseX = event.x;
        lastMouseY = event.y;
        // The horizontal drag is scaled by 0.018 per pixel and the vertical by 0.014. For example,
        // a 50-pixel drag to the right passes 0.9 as the first argument and 0 as the second.
        viewState.rotate(dx * 0.018f, dy * 0.014f);
        event.stopPropagation();
    }

    private void onMouseUp(final UIEvent event) {
        // Only releasing the left button ends a drag; other buttons leave it running.
        if (!rotating || event.button != 0) {
            return;
        }
        rotating = false;
        event.stopPropagation();
    }

    private void drawScene(
            final GUIContext context,
            final List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> channels,
            final int width,
            final int height
    ) {
        final List<VectorTrace> traces = traces(channels);
        // Longest sample among all traces, or 1.0 when there are none. The axis length the view
        // state returns for it sets the scale of every trace.
        final double maxVectorLength = traces.stream()
                .flatMap(trace -> trace.samples().stream())
                .mapToDouble(Vec3::length)
                .max()
                .orElse(1.0d);
        final double axisLength = viewState.updateAxisLength(maxVectorLength);
        final int centerX = width / 2;
        final int centerY = height / 2 + (detailed ? 12 : 4);
        // For a 200×150 detailed element, one axis unit spans 150 × 0.36 = 54 pixels; tiny
        // elements still get 8 pixels so the axes stay visible.
        final double axisPixels = Math.max(8.0d, Math.min(width, height) * (detailed ? 0.36d : 0.32d));
        drawGrid(context, centerX, centerY, axisPixels);
        drawAxes(context, centerX, centerY, axisPixels);
        for (final VectorTrace trace : traces) {
            drawTrace(context, trace, centerX, centerY, axisLength, axisPixels);
        }
        if (detailed) {
            drawLabels(context, width, height, axisLength);
        }
    }

    private List<VectorTrace> traces(final List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> snapshots) {
        final List<VectorTrace> traces = new ArrayList<>();
        // A null list counts as empty. Channels without a usable vec3 sample are dropped, so every
        // trace keeps at least one sample.
        for (final CimulinkDiagramClientModel.OscilloscopeChannelSnapshot channel : snapshots == null ? List.<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot>of() : snapshots) {
            final List<Vec3> samples = new ArrayList<>();
            for (CimulinkTelemetrySample sample : channel.history()) {
                vec3(sample).ifPresent(samples::add);
            }
            if (!samples.isEmpty()) {
                traces.add(new VectorTrace(channel.index(), channel.color(), samples));
            }
        }
        return traces;
    }

    private void drawGrid(final GUIContext context, final int centerX, final int centerY, final double axisPixels) {
        // Grid lies in the X–Z plane at y = 0, with lines at offsets from -1 to 1 in steps of
        // 1/lines. That gives 9 lines each way in detailed mode and 5 in compact mode.
        final int lines = detailed ? 4 : 2;
        for (int index = -lines; index <= lines; index++) {
            final double offset = index / (double) lines;
            final ScreenPoint a = projectNormalized(new Vec3(offset, 0.0, -1.0), centerX, centerY, axisPixels);
            final ScreenPoint b = projectNormalized(new Vec3(offset, 0.0, 1.0), centerX, centerY, axisPixels);
            drawLine(context, a.x(), a.y(), b.x(), b.y(), GRID);
            final ScreenPoint c = projectNormalized(new Vec3(-1.0, 0.0, offset), centerX, centerY, axisPixels);
            final ScreenPoint d = projectNormalized(new Vec3(1.0, 0.0, offset), centerX, centerY, axisPixels);
            drawLine(context, c.x(), c.y(), d.x(), d.y(), GRID);
        }
    }

    private void drawAxes(final GUIContext context, final int centerX, final int centerY, final double axisPixels) {
        final ScreenPoint origin = projectNormalized(new Vec3(0.0, 0.0, 0.0), centerX, centerY, axisPixels);
        drawAxis(context, origin, new Vec3(1.0, 0.0, 0.0), centerX, centerY, axisPixels, AXIS_X, "X");
        drawAxis(context, origin, new Vec3(0.0, 1.0, 0.0), centerX, centerY, axisPixels, AXIS_Y, "Y");
        drawAxis(context, origin, new Vec3(0.0, 0.0, 1.0), centerX, centerY, axisPixels, AXIS_Z, "Z");
        // A 3×3 dot in the text colour drawn over the point where the three axes meet.
        fill(context, origin.x() - 1, origin.y() - 1, origin.x() + 2, origin.y() + 2, TEXT);
    }

    private void drawAxis(
            final GUIContext context,
            final ScreenPoint origin,
            final Vec3 axis,
            final int centerX,
            final int centerY,
            final double axisPixels,
            final int color,
            final String label
    ) {
        final ScreenPoint end = projectNormalized(axis, centerX, centerY, axisPixels);
        drawLine(context, origin.x(), origin.y(), end.x(), end.y(), color);
        fill(context, end.x() - 1, end.y() - 1, end.x() + 2, end.y() + 2, color);
        if (detailed) {
            final Font font = Minecraft.getInstance().font;
            // Text uses absolute coordinates because drawString does not go through fill's
            // position offset. The label sits 3 pixels right of and 4 pixels above the axis tip.
            context.graphics.drawString(font, label,
                    Math.round(getPositionX()) + end.x() + 3,
                    Math.round(getPositionY()) + end.y() - 4,
                    color,
                    false
            );
        }
    }

    private void drawTrace(
            final GUIContext context,
            final VectorTrace trace,
            final int centerX,
            final int centerY,
            final double axisLength,
            final double axisPixels
    ) {
        final List<Vec3> samples = trace.samples();
        // Only the newest 180 samples (detailed) or 60 (compact) are trailed. With 250 samples, a
        // detailed trace starts at index 70.
        final int start = Math.max(0, samples.size() - (detailed ? 180 : 60));
        ScreenPoint previous = null;
        // Keeps the channel's RGB but forces alpha to 0x66. For example, 0xFF5CC8FF becomes
        // 0x665CC8FF, so the trail sits dimmer than the arrow.
        final int trailColor = 0x66000000 | (trace.color() & 0x00FFFFFF);
        for (int index = start; index < samples.size(); index++) {
            final ScreenPoint point = project(samples.get(index), centerX, centerY, axisLength, axisPixels);
            if (previous != null) {
                drawLine(context, previous.x(), previous.y(), point.x(), point.y(), trailColor);
            }
            previous = point;
        }
        // traces() only keeps channels with samples, so getLast always finds an element. The arrow
        // is drawn after the trail so it stays on top.
        final Vec3 latest = samples.getLast();
        final ScreenPoint origin = projectNormalized(new Vec3(0.0, 0.0, 0.0), centerX, centerY, axisPixels);
        final ScreenPoint end = project(latest, centerX, centerY, axisLength, axisPixels);
        drawLine(context, origin.x(), origin.y(), end.x(), end.y(), trace.color());
        fill(context, end.x() - 2, end.y() - 2, end.x() + 3, end.y() + 3, trace.color());
    }

    private void drawLabels(final GUIContext context, final int width, final int height, final double axisLength) {
        final Font font = Minecraft.getInstance().font;
        final int x = Math.round(getPositionX());
        final int y = Math.round(getPositionY());
        context.graphics.drawString(font, "Vec3", x + width - 6 - font.width("Vec3"), y + 5, TEXT, false);
        // Bottom-right label shows the current axis length in the compact notation produced by
        // format.
        final String axisLabel = "axis " + format(axisLength);
        context.graphics.drawString(font, axisLabel, x + width - 6 - font.width(axisLabel), y + height - 12, TEXT,
                false);
    }

    private ScreenPoint project(
            final Vec3 point,
            final int centerX,
            final int centerY,
            final double axisLength,
            final double axisPixels
    ) {
        // A NaN, infinite, zero or negative axis length is replaced by 1.0, so samples are then
        // plotted in raw units.
        final double safeAxisLength = Double.isFinite(axisLength) && axisLength > 0.0 ? axisLength : 1.0;
        // Example: axis length 4 and sample (10, 0, 0) give (2.5, 0, 0). That has length 2.5 >
        // 1.25, so it is scaled to (1.25, 0, 0) and lands at the clamp radius.
        return projectNormalized(point.div(safeAxisLength).clampLength(DISPLAY_EXTENT), centerX, centerY, axisPixels);
    }

    private ScreenPoint projectNormalized(final Vec3 point, final int centerX, final int centerY, final double axisPixels) {
        // Yaw rotates about the vertical axis by mixing x and z; pitch then tilts y against the
        // rotated z. Depth is discarded, so the projection is orthographic. With yaw and pitch
        // both 0, (1, 0, 0) maps to centerX + axisPixels and (0, 1, 0) to centerY − axisPixels.
        final double cy = Math.cos(viewState.yaw());
        final double sy = Math.sin(viewState.yaw());
        final double cp = Math.cos(viewState.pitch());
        final double sp = Math.sin(viewState.pitch());
        final double rotatedX = point.x() * cy - point.z() * sy;
        final double rotatedZ = point.x() * sy + point.z() * cy;
        final double rotatedY = point.y() * cp - rotatedZ * sp;
        // Screen y is subtracted because screen coordinates grow downward. Each rotated coordinate
        // is clamped to ±1.25 again, so no projected point lies more than 1.25 axis units from the
        // centre horizontally or vertically.
        return new ScreenPoint(
                centerX + Math.round((float) (clamp(rotatedX, -DISPLAY_EXTENT, DISPLAY_EXTENT) * axisPixels)),
                centerY - Math.round((float) (clamp(rotatedY, -DISPLAY_EXTENT, DISPLAY_EXTENT) * axisPixels))
        );
    }

    private static Optional<Vec3> vec3(final CimulinkTelemetrySample sample) {
        if (sample == null || sample.valueTag() == null) {
            return Optional.empty();
        }
        final CompoundTag tag = sample.valueTag();
        // The kind tag is compared in lower case under the root locale, so "Vec3" and "VEC3" are
        // accepted too.
        if (!"vec3".equals(tag.getString("kind").toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        final Vec3 value = new Vec3(
                tag.getDouble("x"),
                tag.getDouble("y"),
                tag.getDouble("z")
        );
        // Samples with a NaN or infinite component are dropped so they cannot distort the maximum
        // length or the projection.
        return value.finite() ? Optional.of(value) : Optional.empty();
    }

    private static double clamp(
            final double value,
            final double min,
            final double max
    ) {
        return Math.max(min, Math.min(max, value));
    }

    private static String format(
            final double value
    ) {
        final double abs = Math.abs(value);
        // Examples: 1500 gives "1.50e+03", 0.005 gives "5.00e-03", 42.37 gives "42.4", 1.234 gives
        // "1.23", and zero gives "0.00".
        if (abs >= 1000.0d || (abs > 0.0d && abs < 0.01d)) {
            return String.format(Locale.ROOT, "%.2e", value);
        }
        if (abs >= 10.0d) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void drawLine(
            final GUIContext context,
            final int x1,
            final int y1,
            final int x2,
            final int y2,
            final int color
    ) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // The longer of |dx| and |dy| sets the number of steps. From (0, 0) to (10, 4) there are
        // 10 steps and 11 dots; at step 5, y is round(2.0) = 2.
        final int steps = Math.min(MAX_LINE_STEPS, Math.max(Math.abs(dx), Math.abs(dy)));
        // A zero-length line still marks its single pixel.
        if (steps <= 0) {
            fill(context, x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int step = 0; step <= steps; step++) {
            final int x = x1 + Math.round((float) dx * step / steps);
            final int y = y1 + Math.round((float) dy * step / steps);
            fill(context, x, y, x + 1, y + 1, color);
        }
    }

    private void fill(
            final GUIContext context,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int color
    ) {
        // Every drawing coordinate in this element is relative to its top-left corner and is made
        // absolute here.
        final int x = Math.round(getPositionX());
        final int y = Math.round(getPositionY());
        context.graphics.fill(x + left, y + top, x + right, y + bottom, color);
    }

    private record ScreenPoint(int x, int y) {
    }

    private record Vec3(
            double x,
            double y,
            double z
    ) {
        private boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }

        private double length() {
            // Nested hypot avoids the overflow or underflow a plain sum of squares could hit with
            // extreme components.
            return Math.hypot(Math.hypot(x, y), z);
        }

        private Vec3 div(
                final double divisor
        ) {
            // An invalid divisor leaves the vector unchanged instead of producing infinities.
            if (!Double.isFinite(divisor) || divisor <= 0.0d) {
                return this;
            }
            return new Vec3(x / divisor, y / divisor, z / divisor);
        }

        private Vec3 clampLength(
                final double maxLength
        ) {
            final double length = length();
            // Short, zero-length and non-finite-length vectors are returned as they are. Longer
            // ones are scaled to exactly maxLength with their direction kept.
            if (!Double.isFinite(length) || length <= maxLength || length <= 0.0d) {
                return this;
            }
            final double scale = maxLength / length;
            return new Vec3(x * scale, y * scale, z * scale);
        }
    }

    private record VectorTrace(
            int index,
            int color,
            List<Vec3> samples
    ) {
    }
}
