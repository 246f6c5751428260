/*
 * Base block entity for devices mounted on a physics body. It gives each device a persisted,
 * UI-synced, editable name and turns the block-state facing into local front, left and up axes.
 * Those axes and the block centre are then mapped into world space through a fresh physics read of
 * the body under the block. Subclasses add their own state and commands through the two hooks,
 * which run after the device-name field and command are registered. With no level, the physics
 * accessors fall back to the overworld ground id or the empty body view.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public abstract class OnPhysicsBodyBlockEntity extends NetworkBlockEntity {
    /**
     * Names of optional boolean block-state properties, matched by name in booleanProperty, that
     * switch leftDirection from the default rotation rule to a fixed table.
     */
    private static final String AXIS_ALONG_FIRST_COORDINATE = "axis_along_first_coordinate";
    private static final String FLIPPED = "flipped";

    public static final StateKey<String> DEVICE_NAME =
            StateKey.string(Synaxis.id("physics_body/device_name"), "Device");
    public static final CommandKey<String> SET_DEVICE_NAME =
            CommandKey.fromState(Synaxis.id("physics_body/set_device_name"), DEVICE_NAME);

    /**
     * Backing value that the DEVICE_NAME state field reads and writes through its binding.
     */
    private String deviceName = "Device";

    protected OnPhysicsBodyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected final void defineState(StateSchema.Builder builder) {
        // Seeds the stored name from the overridable default before the field is bound to it.
        deviceName = defaultDeviceName();
        builder.field(DEVICE_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && !value.isBlank())
                .bind(this::deviceName, this::applyDeviceName);
        defineBodyState(builder);
    }

    @Override
    protected final void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
        defineBodyCommands(commands);
    }

    protected abstract void defineBodyState(StateSchema.Builder builder);

    protected void defineBodyCommands(CommandRegistry commands) {
    }

    /**
     * Builds a text field that sends edits through SET_DEVICE_NAME. It returns the builder so
     * callers can chain further options.
     */
    protected UiSchema.FieldBuilder addDeviceNameUi(UiSchema.Builder ui) {
        return ui.text(DEVICE_NAME).id("device_name").label(SynaxisUiText.text("common.field.name"))
                .command(SET_DEVICE_NAME);
    }

    public String deviceName() {
        return deviceName;
    }

    public void setDeviceName(String value) {
        // A null or blank value becomes defaultDeviceName(). An unchanged result returns early, so
        // no dirty mark or sync is triggered.
        String sanitized = sanitizeDeviceName(value);
        if (deviceName.equals(sanitized)) {
            return;
        }
        applyDeviceName(sanitized);
        markStateDirty(DEVICE_NAME);
    }

    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    /**
     * With no level there is nothing to look up, so the overworld ground id is returned. Otherwise
     * the id is the body at this block, or else the level's ground.
     */
    public BodyId physicsBodyOrGroundId() {
        if (level == null) {
            return BodyId.ground(Level.OVERWORLD);
        }
        return physicsBodyId().orElseGet(() -> SynaxisPhysics.bodyLookup().ground(level));
    }

    public PhysicsBodyView readSelfPhysics() {
        if (level == null) {
            return PhysicsBodyView.EMPTY;
        }
        return SynaxisPhysics.readSelf(level, getBlockPos());
    }

    /**
     * The block centre in body-model coordinates. For example, position (2, 5, -3) gives (2.5,
     * 5.5, -2.5).
     */
    public Vector3d positionModel() {
        return toVector3d(getBlockPos().getCenter());
    }

    /**
     * Each of these accessors calls readSelfPhysics on its own, so two separate calls may see
     * different physics states.
     */
    public Vector3d position() {
        return readSelfPhysics().modelToWorldPosition(positionModel(), new Vector3d());
    }

    public Vector3d positionCenterModel() {
        return new Vector3d(readSelfPhysics().centerOfMassModel());
    }

    public Vector3d positionCenter() {
        return new Vector3d(readSelfPhysics().positionWorld());
    }

    public double mass() {
        return readSelfPhysics().mass();
    }

    public Vector3d frontLocal() {
        return toVector3d(getDirection());
    }

    public Vector3d front() {
        return readSelfPhysics().bodyToWorldDirection(frontLocal(), new Vector3d());
    }

    public Vector3dc leftLocal() {
        return toVector3d(leftDirection());
    }

    public Vector3d left() {
        return readSelfPhysics().bodyToWorldDirection(leftLocal(), new Vector3d());
    }

    public Vector3d upLocal() {
        // front × left gives the third axis. For the default rule, front SOUTH (0,0,1) and left
        // EAST (1,0,0) give (0,1,0). A near-zero result would mean parallel axes, so +Y is
        // returned instead of normalizing a zero vector.
        Vector3d up = frontLocal().cross(leftLocal(), new Vector3d());
        if (up.lengthSquared() < 1.0E-12) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        return up.normalize();
    }

    public Vector3d up() {
        return readSelfPhysics().bodyToWorldDirection(upLocal(), new Vector3d());
    }

    public Direction getDirection() {
        BlockState state = getBlockState();
        // FACING is checked before HORIZONTAL_FACING. A state with neither counts as facing SOUTH.
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        return Direction.SOUTH;
    }

    public Direction leftDirection() {
        BlockState state = getBlockState();
        Optional<Boolean> axisAlongFirstCoordinate = booleanProperty(state, AXIS_ALONG_FIRST_COORDINATE);
        // Without the axis property, left is the facing rotated by leftOf.
        if (axisAlongFirstCoordinate.isEmpty()) {
            return leftOf(getDirection());
        }

        Direction direction = getDirection();
        boolean alignFirst = axisAlongFirstCoordinate.get();
        // A missing FLIPPED property counts as false. When set, it reverses the table result: EAST
        // without first-axis alignment gives SOUTH, and flipped gives NORTH.
        boolean flipped = booleanProperty(state, FLIPPED).orElse(false);
        Direction left = switch (direction) {
            case SOUTH, NORTH -> alignFirst ? Direction.WEST : Direction.UP;
            case WEST -> alignFirst ? Direction.UP : Direction.NORTH;
            case EAST -> alignFirst ? Direction.UP : Direction.SOUTH;
            case UP, DOWN -> alignFirst ? Direction.WEST : Direction.NORTH;
        };
        return flipped ? left.getOpposite() : left;
    }

    public Vector3d blockVelocity() {
        // Reads the view once, so the velocity, spin and centre of mass all come from the same
        // snapshot.
        PhysicsBodyView view = readSelfPhysics();
        // Rigid-body point velocity v + ω × r, where r runs from the centre of mass to the block
        // centre and is rotated into world space. For example, v = 0, ω = (0,1,0) and r = (1,0,0)
        // give (0,0,-1).
        Vector3d radiusLocal = positionModel().sub(view.centerOfMassModel());
        Vector3d radiusWorld = view.bodyToWorldDirection(radiusLocal, new Vector3d());
        return new Vector3d(view.velocity()).add(new Vector3d(view.omega()).cross(radiusWorld));
    }

    /**
     * Overridable velocity hook that defaults to the block's point velocity.
     */
    public Vector3d getBaseVelocity() {
        return blockVelocity();
    }

    protected String defaultDeviceName() {
        return "Device";
    }

    /**
     * Also the setter passed to the state binding, so values that arrive through state sync follow
     * the same blank-to-default rule as setDeviceName.
     */
    protected void applyDeviceName(String value) {
        deviceName = sanitizeDeviceName(value);
    }

    private static Optional<Boolean> booleanProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            // Only a BooleanProperty with the exact name counts. A property with that name but
            // another type yields empty.
            if (property instanceof BooleanProperty booleanProperty && property.getName().equals(name)) {
                return Optional.of(state.getValue(booleanProperty));
            }
        }
        return Optional.empty();
    }

    private static Direction leftOf(Direction direction) {
        // Horizontal facings turn about Y, so SOUTH gives EAST. UP and DOWN turn about X.
        if (direction.getAxis().isHorizontal()) {
            return direction.getCounterClockWise(Direction.Axis.Y);
        }
        return direction.getCounterClockWise(Direction.Axis.X);
    }

    private static Vector3d toVector3d(Direction direction) {
        Vec3i normal = direction.getNormal();
        return new Vector3d(normal.getX(), normal.getY(), normal.getZ());
    }

    private static Vector3d toVector3d(Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    private String sanitizeDeviceName(String value) {
        return value == null || value.isBlank() ? defaultDeviceName() : value;
    }
}
