/*
 * Scales the rotation speed that a Create split shaft passes out of one face by a ratio held in
 * persistent, UI-synced state. The ratio can come from the state and command layer, the UI, a
 * redstone slot, or a physics-side pending slot that is consumed on the next server tick. Each
 * server tick applies any pending ratio and recomputes the integer output speed. Kinetics are
 * detached and reattached only when that output speed changes, and the tick then registers or
 * refreshes a plant port with the level's cimulink runtime. A volatile snapshot of source speed,
 * ratio and output speed is exposed through readPlantSample, and the port is unregistered on each
 * unload, invalidate, remove and destroy path.
 */
package com.brabefen.synaxis.content.blocks.kinetic.resistor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkedSplitShaftBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.KineticResistorPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticResistorBlockEntity extends NetworkedSplitShaftBlockEntity implements PlantEndpointProvider {
    private static final double DEFAULT_RATIO = 1.0D;
    /**
     * These bounds clamp every ratio passed through sanitizeRatio and also set the UI and redstone
     * ranges; a negative ratio reverses the output direction.
     */
    private static final double MIN_RATIO = -2.0D;
    private static final double MAX_RATIO = 2.0D;
    /**
     * Speeds smaller than this in magnitude count as zero, which keeps clampedModifier from
     * dividing by a near-zero theoretical speed.
     */
    private static final float SPEED_EPSILON = 1.0E-4f;
    private static final String DEFAULT_DEVICE_NAME = "Resistor";
    public static final StateKey<Double> RATIO = StateKey.doubleKey(Synaxis.id("kinetic_resistor/ratio"), DEFAULT_RATIO);
    public static final StateKey<String> DEVICE_NAME =
            StateKey.string(Synaxis.id("kinetic_resistor/device_name"), DEFAULT_DEVICE_NAME);
    public static final CommandKey<Double> SET_RATIO = CommandKey.fromState(Synaxis.id("kinetic_resistor/set_ratio"), RATIO);
    public static final CommandKey<String> SET_DEVICE_NAME =
            CommandKey.fromState(Synaxis.id("kinetic_resistor/set_device_name"), DEVICE_NAME);

    /**
     * Cached value of the RATIO field, assigned only in applyRatioFromState, which is the setter
     * bound to that field in defineState.
     */
    private double ratio = DEFAULT_RATIO;
    private String deviceName = DEFAULT_DEVICE_NAME;
    /**
     * The whole record is replaced on each publish, so a reader always gets a source speed, ratio
     * and output speed taken together.
     */
    private volatile PlantSample plantSample = PlantSample.EMPTY;
    // Ratio written from the physics side, applied on the next server tick.
    private final AtomicReference<Double> pendingPhysicsRatio = new AtomicReference<>();
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Output speed that kinetics were last reattached for; starting at Integer.MIN_VALUE makes the
     * first server-side refresh reattach.
     */
    private int lastAppliedOutputSpeed = Integer.MIN_VALUE;
    /**
     * Makes the first tick register the port and later ticks refresh it, and lets unregisterPlant
     * act only once per registration.
     */
    private boolean plantRegistered;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    public KineticResistorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public KineticResistorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.KINETIC_RESISTOR.get(), pos, state);
    }

    @Override
    protected void defineState(StateSchema.Builder builder) {
        // Validation rejects null, NaN and infinities; the bound setter still clamps accepted
        // values to [-2, 2].
        builder.field(RATIO)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::ratio, this::applyRatioFromState);
        builder.field(DEVICE_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null)
                .bind(this::deviceName, this::applyDeviceNameFromState);
    }

    @Override
    protected void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_RATIO, RATIO);
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
    }

    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        // Redstone writes go through setRatio, so they are clamped the same way as UI input.
        redstone.doubleSlot("ratio", RATIO, this::setRatio)
                .label(SynaxisUiText.text("kinetic_resistor.field.ratio"))
                .suggestedRange(MIN_RATIO, MAX_RATIO);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"))
                    .text(DEVICE_NAME)
                        .id("device_name")
                        .label(SynaxisUiText.text("common.field.device_name"))
                        .labelTooltipKey("common.field.device_name.label_tooltip")
                        .valueTooltipKey("common.field.device_name.value_tooltip")
                        .command(SET_DEVICE_NAME)
                .group("kinetics", SynaxisUiText.text("kinetic_resistor.group.kinetics"))
                    .number(RATIO)
                        .id("ratio")
                        .label(SynaxisUiText.text("kinetic_resistor.field.ratio"))
                        .labelTooltipKey("kinetic_resistor.field.ratio.label_tooltip")
                        .valueTooltipKey("kinetic_resistor.field.ratio.value_tooltip")
                        .range(MIN_RATIO, MAX_RATIO)
                        .format("%.3f")
                        .command(SET_RATIO);
    }

    public double ratio() {
        return ratio;
    }

    public void setRatio(double value) {
        // Clamping happens before the comparison, so setRatio(5.0) stores 2.0, and a second call
        // of setRatio(5.0) writes nothing.
        double sanitized = sanitizeRatio(value);
        if (Double.compare(ratio, sanitized) == 0) {
            return;
        }
        state().set(RATIO, sanitized);
    }

    public String deviceName() {
        return deviceName;
    }

    public void setDeviceName(String value) {
        state().set(DEVICE_NAME, sanitizeDeviceName(value));
    }

    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, this.getBlockPos());
    }

    public void setPlantRatio(double value) {
        setRatio(value);
    }

    public void writePhysicsRatio(double value, long sequence) {
        // Each call replaces any value not yet consumed, so only the last ratio written before the
        // next server tick is applied.
        pendingPhysicsRatio.set(sanitizeRatio(value));
    }

    public int getFlickerScore() {
        return 0;
    }

    public PlantSample readPlantSample() {
        return plantSample;
    }

    @Override
    public float getRotationSpeedModifier(Direction face) {
        // Only the face opposite FACING is scaled, and only while the shaft has a source; any
        // other face passes speed through unchanged.
        if (hasSource() && face == getBlockState().getValue(DirectionalKineticBlock.FACING).getOpposite()) {
            return clampedModifier();
        }
        return 1.0f;
    }

    /**
     * Returns output divided by theoretical speed, so multiplying by it yields the clamped,
     * truncated integer speed. For example, theoretical 64 at ratio 1.5 gives 96 and a modifier of
     * 1.5. Theoretical 200 at ratio 2.0 with a max of 256 is clamped to 256, giving a modifier of
     * 1.28.
     */
    public float clampedModifier() {
        float theoreticalSpeed = getTheoreticalSpeed();
        if (Math.abs(theoreticalSpeed) < SPEED_EPSILON) {
            return 0.0f;
        }
        return (float) outputSpeedInt(theoreticalSpeed) / theoreticalSpeed;
    }

    @Override
    protected void serverTick() {
        // The pending ratio is applied first so this tick's speed check already uses it, and
        // registration runs after the sample has been republished.
        consumePendingPhysicsRatio();
        refreshKineticsIfOutputSpeedChanged();
        refreshPlantRegistration();
    }

    @Override
    public void onChunkUnloaded() {
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        unregisterPlant();
        super.destroy();
    }

    private int outputSpeedInt(float theoreticalSpeed) {
        if (Math.abs(theoreticalSpeed) < SPEED_EPSILON) {
            return 0;
        }
        // The cast truncates toward zero, so theoretical 10 at ratio 0.35 gives 3 and -10 gives
        // -3.
        return (int) desiredOutputSpeed(theoreticalSpeed);
    }

    private double desiredOutputSpeed(float theoreticalSpeed) {
        // The limit is read from Create's server config on every call, so a config change takes
        // effect at the next recompute.
        double maxSpeed = AllConfigs.server().kinetics.maxRotationSpeed.get();
        double requestedSpeed = theoreticalSpeed * ratio;
        return clamp(requestedSpeed, -maxSpeed, maxSpeed);
    }

    /**
     * Applying the new ratio also refreshes kinetics right away, rather than waiting for the next
     * server tick.
     */
    private void applyRatioFromState(double value) {
        double sanitized = sanitizeRatio(value);
        if (Double.compare(ratio, sanitized) == 0) {
            return;
        }
        ratio = sanitized;
        refreshKineticsIfOutputSpeedChanged();
    }

    private void applyDeviceNameFromState(String value) {
        deviceName = sanitizeDeviceName(value);
    }

    private void consumePendingPhysicsRatio() {
        // getAndSet(null) takes the value and empties the slot in one atomic step, so a write that
        // arrives afterwards stays pending for the next tick.
        Double pendingRatio = pendingPhysicsRatio.getAndSet(null);
        if (pendingRatio == null) {
            return;
        }
        setRatio(pendingRatio);
    }

    private void refreshKineticsIfOutputSpeedChanged() {
        // On the client, with no level, or once removed, only the sample is republished and
        // kinetics are left untouched.
        if (level == null || level.isClientSide || isRemoved()) {
            publishPlantSample();
            return;
        }

        int nextOutputSpeed = outputSpeedInt(getTheoreticalSpeed());
        publishPlantSample();

        // Skipping an unchanged speed avoids detaching and reattaching the kinetic network on
        // every tick.
        if (nextOutputSpeed == lastAppliedOutputSpeed) {
            return;
        }

        lastAppliedOutputSpeed = nextOutputSpeed;
        refreshKinetics();
    }

    private void refreshKinetics() {
        if (level == null || level.isClientSide || isRemoved()) {
            return;
        }

        // Detaching and reattaching makes the network pick up the new value returned by
        // getRotationSpeedModifier.
        detachKinetics();
        attachKinetics();
    }

    private void publishPlantSample() {
        float sourceSpeed = getTheoreticalSpeed();
        double outputSpeed = outputSpeedInt(sourceSpeed);
        plantSample = new PlantSample(sourceSpeed, ratio, outputSpeed);
    }

    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A fresh port object is built each tick, while runtime entries are keyed by
        // plantEndpointId, which is random per instance and not saved by this class.
        KineticResistorPlantPort plantPort = new KineticResistorPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }

        levelRuntime.refreshPlantPort(plantPort);
    }

    private void unregisterPlant() {
        // Does nothing on the client or when no port is registered; clearing the flag lets a later
        // tick register again.
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }

        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    private static double sanitizeRatio(double value) {
        // Non-finite input falls back to 1.0 instead of being clamped, so both NaN and positive
        // infinity give 1.0, not 2.0.
        if (!Double.isFinite(value)) {
            return DEFAULT_RATIO;
        }
        return clamp(value, MIN_RATIO, MAX_RATIO);
    }

    private static String sanitizeDeviceName(String value) {
        // A null or blank name becomes "Resistor"; any other name is trimmed, so "  Mill " becomes
        // "Mill".
        if (value == null || value.isBlank()) {
            return DEFAULT_DEVICE_NAME;
        }
        return value.trim();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record PlantSample(double sourceSpeed, double ratio, double outputSpeed) {
        /**
         * EMPTY is the sample seen before the first publish: zero speeds with the default ratio.
         */
        public static final PlantSample EMPTY = new PlantSample(0.0D, DEFAULT_RATIO, 0.0D);
    }
}
