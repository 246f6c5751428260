/*
 * Draws the engage gizmo's handles and limit previews as solid triangle geometry in world space
 * during the after-particles render stage. render pulls tick-interpolated handle lists and
 * optional previews from ClientEngageGizmoManager and returns early when there is nothing to show.
 * Otherwise it shifts the pose by the camera position and sets depth, blend and position-color
 * shader state. Every shape is appended to one shared triangle buffer through drawTube, which
 * builds a square-section prism; rings and arcs are chains of short tubes. The buffer is built and
 * drawn once, and a finally block restores culling, blending and the pose stack even if drawing
 * throws.
 */
package com.brabefen.synaxis.foundation.gizmo.client;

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
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3dc;

public final class EngageGizmoRenderer {
    /**
     * Tube half-widths in world units: world-space axis handles use this, body-space handles use
     * the thinner BODY_AXIS_RADIUS, and a highlighted handle multiplies either by 1.75 (0.035
     * becomes 0.06125).
     */
    private static final float WORLD_AXIS_RADIUS = 0.035f;
    private static final float BODY_AXIS_RADIUS = 0.024f;
    /**
     * Segments in a full ring, so each ring segment spans 5 degrees; angular arcs take a share of
     * this count proportional to their sweep.
     */
    private static final int RING_SEGMENTS = 72;

    private EngageGizmoRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !ClientEngageGizmoManager.active()) return;
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        List<ClientEngageGizmoManager.AxisHandle> axisHandles = ClientEngageGizmoManager.axisHandles(partialTicks);
        List<ClientEngageGizmoManager.RotationHandle> rotationHandles = ClientEngageGizmoManager.rotationHandles(partialTicks);
        List<ClientEngageGizmoManager.ConstraintAxisHandle> constraintAxisHandles =
                ClientEngageGizmoManager.constraintAxisHandles(partialTicks);
        Optional<ClientEngageGizmoManager.AngularLimitPreview> angularLimitPreview =
                ClientEngageGizmoManager.angularLimitPreview(partialTicks);
        Optional<ClientEngageGizmoManager.LinearLimitPreview> linearLimitPreview =
                ClientEngageGizmoManager.linearLimitPreview(partialTicks);
        Optional<ClientEngageGizmoManager.JointOriginMarker> jointOriginMarker =
                ClientEngageGizmoManager.jointOriginMarker(partialTicks);
        // Returning here, before the pose stack or render state is touched, means there is nothing
        // to restore on this path.
        if (
                axisHandles.isEmpty() &&
                        rotationHandles.isEmpty() &&
                        constraintAxisHandles.isEmpty() &&
                        angularLimitPreview.isEmpty() &&
                        linearLimitPreview.isEmpty() &&
                        jointOriginMarker.isEmpty()
        ) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Handle coordinates are absolute world positions, so subtracting the camera position
        // makes them camera-relative; a point at x=100 seen from x=98 lands at x=2.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so every face shows whatever its winding; the finally block turns it back
        // on.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            // A single TRIANGLES buffer in POSITION_COLOR format receives every shape below, since
            // quad emits each face as two triangles.
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_COLOR
            );
            Matrix4f pose = poseStack.last().pose();
            angularLimitPreview.ifPresent(preview -> drawAngularLimit(buffer, pose, preview));
            linearLimitPreview.ifPresent(preview -> drawLinearLimit(buffer, pose, preview));
            jointOriginMarker.ifPresent(marker -> drawJointOriginMarker(buffer, pose, marker));
            for (ClientEngageGizmoManager.AxisHandle handle : axisHandles) {
                // Highlighted handles are fully opaque; otherwise world-space handles (0.92) are
                // drawn much more solid than body-space ones (0.56).
                float alpha = handle.highlighted()
                        ? 1.0f
                        : handle.space() == ClientEngageGizmoManager.AxisSpace.WORLD
                                ? 0.92f
                                : 0.56f;
                float radius = handle.space() == ClientEngageGizmoManager.AxisSpace.WORLD
                        ? WORLD_AXIS_RADIUS
                        : BODY_AXIS_RADIUS;
                drawTube(
                        buffer,
                        pose,
                        toVec3(handle.start()),
                        toVec3(handle.end()),
                        handle.highlighted() ? 0xFFD166 : handle.axis().color(),
                        alpha,
                        handle.highlighted() ? radius * 1.75f : radius
                );
            }
            // Rotation rings follow the same highlight rule as axis handles, with slightly lower
            // resting alphas of 0.86 and 0.52.
            for (ClientEngageGizmoManager.RotationHandle handle : rotationHandles) {
                float alpha = handle.highlighted()
                        ? 1.0f
                        : handle.space() == ClientEngageGizmoManager.AxisSpace.WORLD
                                ? 0.86f
                                : 0.52f;
                float radius = handle.space() == ClientEngageGizmoManager.AxisSpace.WORLD
                        ? WORLD_AXIS_RADIUS
                        : BODY_AXIS_RADIUS;
                drawRing(
                        buffer,
                        pose,
                        toVec3(handle.center()),
                        toVec3(handle.normal()),
                        handle.radius(),
                        handle.highlighted() ? 0xFFD166 : handle.axis().color(),
                        alpha,
                        handle.highlighted() ? radius * 1.75f : radius
                );
            }
            for (ClientEngageGizmoManager.ConstraintAxisHandle handle : constraintAxisHandles) {
                // The frame is matched by its enum constant name, so only a frame named BODY_A
                // gets the thicker, stronger style.
                boolean bodyA = handle.selection().frame().name().equals("BODY_A");
                // Priority is selected, then hovered, then frame. The selected radius 0.06825 is
                // 1.95 times and the hovered 0.05425 is 1.55 times the world radius 0.035.
                float alpha = handle.selected()
                        ? 1.0f
                        : handle.hovered()
                                ? 0.96f
                                : bodyA
                                        ? 0.78f
                                        : 0.48f;
                float radius = handle.selected()
                        ? 0.06825f
                        : handle.hovered()
                                ? 0.05425f
                                : bodyA
                                        ? WORLD_AXIS_RADIUS
                                        : BODY_AXIS_RADIUS;
                int color = handle.selected() || handle.hovered()
                        ? 0xFFD166
                        : handle.axis().color();
                drawTube(
                        buffer,
                        pose,
                        toVec3(handle.start()),
                        toVec3(handle.end()),
                        color,
                        alpha,
                        radius
                );
            }
            // build can yield null when no vertices were added, for example when every tube was
            // skipped as zero-length, and the draw is then skipped.
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            poseStack.popPose();
        }
    }

    /**
     * Draws three tubes along the world X, Y and Z axes, each 0.26 long and centred on the marker.
     */
    private static void drawJointOriginMarker(
            VertexConsumer consumer,
            Matrix4f pose,
            ClientEngageGizmoManager.JointOriginMarker marker
    ) {
        Vec3 center = toVec3(marker.center());
        double arm = 0.13;
        float radius = 0.01968f;
        drawTube(consumer, pose, center.add(-arm, 0, 0), center.add(arm, 0, 0), 0xE8EDF7, 0.88f, radius);
        drawTube(consumer, pose, center.add(0, -arm, 0), center.add(0, arm, 0), 0xE8EDF7, 0.88f, radius);
        drawTube(consumer, pose, center.add(0, 0, -arm), center.add(0, 0, arm), 0xE8EDF7, 0.88f, radius);
    }

    private static void drawAngularLimit(
            VertexConsumer consumer,
            Matrix4f pose,
            ClientEngageGizmoManager.AngularLimitPreview preview
    ) {
        Vec3 center = toVec3(preview.center());
        // Both directions are normalized because the rotation formula in rotateAroundAxis assumes
        // a unit axis.
        Vec3 axis = toVec3(preview.axis()).normalize();
        Vec3 zeroDirection = toVec3(preview.zeroDirection()).normalize();
        // RING_SEGMENTS per full turn, rounded up, at least one; a sweep of pi/2 gives 72 * 0.25 =
        // 18 segments of 5 degrees. A zero or negative sweep still gets one segment, whose step
        // then equals the whole sweep.
        int arcSegments = Math.max(1, (int) Math.ceil(RING_SEGMENTS * preview.sweepAngle() / (Math.PI * 2.0)));
        double step = preview.sweepAngle() / arcSegments;
        // The arc starts at zeroDirection rotated by startAngle and scaled to the preview radius;
        // each step adds a fan triangle and a rim tube from the previous point to the next.
        Vec3 previous = center.add(rotateAroundAxis(zeroDirection, axis, preview.startAngle()).scale(preview.radius()));
        for (int i = 1; i <= arcSegments; i++) {
            double theta = preview.startAngle() + step * i;
            Vec3 next = center.add(rotateAroundAxis(zeroDirection, axis, theta).scale(preview.radius()));
            // translucent fan triangle filling the swept sector
            vertex(consumer, pose, center, 0xFFD166, 0.16f);
            vertex(consumer, pose, previous, 0xFFD166, 0.16f);
            vertex(consumer, pose, next, 0xFFD166, 0.16f);
            drawTube(consumer, pose, previous, next, 0xFFD166, 0.82f, 0.017280001f);
            previous = next;
        }

        // Each limit endpoint gets a spoke from the centre; the endpoint being edited turns white
        // and thickens from 0.04025 to 0.063, and the others keep their own lower and upper
        // colors.
        Vec3 lower = toVec3(preview.lowerEnd());
        Vec3 upper = toVec3(preview.upperEnd());
        boolean lowerActive = preview.activeEndpoint() == ClientEngageGizmoManager.AngularLimitEndpoint.LOWER;
        boolean upperActive = preview.activeEndpoint() == ClientEngageGizmoManager.AngularLimitEndpoint.UPPER;
        drawTube(consumer, pose, center, lower, lowerActive ? 0xFFFFFF : 0xFF6B6B, 1.0f, lowerActive ? 0.063f : 0.04025f);
        drawTube(consumer, pose, center, upper, upperActive ? 0xFFFFFF : 0x62D6FF, 1.0f, upperActive ? 0.063f : 0.04025f);

        Vec3 zeroEnd = center.add(zeroDirection.scale(preview.radius() * 0.72));
        Vec3 bodyBZeroEnd = center.add(toVec3(preview.bodyBZeroDirection()).normalize().scale(preview.radius() * 0.90));
        drawTube(consumer, pose, center, zeroEnd, 0xE8EDF7, 0.82f, 0.017280001f);
        drawTube(consumer, pose, center, bodyBZeroEnd, 0x61E6A8, 0.96f, 0.021599999f);
    }

    /**
     * Draws a band between the lower and upper limit centres, faint connectors from the preview
     * centre to each, then the two endpoint bars, with the active endpoint highlighted as in
     * drawAngularLimit.
     */
    private static void drawLinearLimit(
            VertexConsumer consumer,
            Matrix4f pose,
            ClientEngageGizmoManager.LinearLimitPreview preview
    ) {
        Vec3 lowerCenter = toVec3(preview.lowerCenter());
        Vec3 upperCenter = toVec3(preview.upperCenter());
        boolean lowerActive = preview.activeEndpoint() == ClientEngageGizmoManager.LinearLimitEndpoint.LOWER;
        boolean upperActive = preview.activeEndpoint() == ClientEngageGizmoManager.LinearLimitEndpoint.UPPER;

        drawTube(consumer, pose, lowerCenter, upperCenter, 0xFFD166, 0.82f, 0.021599999f);
        drawTube(consumer, pose, toVec3(preview.center()), lowerCenter, 0xE8EDF7, 0.36f, 0.01392f);
        drawTube(consumer, pose, toVec3(preview.center()), upperCenter, 0xE8EDF7, 0.36f, 0.01392f);

        drawTube(
                consumer,
                pose,
                toVec3(preview.lowerStart()),
                toVec3(preview.lowerEnd()),
                lowerActive ? 0xFFFFFF : 0xFF6B6B,
                1.0f,
                lowerActive ? 0.063f : 0.04025f
        );
        drawTube(
                consumer,
                pose,
                toVec3(preview.upperStart()),
                toVec3(preview.upperEnd()),
                upperActive ? 0xFFFFFF : 0x62D6FF,
                1.0f,
                upperActive ? 0.063f : 0.04025f
        );
    }

    /**
     * Rotates vector about a unit axis with Rodrigues' formula v cos + (k x v) sin + k (k . v)(1 -
     * cos), normalizing so callers can scale by a radius. For v=(1,0,0), k=(0,1,0) and angle pi/2
     * this gives (0,0,-1).
     */
    private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return vector.scale(cos)
                .add(axis.cross(vector).scale(sin))
                .add(axis.scale(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    private static void drawRing(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 center,
            Vec3 axis,
            double radius,
            int color,
            float alpha,
            float tubeRadius
    ) {
        // A near-zero normal or a non-positive radius defines no circle, so nothing is drawn.
        if (axis.lengthSqr() < 1.0e-12 || radius <= 0.0) return;
        axis = axis.normalize();
        // right and forward are unit vectors perpendicular to the axis and to each other, spanning
        // the ring's plane.
        Vec3 right = basisRight(axis);
        Vec3 forward = axis.cross(right).normalize();
        Vec3 previous = ringPoint(center, right, forward, radius, 0.0);
        // The loop runs through i = RING_SEGMENTS so the last point sits at 2 pi and closes the
        // ring onto the first point.
        for (int i = 1; i <= RING_SEGMENTS; i++) {
            double theta = Math.PI * 2.0 * i / RING_SEGMENTS;
            Vec3 next = ringPoint(center, right, forward, radius, theta);
            drawTube(consumer, pose, previous, next, color, alpha, tubeRadius);
            previous = next;
        }
    }

    /**
     * Returns center + right * cos(theta) * radius + forward * sin(theta) * radius, a point on the
     * circle in the plane of right and forward.
     */
    private static Vec3 ringPoint(Vec3 center, Vec3 right, Vec3 forward, double radius, double theta) {
        return center.add(right.scale(Math.cos(theta) * radius)).add(forward.scale(Math.sin(theta) * radius));
    }

    private static void drawTube(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 start,
            Vec3 end,
            int color,
            float alpha,
            float radius
    ) {
        Vec3 delta = end.subtract(start);
        // A start and end closer than 1e-6 give no direction to build a cross-section from, so the
        // tube is skipped.
        if (delta.lengthSqr() < 1.0e-12) return;
        delta = delta.normalize();
        // right and up are perpendicular to the tube and to each other, each of length radius, so
        // the corners at plus or minus right and up form a square of half-width radius.
        Vec3 right = basisRight(delta).scale(radius);
        Vec3 up = delta.cross(right).normalize().scale(radius);
        Vec3 s0 = start.add(right).add(up);
        Vec3 s1 = start.add(right).subtract(up);
        Vec3 s2 = start.subtract(right).subtract(up);
        Vec3 s3 = start.subtract(right).add(up);
        Vec3 e0 = end.add(right).add(up);
        Vec3 e1 = end.add(right).subtract(up);
        Vec3 e2 = end.subtract(right).subtract(up);
        Vec3 e3 = end.subtract(right).add(up);

        // Four side faces join matching start and end corners, then the last two quads cap the
        // start and end.
        quad(consumer, pose, s0, s1, e1, e0, color, alpha);
        quad(consumer, pose, s1, s2, e2, e1, color, alpha);
        quad(consumer, pose, s2, s3, e3, e2, color, alpha);
        quad(consumer, pose, s3, s0, e0, e3, color, alpha);
        quad(consumer, pose, s3, s2, s1, s0, color, alpha);
        quad(consumer, pose, e0, e1, e2, e3, color, alpha);
    }

    /**
     * Splits the quad along the a-c diagonal into triangles a,b,c and a,c,d, six vertices in all,
     * since the buffer takes only triangles.
     */
    private static void quad(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            float alpha
    ) {
        vertex(consumer, pose, a, color, alpha);
        vertex(consumer, pose, b, color, alpha);
        vertex(consumer, pose, c, color, alpha);
        vertex(consumer, pose, a, color, alpha);
        vertex(consumer, pose, c, color, alpha);
        vertex(consumer, pose, d, color, alpha);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 pos,
            int color,
            float alpha
    ) {
        // The color is packed as 0xRRGGBB with any top byte ignored, and alpha is passed
        // separately; 0xFFD166 gives r=1.0, g=209/255 (about 0.82) and b=102/255 (0.4).
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        // addVertex transforms the position by the pose matrix, which carries the camera offset
        // applied in render.
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, alpha);
    }

    private static Vec3 basisRight(Vec3 axis) {
        // The reference vector is chosen far from the axis, X when the axis is mostly vertical and
        // Y otherwise, so the cross product stays well away from zero; Z is the fallback if it
        // still degenerates.
        Vec3 reference = Math.abs(axis.y) > 0.85 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = reference.cross(axis);
        if (right.lengthSqr() < 1.0e-12) right = new Vec3(0, 0, 1);
        return right.normalize();
    }

    /**
     * Copies the JOML read-only vector's components into a Minecraft Vec3 so the Vec3 arithmetic
     * above can be used.
     */
    private static Vec3 toVec3(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }
}
