/*
 * Keeps a jet's thrust and two deflection angles as the source of truth. It exposes them as
 * editable state, set commands, redstone slots and UI controls, and each server tick hands a
 * JetControl to the physics body the jet sits on. JetControl gets suppliers for the volatile
 * config and the three getters, so physics always reads the latest values. The server tick runs in
 * a fixed order: detect the rudder, rebuild and submit the config, push values to the rudder,
 * queue sync for anything that changed, then register or refresh the Cimulink plant port. Physics
 * writes only set the trackers; the next tick's publish step queues their sync. The invalidate,
 * remove and destroy paths each withdraw the physics control and unregister the plant before
 * calling super.
 */
package com.brabefen.synaxis.content.blocks.jet;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.JetPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.control.jet.JetConfig;
import com.brabefen.synaxis.foundation.physics.control.jet.JetControl;
import com.brabefen.synaxis.foundation.physics.control.jet.JetVectoringMath;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class JetBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    /**
     * Because sanitizeThrust clamps to plus or minus Double.MAX_VALUE, any finite thrust passes
     * unchanged; only NaN and infinities are replaced, with 0.0.
     */
    public static final double MAX_THRUST = Double.MAX_VALUE;
    /**
     * Passed into every enabled JetConfig; sanitizeThrust also lets negative thrust through.
     */
    public static final boolean ALLOW_REVERSE_THRUST = true;
    /**
     * Bounds both angles in sanitizeAngle, in the redstone suggested ranges and in the UI ranges.
     */
    private static final double HALF_PI = 1.57079632679489661923;
    /**
     * Tolerance passed to each of the three PublishedDoubleTracker instances below.
     */
    private static final double VALUE_EPSILON = 1e-6;
    public static final StateKey<Double> THRUST = StateKey.doubleKey(Synaxis.id("jet/thrust"), 0.0);
    public static final StateKey<Double> HORIZONTAL_ANGLE = StateKey.doubleKey(Synaxis.id("jet/horizontal_angle"), 0.0);
    public static final StateKey<Double> VERTICAL_ANGLE = StateKey.doubleKey(Synaxis.id("jet/vertical_angle"), 0.0);
    /**
     * Never written from outside; its value comes from vectoringEnabled, which is recomputed from
     * rudder presence every server tick.
     */
    public static final StateKey<Boolean> VECTORING_ENABLED =
            StateKey.bool(Synaxis.id("jet/vectoring_enabled"), false);
    /**
     * Each command key is tied to its state key and registered as a plain set-field command in
     * defineBodyCommands; the UI number controls send these commands.
     */
    public static final CommandKey<Double> SET_THRUST = CommandKey.fromState(Synaxis.id("jet/set_thrust"), THRUST);
    public static final CommandKey<Double> SET_HORIZONTAL_ANGLE =
            CommandKey.fromState(Synaxis.id("jet/set_horizontal_angle"), HORIZONTAL_ANGLE);
    public static final CommandKey<Double> SET_VERTICAL_ANGLE =
            CommandKey.fromState(Synaxis.id("jet/set_vertical_angle"), VERTICAL_ANGLE);

    /**
     * Trackers follow a set, changed, poll, queueDirty cycle, and the sync step polls them so that
     * later changes are detected again.
     */
    private final PublishedDoubleTracker thrust = PublishedDoubleTracker.epsilon(0.0, VALUE_EPSILON);
    private final PublishedDoubleTracker horizontalAngle = PublishedDoubleTracker.epsilon(0.0, VALUE_EPSILON);
    private final PublishedDoubleTracker verticalAngle = PublishedDoubleTracker.epsilon(0.0, VALUE_EPSILON);
    /**
     * Volatile so a config replaced on the server tick is visible to any other thread that reads
     * it through JetControl's supplier.
     */
    private volatile JetConfig physicsConfig = JetConfig.disabled();
    private boolean vectoringEnabled;
    /**
     * Built with suppliers rather than values, so the single JetControl instance submitted every
     * tick always reads the current config, thrust and angles.
     */
    private final JetControl jetControl = new JetControl(() -> physicsConfig, this::thrust, this::horizontalAngle, this::verticalAngle);

    /**
     * The body whose physics runtime currently holds jetControl; null when nothing is submitted.
     * It is needed to remove the control from the right body after the jet moves to another body.
     */
    private BodyId submittedBody;
    /**
     * Generated once per instance; the same id is used to register, refresh and unregister the
     * plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered;
    /**
     * Null until the first publish, so the first server tick always queues VECTORING_ENABLED even
     * when it is false.
     */
    private Boolean lastPublishedVectoringEnabled;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    public JetBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public JetBlockEntity(BlockPos pos, BlockState blockState) {
        this(SynaxisBlockEntities.JET.get(), pos, blockState);
    }

    /** @brief 喷射器的默认设备名。 */
    @Override
    protected String defaultDeviceName() {
        return "Jet";
    }

    /** @brief 注册喷射器可编辑 runtime 状态。 */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        // The validator rejects null and non-finite values before the bound setter runs.
        // applyThrust then seeds the tracker instead of going through setThrust's set, changed and
        // queueDirty path.
        builder.field(THRUST)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::thrust, this::applyThrust);
        builder.field(HORIZONTAL_ANGLE)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::horizontalAngle, this::applyHorizontalAngle);
        builder.field(VERTICAL_ANGLE)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::verticalAngle, this::applyVerticalAngle);
        // Server-only and read-only, with no setter bound; the UI gets it by sync in REPLICA_ONLY
        // mode.
        builder.field(VECTORING_ENABLED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::vectoringEnabled);
    }

    /** @brief 注册设置字段的命令。 */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_THRUST, THRUST);
        commands.registerSetField(SET_HORIZONTAL_ANGLE, HORIZONTAL_ANGLE);
        commands.registerSetField(SET_VERTICAL_ANGLE, VERTICAL_ANGLE);
    }

    /** @brief 注册推力与两个角度的 redstone 控制槽。 */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        // Redstone input goes through the public setters, so it is sanitized and queued like any
        // other write. The 0 to 10 range is only a suggestion, and the setter still accepts any
        // finite value, including negative thrust.
        redstone.doubleSlot("thrust", THRUST, this::setThrust)
                .label(SynaxisUiText.text("jet.field.thrust"))
                .suggestedRange(0.0, 10.0);
        redstone.doubleSlot("horizontal_angle", HORIZONTAL_ANGLE, this::setHorizontalAngle)
                .label(SynaxisUiText.text("jet.field.horizontal"))
                .suggestedRange(-HALF_PI, HALF_PI);
        redstone.doubleSlot("vertical_angle", VERTICAL_ANGLE, this::setVerticalAngle)
                .label(SynaxisUiText.text("jet.field.vertical"))
                .suggestedRange(-HALF_PI, HALF_PI);
    }

    /** @brief 把 thrust / angle 控制项收口到通用 UI Schema。 */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        // The thrust control range is plus or minus Double.MAX_VALUE, so in practice the UI does
        // not limit thrust.
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .number(THRUST)
                        .id("thrust")
                        .label(SynaxisUiText.text("jet.field.thrust"))
                        .range(-MAX_THRUST, MAX_THRUST)
                        .format("%.2f")
                        .unit(SynaxisUiText.text("common.unit.newton"))
                        .command(SET_THRUST)
                .number(HORIZONTAL_ANGLE)
                        .id("horizontal_angle")
                        .label(SynaxisUiText.text("jet.field.horizontal"))
                        .range(-HALF_PI, HALF_PI)
                        .format("%.4f")
                        .unit(SynaxisUiText.text("common.unit.radian"))
                        .command(SET_HORIZONTAL_ANGLE)
                .number(VERTICAL_ANGLE)
                        .id("vertical_angle")
                        .label(SynaxisUiText.text("jet.field.vertical"))
                        .range(-HALF_PI, HALF_PI)
                        .format("%.4f")
                        .unit(SynaxisUiText.text("common.unit.radian"))
                        .command(SET_VERTICAL_ANGLE);
        // The status page repeats the same keys as read-only displays and adds the vectoring flag,
        // which has no control on the control page.
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(THRUST)
                        .id("current_thrust")
                        .label(SynaxisUiText.text("jet.field.thrust"))
                        .format("%.2f")
                        .unit(SynaxisUiText.text("common.unit.newton"))
                .readonly(HORIZONTAL_ANGLE)
                        .id("current_horizontal_angle")
                        .label(SynaxisUiText.text("jet.field.horizontal"))
                        .format("%.4f")
                        .unit(SynaxisUiText.text("common.unit.radian"))
                .readonly(VERTICAL_ANGLE)
                        .id("current_vertical_angle")
                        .label(SynaxisUiText.text("jet.field.vertical"))
                        .format("%.4f")
                        .unit(SynaxisUiText.text("common.unit.radian"))
                .readonly(VECTORING_ENABLED)
                        .id("vectoring_enabled")
                        .label(SynaxisUiText.text("jet.field.vectoring"));
    }

    /** @brief 服务器 tick：刷新物理控制提交与舵面渲染角。 */
    @Override
    protected void serverTick() {
        // Computed first so that refreshPhysicsConfig builds this tick's config with the current
        // rudder presence.
        vectoringEnabled = attachedRudder().isPresent();
        refreshPhysicsConfig();
        refreshAttachedRudderAnimation();
        // Runs after the rudder animation push, so any tracker change made since the last tick,
        // including physics-thread writes, is queued once here.
        publishRuntimeControlState();
        refreshPlantRegistration();
    }

    public double thrust() {
        return thrust.current();
    }

    public double horizontalAngle() {
        return horizontalAngle.current();
    }

    public double verticalAngle() {
        return verticalAngle.current();
    }

    public boolean vectoringEnabled() {
        return vectoringEnabled;
    }

    /**
     * Both bases come only from the block's facing, so they change when the facing changes and not
     * when the angles change.
     */
    public Direction verticalDirection() {
        return JetVectoringMath.verticalDirection(getDirection());
    }

    public Direction horizontalDirection() {
        return JetVectoringMath.horizontalDirection(getDirection());
    }

    public Vector3d verticalBasisLocal() {
        return JetVectoringMath.directionVector(verticalDirection());
    }

    public Vector3d horizontalBasisLocal() {
        return JetVectoringMath.directionVector(horizontalDirection());
    }

    /** @brief 写入推力 runtime 字段。 */
    public void setThrust(final double value) {
        // For example, a stored value of 1.0 and a call with 1.0 leaves changed() false, so
        // nothing is queued. A call with 3.0 queues THRUST and polls the tracker, so the next
        // publishRuntimeControlState does not queue it a second time.
        updateThrust(value);
        if (!thrust.changed()) {
            return;
        }
        thrust.poll();
        queueDirty(THRUST);
    }

    /** @brief 写入水平角 runtime 字段。 */
    public void setHorizontalAngle(final double value) {
        updateHorizontalAngle(value);
        if (!horizontalAngle.changed()) {
            return;
        }
        horizontalAngle.poll();
        queueDirty(HORIZONTAL_ANGLE);
    }

    /** @brief 写入高低角 runtime 字段。 */
    public void setVerticalAngle(final double value) {
        updateVerticalAngle(value);
        if (!verticalAngle.changed()) {
            return;
        }
        verticalAngle.poll();
        queueDirty(VERTICAL_ANGLE);
    }

    /** @brief 物理线程写入推力，不立即标记同步。 */
    public void writePhysicsThrust(final double value, final long sequence) {
        // The sequence argument is unused. The value is clamped and stored without queueDirty, and
        // serverTick's publishRuntimeControlState queues the sync later.
        updateThrust(value);
    }

    /** @brief 物理线程写入水平角，不立即标记同步。 */
    public void writePhysicsHorizontalAngle(final double value, final long sequence) {
        updateHorizontalAngle(value);
    }

    /** @brief 物理线程写入高低角，不立即标记同步。 */
    public void writePhysicsVerticalAngle(final double value, final long sequence) {
        updateVerticalAngle(value);
    }

    /** @brief 将 PLANT 输出的 hvt 向量分解为推力与两个角度。 */
    public void setOutputThrust(final Vector3d hvtVector) {
        // Both angles are applied before the thrust, and each goes through its public setter, so
        // each one queues sync on its own when it changes.
        final JetVectoringMath.JetCommand command = JetVectoringMath.decomposeThrustVector(hvtVector);
        setHorizontalAngle(command.horizontalAngle());
        setVerticalAngle(command.verticalAngle());
        setThrust(command.thrust());
    }

    @Override
    public void invalidate() {
        // Control removal and plant unregistration both need level, so they run before super,
        // which is also the order used in remove and destroy.
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        super.destroy();
    }

    private void refreshPhysicsConfig() {
        // Without a level there is no owner position, so any previous submission is dropped and
        // the config is disabled.
        if (level == null) {
            disablePhysicsControl();
            return;
        }
        final BodyId bodyId = physicsBodyId().orElse(null);
        // A jet on no body, or on the ground body, gets a disabled config and no control.
        if (bodyId == null || bodyId.isGround()) {
            disablePhysicsControl();
            return;
        }

        final WorldBlockPos owner = WorldBlockPos.of(level, getBlockPos());
        // Rebuilt every tick from the current position model, facing-derived bases and vectoring
        // flag, so orientation changes take effect on the next tick.
        physicsConfig = new JetConfig(
                true,
                positionModel(),
                horizontalBasisLocal(),
                verticalBasisLocal(),
                frontLocal(),
                vectoringEnabled,
                MAX_THRUST,
                ALLOW_REVERSE_THRUST
        );
        // When the jet has moved to a different body, the old body's control for this owner
        // position is removed before submitting to the new body.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        // Submitted every tick, including when the body is unchanged.
        SynaxisPhysics.runtime().submitControl(bodyId, owner, jetControl);
        submittedBody = bodyId;
    }

    private void disablePhysicsControl() {
        physicsConfig = JetConfig.disabled();
        removeSubmittedControl();
    }

    private void removeSubmittedControl() {
        // WorldBlockPos needs a level, so without one the reference is just forgotten.
        if (submittedBody == null || level == null) {
            submittedBody = null;
            return;
        }
        SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, getBlockPos()));
        submittedBody = null;
    }

    private void refreshAttachedRudderAnimation() {
        attachedRudder().ifPresent(rudder -> rudder.setAnimatedAngles(
                horizontalAngle(),
                verticalAngle(),
                thrust()
        ));
    }

    private Optional<JetRudderBlockEntity> attachedRudder() {
        if (level == null) {
            return Optional.empty();
        }
        // The rudder is looked up in the block directly behind the jet's facing; any other block
        // entity there counts as no rudder.
        final BlockPos rudderPos = getBlockPos().relative(getDirection().getOpposite());
        if (level.getBlockEntity(rudderPos) instanceof final JetRudderBlockEntity rudder) {
            return Optional.of(rudder);
        }
        return Optional.empty();
    }

    /** @brief 物理推进可能直接写入 runtime field，服务器 tick 轮询后统一补发同步。 */
    private void publishRuntimeControlState() {
        if (thrust.changed()) {
            thrust.poll();
            queueDirty(THRUST);
        }
        if (horizontalAngle.changed()) {
            horizontalAngle.poll();
            queueDirty(HORIZONTAL_ANGLE);
        }
        if (verticalAngle.changed()) {
            verticalAngle.poll();
            queueDirty(VERTICAL_ANGLE);
        }
        // Unboxes the stored Boolean for the comparison; the null check above makes that safe on
        // the first tick.
        if (lastPublishedVectoringEnabled == null || lastPublishedVectoringEnabled != vectoringEnabled) {
            lastPublishedVectoringEnabled = vectoringEnabled;
            queueDirty(VECTORING_ENABLED);
        }
    }

    private void refreshPlantRegistration() {
        // Plant ports exist only on the logical server; clients return here every tick.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        final CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A new port wrapper is built every tick with the same endpoint id. The first tick
        // registers it, and every later tick refreshes it.
        final JetPlantPort port = new JetPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            runtime.registerPlantPort(port);
            plantRegistered = true;
            return;
        }
        runtime.refreshPlantPort(port);
    }

    private void unregisterPlant() {
        // Cleared only after a successful unregister, so a call with no server level leaves the
        // registration flag as it was.
        if (level instanceof final ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    private boolean isFinite(final Double value) {
        return value != null && Double.isFinite(value);
    }

    private void applyThrust(final double value) {
        // Seeding bypasses the changed and queueDirty path that setThrust uses for the incoming
        // synced or loaded value.
        thrust.seed(sanitizeThrust(value));
    }

    private void applyHorizontalAngle(final double value) {
        horizontalAngle.seed(sanitizeAngle(value));
    }

    private void applyVerticalAngle(final double value) {
        verticalAngle.seed(sanitizeAngle(value));
    }

    private void updateThrust(final double value) {
        thrust.set(sanitizeThrust(value));
    }

    private void updateHorizontalAngle(final double value) {
        horizontalAngle.set(sanitizeAngle(value));
    }

    private void updateVerticalAngle(final double value) {
        verticalAngle.set(sanitizeAngle(value));
    }

    /**
     * NaN and infinities become 0.0. For example, 5e300 is returned unchanged, while
     * Double.POSITIVE_INFINITY returns 0.0.
     */
    private static double sanitizeThrust(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(-MAX_THRUST, Math.min(MAX_THRUST, value));
    }

    /**
     * NaN and infinities become 0.0, and everything else is clamped to plus or minus HALF_PI. For
     * example, 2.0 becomes about 1.5708, -3.0 becomes about -1.5708, and 0.4 is kept.
     */
    private static double sanitizeAngle(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(-HALF_PI, Math.min(HALF_PI, value));
    }
}
