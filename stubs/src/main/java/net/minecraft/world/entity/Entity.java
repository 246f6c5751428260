// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a plain replacement written from this program's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Something in a level with a position, a motion, a rotation and a box. No physics: the position
 * changes only when set.
 */
public class Entity extends AttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    private AABB bb;
    private RemovalReason removalReason;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean onGround;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private final Map<FluidType, Double> fluidHeights = new HashMap<>();
    private CompoundTag persistentData;
    private int lastCrystalSoundPlayTick;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox();
    }

    // ---- identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.literal(type == null ? getClass().getSimpleName() : type.toShortString());
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    // ---- level

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        this.levelCallback = callback;
    }

    // ---- position and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        Vec3 next = new Vec3(x, y, z);
        if (!next.equals(position)) {
            position = next;
            bb = makeBoundingBox();
            levelCallback.onMove();
        }
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    /** Moves this entity into the transition's level, place and facing, then runs its post step. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        setLevel(transition.newLevel());
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** The position between the last tick's and this tick's, at the given fraction. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 delta) {
        setDeltaMovement(deltaMovement.add(delta));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    // ---- rotation

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Turns by mouse movement: 0.15 degrees a unit, the pitch kept within straight up and down. */
    public void turn(double yRotDelta, double xRotDelta) {
        float pitch = Math.max(-90.0F, Math.min(90.0F, xRot + (float) xRotDelta * 0.15F));
        xRotO += pitch - xRot;
        yRotO += (float) yRotDelta * 0.15F;
        xRot = pitch;
        yRot += (float) yRotDelta * 0.15F;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    // ---- size

    public float getBbWidth() {
        return type == null ? 0.6F : type.getWidth();
    }

    public float getBbHeight() {
        return type == null ? 1.8F : type.getHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 pos = getPosition(partialTick);
        return new Vec3(pos.x, pos.y + getEyeHeight(), pos.z);
    }

    protected AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- life

    /** One tick: remembers the old position, then counts the tick. */
    public void tick() {
        // Only the old position is stored and the counter is advanced here, while Minecraft's base
        // tick also updates fluids, fire and portals.
        setOldPosAndRot();
        tickCount++;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void setRemoved(RemovalReason reason) {
        // Riders and the vehicle are released for every reason here, while Minecraft stops this
        // entity's own riding only when the reason destroys it.
        if (removalReason == null) {
            removalReason = reason;
        }
        stopRiding();
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding();
        }
        levelCallback.onRemove(reason);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        // Crouching here simply follows the shift flag, while Minecraft reads it from the
        // CROUCHING pose.
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Whether this entity is sent to the given player; every entity is. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    // ---- riding

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean startRiding(Entity vehicle) {
        // The only checks are self and null, so any vehicle is taken here, even one already riding
        // this entity, while Minecraft also asks canRide and whether the vehicle can add a
        // passenger.
        if (vehicle == this || vehicle == null) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---- fluids (NeoForge's per-fluid-type view)

    public boolean isPushedByFluid(FluidType type) {
        return type.canPushEntity();
    }

    public double getFluidMotionScale(FluidType type) {
        return type.motionScale();
    }

    public void setFluidTypeHeight(FluidType type, double height) {
        fluidHeights.put(type, height);
    }

    public double getFluidTypeHeight(FluidType type) {
        return fluidHeights.getOrDefault(type, 0.0D);
    }

    public boolean isInFluidType() {
        return fluidHeights.values().stream().anyMatch(height -> height > 0.0D);
    }

    /** Measures the fluid heights on the box and pushes the entity along flowing fluid; nothing is measured here. */
    public void updateFluidHeightAndDoFluidPushing() {
    }

    /** The same for the fluids of the tag; whether the entity is in one. Nothing is measured here. */
    @Deprecated
    public boolean updateFluidHeightAndDoFluidPushing(TagKey<Fluid> tag, double motionScale) {
        return false;
    }

    // ---- saving

    /** Extra data kept with the entity (NeoForge's persistent data). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Writes position, motion, rotation, UUID and the subclass data into the tag. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and motion are written as separate X/Y/Z and MotionX/Y/Z doubles here, while
        // Minecraft saves them as "Pos" and "Motion" lists of doubles and also saves fire, air and
        // ground state.
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        setOldPosAndRot();
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level == null ? null : level.registryAccess();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
