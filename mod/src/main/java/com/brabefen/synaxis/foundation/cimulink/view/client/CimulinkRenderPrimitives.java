/*
 * Builds the overlay's geometry from flat-colored triangles. drawBatch sets render state, opens a
 * TRIANGLES buffer with position and color, hands it to a callback, and then uploads and draws
 * what was written. The shape helpers emit raw triangles, so they belong inside that callback and
 * use its consumer. Sockets and markers are nested cubes. Wires are sampled as a cubic Bézier and
 * swept into a square tube. All faces come from quad, which writes two triangles per quad. Color
 * helpers supply the palette per port direction and signal type, and blend colors for hover and
 * selection.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class CimulinkRenderPrimitives {
    private CimulinkRenderPrimitives() {
    }

    /**
     * RGBA components are passed unchanged to setColor; nothing here clamps them.
     */
    record Color(float r, float g, float b, float a) {
    }

    /**
     * Distance that wire ends are pushed out along the port normal before the curve starts.
     */
    static final double SOCKET_STUB_LENGTH = 0.08D;
    static final double PORT_MARKER_RADIUS = 0.035D;
    static final double PORT_MARKER_RADIUS_HIGHLIGHT = 0.055D;
    /**
     * Half-width of the wire's square cross-section: ring corners sit at ±radius on both frame
     * axes, so each side is 0.064.
     */
    static final float WIRE_RADIUS = 0.032F;
    private static final double SOCKET_INNER_SCALE = 0.56D;
    private static final double MARKER_INNER_SCALE = 0.52D;

    /**
     * Depth testing and blending are enabled, and culling is disabled so faces show from either
     * side. The finally block restores culling and turns blending off even if the drawer throws.
     * Depth test and shader color are left as set here.
     */
    static void drawBatch(Consumer<VertexConsumer> drawer) {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            drawer.accept(builder);
            MeshData mesh = builder.build();
            // build yields null when the drawer wrote no vertices, so an empty batch skips the
            // upload.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draws a base cube centred on the anchor and a smaller stem cube pushed along the normal,
     * each with a cube of the inner color inside at 56% size. At scale 1.0 the base half-size is
     * 0.042, the stem half-size 0.024, and the stem centre 0.068 × 0.55 = 0.0374 from the anchor.
     * At 1.34 every size grows by that factor.
     */
    static void renderSocket(
            PoseStack poseStack,
            VertexConsumer consumer,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor anchor,
            float scale,
            Color outerColor,
            Color innerColor) {
        Vec3 normal = anchor.worldNormal().normalize();
        Vec3 center = anchor.worldPos();
        double baseHalf = 0.042D * scale;
        double stemHalf = 0.024D * scale;
        double stemLength = 0.068D * scale;
        // The base is pulled 30% toward a dark blue-grey that reuses the outer alpha, so its
        // opacity stays the same as the outer color's.
        Color baseColor = lerp(outerColor, new Color(0.12F, 0.16F, 0.20F, outerColor.a), 0.30F);
        Color stemColor = lerp(outerColor, hoverColor(), 0.18F);

        box(consumer, poseStack.last().pose(),
                center.add(-baseHalf, -baseHalf, -baseHalf),
                center.add(baseHalf, baseHalf, baseHalf),
                baseColor);

        Vec3 stemCenter = center.add(normal.scale(stemLength * 0.55D));
        box(consumer, poseStack.last().pose(),
                stemCenter.add(-stemHalf, -stemHalf, -stemHalf),
                stemCenter.add(stemHalf, stemHalf, stemHalf),
                stemColor);

        double innerBaseHalf = baseHalf * SOCKET_INNER_SCALE;
        double innerStemHalf = stemHalf * SOCKET_INNER_SCALE;
        box(consumer, poseStack.last().pose(),
                center.add(-innerBaseHalf, -innerBaseHalf, -innerBaseHalf),
                center.add(innerBaseHalf, innerBaseHalf, innerBaseHalf),
                innerColor);
        box(consumer, poseStack.last().pose(),
                stemCenter.add(-innerStemHalf, -innerStemHalf, -innerStemHalf),
                stemCenter.add(innerStemHalf, innerStemHalf, innerStemHalf),
                innerColor);
    }

    /**
     * Two concentric cubes, where radius is the outer half-size. With PORT_MARKER_RADIUS 0.035,
     * the inner cube's half-size is 0.035 × 0.52 = 0.0182.
     */
    static void drawPortMarker(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 position,
            Color outerColor,
            Color innerColor,
            double radius) {
        Vec3 min = position.add(-radius, -radius, -radius);
        Vec3 max = position.add(radius, radius, radius);
        box(consumer, pose, min, max, outerColor);
        double innerRadius = radius * MARKER_INNER_SCALE;
        Vec3 innerMin = position.add(-innerRadius, -innerRadius, -innerRadius);
        Vec3 innerMax = position.add(innerRadius, innerRadius, innerRadius);
        box(consumer, pose, innerMin, innerMax, innerColor);
    }

    static void drawBezierWire(
            VertexConsumer consumer,
            Matrix4f pose,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor from,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor to,
            Color color) {
        drawTube(consumer, pose, bezierWirePoints(from, to), color, WIRE_RADIUS);
    }

    /**
     * Returns 25 points (t = 0, 1/24, …, 1) from one stub tip to the other. The endpoints are
     * exactly the tips.
     */
    static List<Vec3> bezierWirePoints(
            CimulinkRenderAnchorResolver.ResolvedPortAnchor from,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor to) {
        Vec3 fromNormal = from.worldNormal().normalize();
        Vec3 toNormal = to.worldNormal().normalize();
        Vec3 fromBase = from.worldPos();
        Vec3 toBase = to.worldPos();
        Vec3 fromTip = fromBase.add(fromNormal.scale(SOCKET_STUB_LENGTH));
        Vec3 toTip = toBase.add(toNormal.scale(SOCKET_STUB_LENGTH));
        double distance = fromTip.distanceTo(toTip);
        // Handle length grows with distance and caps at 0.90. At distance 2.0 it is min(0.90, 0.20
        // + 0.48) = 0.68, and the cap is reached from about 2.92 up.
        double handle = Math.min(0.90D, 0.20D + distance * 0.24D);
        // Upward sag is zero up to distance 0.35, then grows 0.14 per unit up to 0.24. At 2.0 that
        // gives 1.65 × 0.14 = 0.231.
        double arc = Math.min(0.24D, Math.max(0.0D, distance - 0.35D) * 0.14D);
        // The guard avoids dividing by zero when both tips coincide. A vertical wire gets
        // verticality 1, which keeps only 30% of the arc.
        double verticality = distance <= 1.0E-6D ? 0.0D : Math.abs((toTip.y - fromTip.y) / distance);
        Vec3 arcOffset = new Vec3(0.0D, arc * (1.0D - verticality * 0.70D), 0.0D);
        // Each control point extends from its tip along that port's normal, so the curve leaves
        // and enters each socket along its normal.
        Vec3 controlA = fromTip.add(fromNormal.scale(handle)).add(arcOffset);
        Vec3 controlB = toTip.add(toNormal.scale(handle)).add(arcOffset);
        return IntStream.rangeClosed(0, 24)
                .mapToObj(i -> cubicBezier(fromTip, controlA, controlB, toTip, i / 24.0D))
                .toList();
    }

    /**
     * Only the factor is clamped to [0, 1]. Alpha is interpolated along with the RGB channels.
     */
    static Color lerp(Color from, Color to, float factor) {
        float clamped = Math.max(0.0F, Math.min(1.0F, factor));
        return new Color(
                from.r + (to.r - from.r) * clamped,
                from.g + (to.g - from.g) * clamped,
                from.b + (to.b - from.b) * clamped,
                from.a + (to.a - from.a) * clamped);
    }

    static Color inputColor() {
        return new Color(0.62F, 0.92F, 0.66F, 0.95F);
    }

    static Color outputColor() {
        return new Color(0.48F, 0.83F, 1.0F, 0.95F);
    }

    static Color hoverColor() {
        return new Color(1.0F, 1.0F, 1.0F, 0.98F);
    }

    static Color selectedColor() {
        return new Color(0.38F, 0.72F, 1.0F, 0.98F);
    }

    /**
     * Matching ignores case using the ROOT locale, and BOOL is an alias of BOOLEAN. Null, blank
     * and unknown types all get the same neutral grey.
     */
    static Color signalTypeColor(String type) {
        if (type == null || type.isBlank()) {
            return new Color(0.92F, 0.92F, 0.92F, 0.96F);
        }
        return switch (type.toUpperCase(Locale.ROOT)) {
            case "BOOLEAN", "BOOL" -> new Color(1.0F, 0.86F, 0.30F, 0.98F);
            case "REAL" -> new Color(0.44F, 0.90F, 1.0F, 0.98F);
            case "VEC3" -> new Color(0.56F, 0.98F, 0.60F, 0.98F);
            case "QUATERNION" -> new Color(0.88F, 0.62F, 1.0F, 0.98F);
            case "POSE" -> new Color(1.0F, 0.64F, 0.44F, 0.98F);
            case "TWIST" -> new Color(1.0F, 0.46F, 0.62F, 0.98F);
            case "BUNDLE" -> new Color(0.76F, 0.76F, 1.0F, 0.98F);
            default -> new Color(0.92F, 0.92F, 0.92F, 0.96F);
        };
    }

    /**
     * Fewer than two points draw nothing. The tube is open at both ends because no caps are
     * emitted.
     */
    private static void drawTube(
            VertexConsumer consumer,
            Matrix4f pose,
            List<Vec3> points,
            Color color,
            float radius) {
        if (points.size() < 2) {
            return;
        }
        List<Vec3> tangents = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            // Interior points use the central difference of their neighbours, and the first and
            // last points use their single adjacent segment.
            Vec3 tangent = i == 0
                    ? points.get(1).subtract(points.get(0)).normalize()
                    : i == points.size() - 1
                    ? points.get(i).subtract(points.get(i - 1)).normalize()
                    : points.get(i + 1).subtract(points.get(i - 1)).normalize();
            tangents.add(tangent);
        }
        List<Vec3> normals = new ArrayList<>(points.size());
        List<Vec3> binormals = new ArrayList<>(points.size());
        for (Vec3 tangent : tangents) {
            // The first frame comes from its own tangent. Each later frame carries the previous
            // normal forward, minus its component along the new tangent, so rings stay aligned.
            Vec3 normal = basisRight(tangent);
            if (!normals.isEmpty()) {
                Vec3 unitTangent = tangent.normalize();
                Vec3 previous = normals.get(normals.size() - 1);
                Vec3 projected = previous.subtract(unitTangent.scale(previous.dot(unitTangent)));
                // If the previous normal lies along the new tangent, its projection vanishes, and
                // the frame falls back to basisRight of the tangent.
                if (projected.lengthSqr() > 1.0E-12D) {
                    normal = projected.normalize();
                }
            }
            Vec3 binormal = tangent.normalize().cross(normal).normalize();
            normals.add(normal);
            binormals.add(binormal);
        }
        List<Vec3[]> rings = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            Vec3 normal = normals.get(i);
            Vec3 binormal = binormals.get(i);
            // The four corners are listed in order around a square in the normal/binormal plane,
            // so equal indices on consecutive rings line up along the tube.
            Vec3[] ring = new Vec3[] {
                    point.add(normal.scale(radius)).add(binormal.scale(radius)),
                    point.add(normal.scale(radius)).add(binormal.scale(-radius)),
                    point.add(normal.scale(-radius)).add(binormal.scale(-radius)),
                    point.add(normal.scale(-radius)).add(binormal.scale(radius))
            };
            rings.add(ring);
        }
        // Each pair of consecutive rings is joined by four quads, one per side of the square.
        for (int i = 0; i < rings.size() - 1; i++) {
            Vec3[] curr = rings.get(i);
            Vec3[] next = rings.get(i + 1);
            quad(consumer, pose, curr[0], curr[1], next[1], next[0], color);
            quad(consumer, pose, curr[1], curr[2], next[2], next[1], color);
            quad(consumer, pose, curr[2], curr[3], next[3], next[2], color);
            quad(consumer, pose, curr[3], curr[0], next[0], next[3], color);
        }
    }

    /**
     * In the corner names, n and p mean the min and max coordinate for x, y, z in that order. The
     * six quads cover the faces at max z, min z, max y, min y, min x and max x.
     */
    static void box(VertexConsumer consumer, Matrix4f pose, Vec3 min, Vec3 max, Color color) {
        Vec3 nnn = new Vec3(min.x, min.y, min.z);
        Vec3 nnp = new Vec3(min.x, min.y, max.z);
        Vec3 npn = new Vec3(min.x, max.y, min.z);
        Vec3 npp = new Vec3(min.x, max.y, max.z);
        Vec3 pnn = new Vec3(max.x, min.y, min.z);
        Vec3 pnp = new Vec3(max.x, min.y, max.z);
        Vec3 ppn = new Vec3(max.x, max.y, min.z);
        Vec3 ppp = new Vec3(max.x, max.y, max.z);
        quad(consumer, pose, npp, ppp, pnp, nnp, color);
        quad(consumer, pose, npn, nnn, pnn, ppn, color);
        quad(consumer, pose, npp, npn, ppn, ppp, color);
        quad(consumer, pose, nnn, nnp, pnp, pnn, color);
        quad(consumer, pose, npp, nnp, nnn, npn, color);
        quad(consumer, pose, ppp, ppn, pnn, pnp, color);
    }

    /**
     * Takes corners in the same nnn…ppp order (index bit 4 = x max, 2 = y max, 1 = z max), which
     * allows boxes that are not axis-aligned. Null or fewer than eight corners draws nothing, and
     * any corners past the eighth are ignored.
     */
    static void box(VertexConsumer consumer, Matrix4f pose, Vec3[] corners, Color color) {
        if (corners == null || corners.length < 8) {
            return;
        }
        Vec3 nnn = corners[0];
        Vec3 nnp = corners[1];
        Vec3 npn = corners[2];
        Vec3 npp = corners[3];
        Vec3 pnn = corners[4];
        Vec3 pnp = corners[5];
        Vec3 ppn = corners[6];
        Vec3 ppp = corners[7];
        quad(consumer, pose, npp, ppp, pnp, nnp, color);
        quad(consumer, pose, npn, nnn, pnn, ppn, color);
        quad(consumer, pose, npp, npn, ppn, ppp, color);
        quad(consumer, pose, nnn, nnp, pnp, pnn, color);
        quad(consumer, pose, npp, nnp, nnn, npn, color);
        quad(consumer, pose, ppp, ppn, pnn, pnp, color);
    }

    /**
     * Each quad becomes triangles a-b-c and a-c-d to match the TRIANGLES mode. That is 6 vertices
     * per quad, or 36 per box.
     */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Color color) {
        vertex(consumer, pose, a, color);
        vertex(consumer, pose, b, color);
        vertex(consumer, pose, c, color);
        vertex(consumer, pose, a, color);
        vertex(consumer, pose, c, color);
        vertex(consumer, pose, d, color);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 pos, Color color) {
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(color.r, color.g, color.b, color.a);
    }

    /**
     * The Bernstein weights sum to 1, so t = 0 returns p0 exactly and t = 1 returns p3.
     */
    private static Vec3 cubicBezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double oneMinus = 1.0D - t;
        double a = oneMinus * oneMinus * oneMinus;
        double b = 3.0D * oneMinus * oneMinus * t;
        double c = 3.0D * oneMinus * t * t;
        double d = t * t * t;
        return new Vec3(
                p0.x * a + p1.x * b + p2.x * c + p3.x * d,
                p0.y * a + p1.y * b + p2.y * c + p3.y * d,
                p0.z * a + p1.z * b + p2.z * c + p3.z * d);
    }

    /**
     * Returns a unit vector perpendicular to the given direction. Near-vertical directions (|y| >
     * 0.85) cross with X instead of Y, avoiding a near-zero cross product. For (1, 0, 0) this
     * gives (0, 1, 0) × (1, 0, 0) = (0, 0, −1). The Z fallback covers a zero input.
     */
    private static Vec3 basisRight(Vec3 normal) {
        Vec3 n = normal.normalize();
        Vec3 reference = Math.abs(n.y) > 0.85D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = reference.cross(n);
        if (right.lengthSqr() < 1.0E-12D) {
            right = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return right.normalize();
    }
}
