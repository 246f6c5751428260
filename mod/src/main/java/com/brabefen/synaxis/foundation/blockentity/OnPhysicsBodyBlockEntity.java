/*
 * Base block entity for devices mounted on a physics body. It keeps a persistent, UI-synced device
 * name and derives the block's position, velocity and front/left/up axes from its block state and
 * the physics view read at its own position. defineState and defineCommands are final: they
 * register the name field and its set command, then call defineBodyState and defineBodyCommands
 * for subclass additions. Each physics getter calls readSelfPhysics again. The local vectors come
 * from the block state, and the forms without "Local" rotate them into world space through that
 * view.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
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

public abstract class OnPhysicsBodyBlockEntity extends NetworkBlockEntity {

    private static final String AXIS_ALONG_FIRST_COORDINATE = "axis_along_first_coordinate";
    private static final String FLIPPED = "flipped";

    public static final StateKey<String> DEVICE_NAME = StateKey.string(
            Synaxis.id("physics_body/device_name"),
            "Device"
    );

    public static final CommandKey<String> SET_DEVICE_NAME = CommandKey.fromState(
            Synaxis.id("physics_body/set_device_name"),
            DEVICE_NAME
    );

    /**
     * Cached value behind DEVICE_NAME; it is reset to defaultDeviceName() whenever the state
     * schema is defined.
     */
    private String deviceName = "Device";

    protected OnPhysicsBodyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected final void defineState(StateSchema.Builder builder) {
        // Seeded here rather than in a field initializer, so an overriding defaultDeviceName()
        // takes effect; the binding's setter is applyDeviceName, so values written through the
        // schema are sanitized too.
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
     * Returns the field builder, so subclasses can chain more options onto the name field.
     */
    protected UiSchema.FieldBuilder addDeviceNameUi(UiSchema.Builder ui) {
        return ui.text(DEVICE_NAME)
                .id("device_name")
                .label(SynaxisUiText.text("common.field.name"))
                .labelTooltipKey("common.field.device_name.label_tooltip")
                .valueTooltipKey("common.field.device_name.value_tooltip")
                .command(SET_DEVICE_NAME);
    }

    public String deviceName() {
        return deviceName;
    }

    /**
     * Sanitizes first and returns early when the result equals the current name, so setting the
     * same name again marks no state dirty.
     */
    public void setDeviceName(String value) {
        String sanitized = sanitizeDeviceName(value);
        if (deviceName.equals(sanitized)) {
            return;
        }

        applyDeviceName(sanitized);
        markStateDirty(DEVICE_NAME);
    }

    /**
     * Empty when the entity has no level or no body is found at its position.
     */
    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    /**
     * Falls back to the level's ground body when no body is found; with no level at all it uses
     * the overworld ground id.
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

    public Vector3d positionModel() {
        return toVector3d(getBlockPos().getCenter());
    }

    /**
     * The block centre in model space, passed through the body's model-to-world transform.
     */
    public Vector3d position() {
        return readSelfPhysics().modelToWorldPosition(positionModel(), new Vector3d());
    }

    public Vector3d positionCenterModel() {
        // A new vector each call, so callers may change the result without touching the view.
        return new Vector3d(readSelfPhysics().centerOfMassModel());
    }

    public Vector3d positionCenter() {
        return new Vector3d(readSelfPhysics().positionWorld());
    }

    public double mass() {
        return readSelfPhysics().mass();
    }

    public Vector3d frontLocal() {
        // Unit axis vector of the facing, e.g. SOUTH gives (0, 0, 1).
        return toVector3d(getDirection());
    }

    public Vector3d front() {
        return readSelfPhysics().bodyToWorldDirection(frontLocal(), new Vector3d());
    }

    public Vector3d leftLocal() {
        return toVector3d(leftDirection());
    }

    public Vector3d left() {
        return readSelfPhysics().bodyToWorldDirection(leftLocal(), new Vector3d());
    }

    public Vector3d upLocal() {
        // Front × left, e.g. front SOUTH (0,0,1) and left EAST (1,0,0) give (0,1,0); if the two
        // are parallel, the near-zero cross product falls back to world up.
        Vector3d up = frontLocal().cross(leftLocal(), new Vector3d());
        if (up.lengthSquared() < 1.0e-12) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        return up.normalize();
    }

    public Vector3d up() {
        return readSelfPhysics().bodyToWorldDirection(upLocal(), new Vector3d());
    }

    /**
     * FACING takes precedence over HORIZONTAL_FACING; a block with neither is treated as facing
     * SOUTH.
     */
    public Direction getDirection() {
        BlockState state = getBlockState();
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        return Direction.SOUTH;
    }

    /**
     * Without an axis_along_first_coordinate property, left is the facing turned counter-clockwise
     * about Y for horizontal facings and about X for UP or DOWN.
     */
    public Direction leftDirection() {
        BlockState state = getBlockState();
        Optional<Boolean> axisAlongFirstCoordinate = booleanProperty(state, AXIS_ALONG_FIRST_COORDINATE);
        if (axisAlongFirstCoordinate.isEmpty()) {
            return leftOf(getDirection());
        }

        // Blocks with an axis-alignment property derive "left" from the facing and the chosen axis.
        Direction direction = getDirection();
        boolean alignFirst = axisAlongFirstCoordinate.get();
        // A missing flipped property counts as not flipped.
        boolean flipped = booleanProperty(state, FLIPPED).orElse(false);
        Direction left = switch (direction) {
            case SOUTH, NORTH -> alignFirst ? Direction.WEST : Direction.UP;
            case EAST -> alignFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alignFirst ? Direction.UP : Direction.NORTH;
            case UP, DOWN -> alignFirst ? Direction.WEST : Direction.NORTH;
        };
        // Example: facing EAST with the axis property false gives SOUTH, and flipped turns that
        // into NORTH.
        return flipped ? left.getOpposite() : left;
    }

    public Vector3d blockVelocity() {
        // Reads the view once, so every term below comes from the same snapshot.
        PhysicsBodyView view = readSelfPhysics();
        Vector3d radiusLocal = positionModel().sub(view.centerOfMassModel());
        Vector3d radiusWorld = view.bodyToWorldDirection(radiusLocal, new Vector3d());
        // Rigid-body point velocity v + ω × r, where r is the offset from centre of mass to block
        // centre, rotated into world space.
        return new Vector3d(view.velocity()).add(new Vector3d(view.omega()).cross(radiusWorld));
    }

    public Vector3d getBaseVelocity() {
        // Defaults to the block's point velocity.
        return blockVelocity();
    }

    protected String defaultDeviceName() {
        return "Device";
    }

    protected void applyDeviceName(String value) {
        deviceName = sanitizeDeviceName(value);
    }

    /**
     * Matches properties by name, so any BooleanProperty called that is recognised; a property
     * with the same name that is not boolean is ignored.
     */
    private static Optional<Boolean> booleanProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty booleanProperty && property.getName().equals(name)) {
                return Optional.of(state.getValue(booleanProperty));
            }
        }
        return Optional.empty();
    }

    private static Direction leftOf(Direction direction) {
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
        // Null or blank input gives the default name; otherwise CimulinkNames checks the value,
        // with the current name passed as the fallback argument.
        return value == null || value.isBlank()
                ? defaultDeviceName()
                : CimulinkNames.requireNameOrDefault(value, deviceName);
    }
}
