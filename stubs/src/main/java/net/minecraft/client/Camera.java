// Stand-in for Minecraft: net.minecraft.client.Camera, a plain replacement written from this program's callers.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The viewpoint: a position and a yaw/pitch/roll (degrees; yaw 0 looks toward +Z, positive pitch
 * looks down). rotation() turns the default view direction (-Z) into the look direction.
 */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /**
     * Attaches the camera to an entity in a level: it takes the entity's view rotation and eye
     * position at the partial tick (turned around when viewing from the front). A detached view
     * stays at the eye; there is no collision pull-back here.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        float yaw = entity.getViewYRot(partialTick);
        float pitch = entity.getViewXRot(partialTick);
        if (detached && thirdPersonReverse) {
            setRotation(yaw + 180.0F, -pitch, 0.0F);
        } else {
            setRotation(yaw, pitch, 0.0F);
        }
        setPosition(entity.getEyePosition(partialTick));
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0.0F);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot),
                -(float) Math.toRadians(roll));
        rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F), forwards);
        rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F), up);
        rotation.transform(new Vector3f(-1.0F, 0.0F, 0.0F), left);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        this.blockPosition.set(position.x, position.y, position.z);
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getRoll() {
        return roll;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Entity getEntity() {
        return entity;
    }

    public BlockGetter getLevel() {
        return level;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public void reset() {
        level = null;
        entity = null;
        initialized = false;
    }
}
