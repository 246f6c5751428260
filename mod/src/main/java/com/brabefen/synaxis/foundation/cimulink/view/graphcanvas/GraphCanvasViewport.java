/*
 * Maps between screen pixels and world coordinates for a canvas that can be panned and zoomed,
 * with the view held inside content bounds. Its state is a world-space center, a zoom factor, the
 * viewport's pixel size and the content rectangle. Screen coordinates run from the viewport's
 * top-left, and the center is drawn at the viewport's middle. Every mutator ends with clampCenter,
 * which keeps the visible area inside the content, or centers the content when it is smaller than
 * the view. Scroll ratios and thumb sizes are derived from the same center limits.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public final class GraphCanvasViewport {
    /**
     * zoomAt clamps the zoom to this range. At 1.0, one world unit is one screen pixel.
     */
    public static final double MIN_ZOOM = 0.3d;
    public static final double MAX_ZOOM = 1.8d;

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /**
     * Starts at 1 until setViewportSize is called; that method also keeps both sizes at least 1.
     */
    private double viewportWidth = 1.0d;
    private double viewportHeight = 1.0d;
    private double centerX;
    private double centerY;
    private double zoom = 1.0d;

    /**
     * Content starts at the origin and is at least 1 unit on each axis. The center is not clamped
     * here; the first setViewportSize call clamps it.
     */
    public GraphCanvasViewport(double contentWidth, double contentHeight) {
        this.minX = 0.0d;
        this.minY = 0.0d;
        this.maxX = Math.max(1.0d, contentWidth);
        this.maxY = Math.max(1.0d, contentHeight);
        this.centerX = (minX + maxX) / 2.0d;
        this.centerY = (minY + maxY) / 2.0d;
    }

    public double contentWidth() {
        return maxX - minX;
    }

    public double contentHeight() {
        return maxY - minY;
    }

    public double minX() {
        return minX;
    }

    public double minY() {
        return minY;
    }

    public double maxX() {
        return maxX;
    }

    public double maxY() {
        return maxY;
    }

    public double viewportWidth() {
        return viewportWidth;
    }

    public double viewportHeight() {
        return viewportHeight;
    }

    public double centerX() {
        return centerX;
    }

    public double centerY() {
        return centerY;
    }

    public double zoom() {
        return zoom;
    }

    public void setViewportSize(double width, double height) {
        viewportWidth = Math.max(1.0d, width);
        viewportHeight = Math.max(1.0d, height);
        clampCenter();
    }

    public void setContentBounds(double nextMinX, double nextMinY, double nextMaxX, double nextMaxY) {
        // Keeps each axis at least 1 unit wide, even when the bounds arrive reversed. For x bounds
        // 10 and 5, minX becomes min(10, 4) = 4 and maxX becomes max(5, 5) = 5.
        minX = Math.min(nextMinX, nextMaxX - 1.0d);
        minY = Math.min(nextMinY, nextMaxY - 1.0d);
        maxX = Math.max(nextMaxX, minX + 1.0d);
        maxY = Math.max(nextMaxY, minY + 1.0d);
        clampCenter();
    }

    public Point screenToWorld(double screenX, double screenY) {
        // Inverse of worldToScreen: each pixel away from the viewport's middle is 1/zoom world
        // units. At zoom 2 with an 800-pixel-wide view, screen x 500 is centerX + 50.
        return new Point(
                centerX + (screenX - viewportWidth / 2.0d) / zoom,
                centerY + (screenY - viewportHeight / 2.0d) / zoom
        );
    }

    public Point worldToScreen(double worldX, double worldY) {
        return new Point(
                (worldX - centerX) * zoom + viewportWidth / 2.0d,
                (worldY - centerY) * zoom + viewportHeight / 2.0d
        );
    }

    public void panByScreenDelta(double deltaX, double deltaY) {
        // Dragging by delta pixels moves the center the opposite way by delta/zoom world units, so
        // the content follows the pointer.
        centerX -= deltaX / zoom;
        centerY -= deltaY / zoom;
        clampCenter();
    }

    public void setCenterFromPanStart(double startCenterX, double startCenterY, double deltaX, double deltaY) {
        // The result depends only on the start center and the total drag delta, not on how many
        // calls came before it.
        centerX = startCenterX - deltaX / zoom;
        centerY = startCenterY - deltaY / zoom;
        clampCenter();
    }

    public void zoomAtCenter(double factor) {
        zoomAt(viewportWidth / 2.0d, viewportHeight / 2.0d, factor);
    }

    public void zoomAt(double screenX, double screenY, double factor) {
        // The world point under the cursor is taken at the old zoom. The center is then solved so
        // that the same point stays under the cursor at the new zoom, although clampCenter may
        // still shift it near the content edges. For example, zoom 1.5 times a factor of 1.5 gives
        // 2.25, which is clamped to 1.8.
        Point anchor = screenToWorld(screenX, screenY);
        zoom = clamp(zoom * factor, MIN_ZOOM, MAX_ZOOM);
        centerX = anchor.x() - (screenX - viewportWidth / 2.0d) / zoom;
        centerY = anchor.y() - (screenY - viewportHeight / 2.0d) / zoom;
        clampCenter();
    }

    /**
     * Gives where the center sits between its lowest and highest allowed values, from 0 to 1. It
     * is 0 when the content fits and the center cannot move.
     */
    public double horizontalScrollRatio() {
        double min = minCenterX();
        double max = maxCenterX();
        if (max <= min) {
            return 0.0d;
        }
        return clamp((centerX - min) / (max - min), 0.0d, 1.0d);
    }

    public double verticalScrollRatio() {
        double min = minCenterY();
        double max = maxCenterY();
        if (max <= min) {
            return 0.0d;
        }
        return clamp((centerY - min) / (max - min), 0.0d, 1.0d);
    }

    public void setHorizontalScrollRatio(double ratio) {
        double min = minCenterX();
        double max = maxCenterX();
        // With no scroll range, the center goes to the content's middle, as clampCenter does.
        centerX = max <= min ? (minX + maxX) / 2.0d : min + clamp(ratio, 0.0d, 1.0d) * (max - min);
        clampCenter();
    }

    public void setVerticalScrollRatio(double ratio) {
        double min = minCenterY();
        double max = maxCenterY();
        centerY = max <= min ? (minY + maxY) / 2.0d : min + clamp(ratio, 0.0d, 1.0d) * (max - min);
        clampCenter();
    }

    public double horizontalThumbSize(double trackLength) {
        return thumbSize(trackLength, viewportWidth, contentWidth() * zoom);
    }

    public double verticalThumbSize(double trackLength) {
        return thumbSize(trackLength, viewportHeight, contentHeight() * zoom);
    }

    /**
     * The thumb moves over the track length left after its own size, so ratio 1 puts its far end
     * at the end of the track.
     */
    public double horizontalThumbStart(double trackStart, double trackLength) {
        double thumb = horizontalThumbSize(trackLength);
        return trackStart + horizontalScrollRatio() * Math.max(0.0d, trackLength - thumb);
    }

    public double verticalThumbStart(double trackStart, double trackLength) {
        double thumb = verticalThumbSize(trackLength);
        return trackStart + verticalScrollRatio() * Math.max(0.0d, trackLength - thumb);
    }

    public void clampCenter() {
        // These locals are the center limits and shadow the content-bound fields, which are read
        // through this. When the view is wider than the content at this zoom, the limits cross and
        // the center is fixed at the content's middle.
        double minX = minCenterX();
        double maxX = maxCenterX();
        centerX = maxX <= minX ? (this.minX + this.maxX) / 2.0d : clamp(centerX, minX, maxX);

        double minY = minCenterY();
        double maxY = maxCenterY();
        centerY = maxY <= minY ? (this.minY + this.maxY) / 2.0d : clamp(centerY, minY, maxY);
    }

    private double minCenterX() {
        // The limits keep half the view, in world units, inside the content. With content from 0
        // to 864, a 400-pixel view and zoom 1, centerX ranges from 200 to 664.
        return minX + viewportWidth / (2.0d * zoom);
    }

    private double maxCenterX() {
        return maxX - viewportWidth / (2.0d * zoom);
    }

    private double minCenterY() {
        return minY + viewportHeight / (2.0d * zoom);
    }

    private double maxCenterY() {
        return maxY - viewportHeight / (2.0d * zoom);
    }

    private static double thumbSize(double trackLength, double viewportPixels, double contentPixels) {
        double safeTrack = Math.max(0.0d, trackLength);
        // An empty track, or content that fits in the view, makes the thumb fill the whole track.
        if (safeTrack <= 0.0d || contentPixels <= viewportPixels) {
            return safeTrack;
        }
        double fraction = clamp(viewportPixels / contentPixels, 0.0d, 1.0d);
        // Otherwise the thumb is the visible fraction of the track, at least 14 (or the whole
        // track if that is shorter) and never longer than the track. A 200-long track with 400 of
        // 864 content pixels visible gives about 92.6.
        return Math.min(safeTrack, Math.max(Math.min(14.0d, safeTrack), safeTrack * fraction));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Point(double x, double y) {
    }
}
