// Stand-in for Catnip's net.createmod.catnip.render.SuperByteBuffer: a plain replacement written from this program's callers.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A model ready to be drawn with a transform, light and overlay. The transform is kept as a
 * matrix; drawing (renderInto) is a no-op here.
 */
public class SuperByteBuffer {
    private final PartialModel model;
    private final Matrix4f transform = new Matrix4f();
    private int light;
    private int overlay;
    private int color = 0xFFFFFFFF;

    public SuperByteBuffer(PartialModel model) {
        this.model = model;
    }

    public PartialModel getModel() {
        return model;
    }

    public Matrix4f getTransform() {
        return new Matrix4f(transform);
    }

    public int getLight() {
        return light;
    }

    public int getOverlay() {
        return overlay;
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    public SuperByteBuffer overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }

    public SuperByteBuffer color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        return translate((float) x, (float) y, (float) z);
    }

    public SuperByteBuffer translate(Vector3f offset) {
        return translate(offset.x(), offset.y(), offset.z());
    }

    public SuperByteBuffer center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    public SuperByteBuffer uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }

    public SuperByteBuffer scale(float factor) {
        return scale(factor, factor, factor);
    }

    public SuperByteBuffer scale(float x, float y, float z) {
        transform.scale(x, y, z);
        return this;
    }

    /** Rotates by radians about the axis of the given side (positive along it). */
    public SuperByteBuffer rotate(float radians, Direction axis) {
        transform.rotate(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ());
        return this;
    }

    public SuperByteBuffer rotateDegrees(float degrees, Direction axis) {
        return rotate((float) Math.toRadians(degrees), axis);
    }

    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        return center().rotate(radians, axis).uncenter();
    }

    public SuperByteBuffer rotateCenteredDegrees(float degrees, Direction axis) {
        return rotateCentered((float) Math.toRadians(degrees), axis);
    }

    /** Turns a model that faces north to face the given side. */
    public SuperByteBuffer rotateToFace(Direction facing) {
        switch (facing) {
            case SOUTH -> rotateCenteredDegrees(180, Direction.UP);
            case WEST -> rotateCenteredDegrees(90, Direction.UP);
            case EAST -> rotateCenteredDegrees(-90, Direction.UP);
            case UP -> rotateCenteredDegrees(90, Direction.EAST);
            case DOWN -> rotateCenteredDegrees(-90, Direction.EAST);
            default -> {
            }
        }
        return this;
    }

    /** Would write the transformed model into the consumer; nothing is drawn here. */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
    }
}
