/*
 * Builds the untextured, vertex-coloured triangle geometry for Cimulink sockets, port markers and
 * wires. drawBatch sets depth, blend and shader state, opens a TRIANGLES buffer with position and
 * colour, passes it to a callback, then uploads whatever mesh results. The shape methods write
 * vertices in that format. Sockets and markers are axis-aligned cubes, wires are tubes along a
 * sampled Bézier curve, and every face goes through quad and vertex, which apply the pose matrix.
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

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

final class CimulinkRenderPrimitives {
    /**
     * How far a wire runs straight out from a port anchor, along its normal, before it starts to
     * curve.
     */
    static final double SOCKET_STUB_LENGTH = 0.08;
    static final double PORT_MARKER_RADIUS = 0.035;
    static final double PORT_MARKER_RADIUS_HIGHLIGHT = 0.055;
    /**
     * Half the side of the wire's square cross-section, so a wire is 0.064 across.
     */
    static final float WIRE_RADIUS = 0.032f;

    private static final double SOCKET_INNER_SCALE = 0.56;
    private static final double MARKER_INNER_SCALE = 0.52;

    private CimulinkRenderPrimitives() {
    }

    static void drawBatch(Consumer<VertexConsumer> drawer) {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The try/finally restores culling and turns blending off even if the callback throws;
        // depth testing is left on.
        try {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            drawer.accept(builder);
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    static void renderSocket(
            PoseStack poseStack,
            VertexConsumer consumer,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor anchor,
            float scale,
            Color outerColor,
            Color innerColor
    ) {
        // Every cube here is axis-aligned and only the stem's position follows the normal. At
        // scale 1 the base cube is 0.084 across, and the 0.048 stem cube is centred 0.0374 out
        // along the normal (0.068 × 0.55).
        Vec3 normal = anchor.worldNormal().normalize();
        Vec3 center = anchor.worldPos();
        double baseHalf = 0.042 * scale;
        double stemHalf = 0.024 * scale;
        double stemLength = 0.068 * scale;
        // The base colour moves 30% toward a dark slate and the stem colour 18% toward white; both
        // start from the outer colour, and alpha is blended too.
        Color baseColor = lerp(outerColor, new Color(0.12f, 0.16f, 0.20f, outerColor.a()), 0.30f);
        Color stemColor = lerp(outerColor, hoverColor(), 0.18f);

        box(consumer, poseStack.last().pose(), center.add(-baseHalf, -baseHalf, -baseHalf), center.add(baseHalf, baseHalf, baseHalf), baseColor);
        Vec3 stemCenter = center.add(normal.scale(stemLength * 0.55));
        box(consumer, poseStack.last().pose(), stemCenter.add(-stemHalf, -stemHalf, -stemHalf), stemCenter.add(stemHalf, stemHalf, stemHalf), stemColor);

        // The inner cubes share the outer cubes' centres at 0.56 of their half-size, for example
        // 0.02352 for the base at scale 1.
        double innerBaseHalf = baseHalf * SOCKET_INNER_SCALE;
        double innerStemHalf = stemHalf * SOCKET_INNER_SCALE;
        box(consumer, poseStack.last().pose(), center.add(-innerBaseHalf, -innerBaseHalf, -innerBaseHalf), center.add(innerBaseHalf, innerBaseHalf, innerBaseHalf), innerColor);
        box(consumer, poseStack.last().pose(), stemCenter.add(-innerStemHalf, -innerStemHalf, -innerStemHalf), stemCenter.add(innerStemHalf, innerStemHalf, innerStemHalf), innerColor);
    }

    static void drawPortMarker(
            VertexConsumer consumer,
            org.joml.Matrix4f pose,
            Vec3 position,
            Color outerColor,
            Color innerColor,
            double radius
    ) {
        // Uses the socket's two-cube layout without a stem: an outer cube of half-size radius and
        // an inner one at 0.52 of it, so radius 0.035 gives an inner half-size of 0.0182.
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
            org.joml.Matrix4f pose,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor from,
            CimulinkRenderAnchorResolver.ResolvedPortAnchor to,
            Color color
    ) {
        Vec3 fromNormal = from.worldNormal().normalize();
        Vec3 toNormal = to.worldNormal().normalize();
        Vec3 fromBase = from.worldPos();
        Vec3 toBase = to.worldPos();
        // The curve starts and ends at the stub tips, so each end of the wire leaves its socket
        // along the port's normal.
        Vec3 fromTip = fromBase.add(fromNormal.scale(SOCKET_STUB_LENGTH));
        Vec3 toTip = toBase.add(toNormal.scale(SOCKET_STUB_LENGTH));
        double distance = fromTip.distanceTo(toTip);
        // The handle grows with tip distance and stops at 0.90, which it reaches near 2.92. The
        // upward bow is zero below 0.35 and stops at 0.24. For example, a distance of 2 with level
        // tips gives handle 0.68, arc 0.231 and verticality 0, so both control points are raised
        // 0.231.
        double handle = Math.min(0.90, 0.20 + distance * 0.24);
        double arc = Math.min(0.24, Math.max(0.0, distance - 0.35) * 0.14);
        // Verticality is |dy| / distance, between 0 and 1. A fully vertical run keeps 30% of the
        // arc, and tips that coincide skip the division.
        double verticality = distance <= 1.0e-6 ? 0.0 : Math.abs((toTip.y - fromTip.y) / distance);
        Vec3 arcOffset = new Vec3(0.0, arc * (1.0 - verticality * 0.70), 0.0);
        Vec3 controlA = fromTip.add(fromNormal.scale(handle)).add(arcOffset);
        Vec3 controlB = toTip.add(toNormal.scale(handle)).add(arcOffset);

        // 25 samples at t = i/24 make 24 tube segments of 4 quads each, which is 576 vertices per
        // wire.
        drawTube(
                consumer,
                pose,
                IntStream.rangeClosed(0, 24)
                        .mapToObj(i -> cubicBezier(fromTip, controlA, controlB, toTip, i / 24.0))
                        .toList(),
                color,
                WIRE_RADIUS
        );
    }

    static Color lerp(Color from, Color to, float factor) {
        float clamped = Math.max(0.0f, Math.min(1.0f, factor));
        return new Color(
                from.r() + (to.r() - from.r()) * clamped,
                from.g() + (to.g() - from.g()) * clamped,
                from.b() + (to.b() - from.b()) * clamped,
                from.a() + (to.a() - from.a()) * clamped
        );
    }

    static Color inputColor() {
        return new Color(0.62f, 0.92f, 0.66f, 0.95f);
    }

    static Color outputColor() {
        return new Color(0.48f, 0.83f, 1.0f, 0.95f);
    }

    static Color hoverColor() {
        return new Color(1.0f, 1.0f, 1.0f, 0.98f);
    }

    static Color selectedColor() {
        return new Color(0.38f, 0.72f, 1.0f, 0.98f);
    }

    static Color signalTypeColor(String type) {
        if (type == null || type.isBlank()) {
            return new Color(0.92f, 0.92f, 0.92f, 0.96f);
        }
        // Type names are matched case-insensitively under Locale.ROOT; null, blank and unknown
        // types all get the same light grey.
        return switch (type.toUpperCase(Locale.ROOT)) {
            case "REAL" -> new Color(0.44f, 0.90f, 1.0f, 0.98f);
            case "BOOLEAN", "BOOL" -> new Color(1.0f, 0.86f, 0.30f, 0.98f);
            case "VEC3" -> new Color(0.56f, 0.98f, 0.60f, 0.98f);
            case "QUATERNION" -> new Color(0.88f, 0.62f, 1.0f, 0.98f);
            case "POSE" -> new Color(1.0f, 0.64f, 0.44f, 0.98f);
            case "TWIST" -> new Color(1.0f, 0.46f, 0.62f, 0.98f);
            case "BUNDLE" -> new Color(0.76f, 0.76f, 1.0f, 0.98f);
            default -> new Color(0.92f, 0.92f, 0.92f, 0.96f);
        };
    }

    private static void drawTube(
            VertexConsumer consumer,
            org.joml.Matrix4f pose,
            List<Vec3> points,
            Color color,
            float radius
    ) {
        // A tube needs at least one segment, so with fewer than two points nothing is written.
        if (points.size() < 2) {
            return;
        }
        java.util.List<Vec3> tangents = new java.util.ArrayList<>(points.size());
        // The end points use one-sided differences and the interior points a central difference,
        // so each tangent follows the local direction of the sampled curve.
        for (int i = 0; i < points.size(); i++) {
            Vec3 tangent;
            if (i == 0) {
                tangent = points.get(1).subtract(points.get(0)).normalize();
            } else if (i == points.size() - 1) {
                tangent = points.get(i).subtract(points.get(i - 1)).normalize();
            } else {
                tangent = points.get(i + 1).subtract(points.get(i - 1)).normalize();
            }
            tangents.add(tangent);
        }

        java.util.List<Vec3> normals = new java.util.ArrayList<>(points.size());
        java.util.List<Vec3> binormals = new java.util.ArrayList<>(points.size());
        // The first point's frame is built from its own tangent; each later frame carries the
        // previous normal along, projected off the new tangent, so the rings do not flip.
        Vec3 previousNormal = null;
        for (Vec3 tangent : tangents) {
            Vec3 normal = basisRight(tangent);
            if (previousNormal != null) {
                Vec3 unitTangent = tangent.normalize();
                // Removing the tangent component keeps the carried normal perpendicular. If what
                // remains is near zero, the basisRight result for this point's own tangent is used
                // instead.
                Vec3 carried = previousNormal.subtract(unitTangent.scale(previousNormal.dot(unitTangent)));
                if (carried.lengthSqr() > 1.0e-12) {
                    normal = carried.normalize();
                }
            }
            Vec3 binormal = tangent.normalize().cross(normal).normalize();
            normals.add(normal);
            binormals.add(binormal);
            previousNormal = normal;
        }

        java.util.List<Vec3[]> rings = new java.util.ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            Vec3 normal = normals.get(i);
            Vec3 binormal = binormals.get(i);
            // The four corners of a square with side 2 × radius, listed in order around the
            // tangent so that neighbouring corners share a side face.
            Vec3[] ring = new Vec3[]{
                    point.add(normal.scale(radius)).add(binormal.scale(radius)),
                    point.add(normal.scale(radius)).add(binormal.scale(-radius)),
                    point.add(normal.scale(-radius)).add(binormal.scale(-radius)),
                    point.add(normal.scale(-radius)).add(binormal.scale(radius))
            };
            rings.add(ring);
        }

        // Each pair of neighbouring rings is joined by four side quads; the two ends of the tube
        // are left open.
        for (int i = 0; i < rings.size() - 1; i++) {
            Vec3[] curr = rings.get(i);
            Vec3[] next = rings.get(i + 1);
            quad(consumer, pose, curr[0], curr[1], next[1], next[0], color);
            quad(consumer, pose, curr[1], curr[2], next[2], next[1], color);
            quad(consumer, pose, curr[2], curr[3], next[3], next[2], color);
            quad(consumer, pose, curr[3], curr[0], next[0], next[3], color);
        }
    }

    private static void box(
            VertexConsumer consumer,
            org.joml.Matrix4f pose,
            Vec3 min,
            Vec3 max,
            Color color
    ) {
        // The corner names give min (n) or max (p) for x, y and z in that order, so pnp is (max.x,
        // min.y, max.z).
        Vec3 nnn = new Vec3(min.x, min.y, min.z);
        Vec3 nnp = new Vec3(min.x, min.y, max.z);
        Vec3 npn = new Vec3(min.x, max.y, min.z);
        Vec3 npp = new Vec3(min.x, max.y, max.z);
        Vec3 pnn = new Vec3(max.x, min.y, min.z);
        Vec3 pnp = new Vec3(max.x, min.y, max.z);
        Vec3 ppn = new Vec3(max.x, max.y, min.z);
        Vec3 ppp = new Vec3(max.x, max.y, max.z);

        // The faces are +z, -z, +y, -y, -x and +x. drawBatch turns culling off, so the winding
        // order doesn't hide any face there.
        quad(consumer, pose, npp, ppp, pnp, nnp, color);
        quad(consumer, pose, npn, nnn, pnn, ppn, color);
        quad(consumer, pose, npp, npn, ppn, ppp, color);
        quad(consumer, pose, nnn, nnp, pnp, pnn, color);
        quad(consumer, pose, npp, nnp, nnn, npn, color);
        quad(consumer, pose, ppp, ppn, pnn, pnp, color);
    }

    private static void quad(
            VertexConsumer consumer,
            org.joml.Matrix4f pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            Color color
    ) {
        // Splits along the a–c diagonal into triangles a-b-c and a-c-d, as the TRIANGLES mode
        // opened in drawBatch requires.
        vertex(consumer, pose, a, color);
        vertex(consumer, pose, b, color);
        vertex(consumer, pose, c, color);

        vertex(consumer, pose, a, color);
        vertex(consumer, pose, c, color);
        vertex(consumer, pose, d, color);
    }

    private static void vertex(
            VertexConsumer consumer,
            org.joml.Matrix4f pose,
            Vec3 pos,
            Color color
    ) {
        // The pose matrix transforms the position as it is written, and the doubles are narrowed
        // to float.
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(color.r(), color.g(), color.b(), color.a());
    }

    private static Vec3 cubicBezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double oneMinus = 1.0 - t;
        // The Bernstein weights sum to 1, so t = 0 returns p0 and t = 1 returns p3; at t = 0.5
        // they are 0.125, 0.375, 0.375 and 0.125.
        double a = oneMinus * oneMinus * oneMinus;
        double b = 3.0 * oneMinus * oneMinus * t;
        double c = 3.0 * oneMinus * t * t;
        double d = t * t * t;
        return new Vec3(
                p0.x * a + p1.x * b + p2.x * c + p3.x * d,
                p0.y * a + p1.y * b + p2.y * c + p3.y * d,
                p0.z * a + p1.z * b + p2.z * c + p3.z * d
        );
    }

    private static Vec3 basisRight(Vec3 normal) {
        Vec3 n = normal.normalize();
        // Crosses with world up, or with x when the direction is within about 32° of vertical, so
        // the two vectors are never close to parallel; tangent (1, 0, 0) gives (0, 0, -1).
        Vec3 reference = Math.abs(n.y) > 0.85 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = reference.cross(n);
        // With the reference chosen above, only a zero direction reaches this fallback, and it
        // gets z.
        if (right.lengthSqr() < 1.0e-12) {
            right = new Vec3(0, 0, 1);
        }
        return right.normalize();
    }

    record Color(float r, float g, float b, float a) {
    }
}
