/*
 * Scales the rotation speed passed through a split shaft by a ratio kept in persistent, UI-synced
 * state, clamped to the range -2 to 2. The ratio can change through UI commands, a redstone slot,
 * direct setters, or writePhysicsRatio, which parks a value that the next server tick applies.
 * Each server tick applies any parked ratio, recomputes the integer output speed and reattaches
 * kinetics only when that speed changed, then registers or refreshes a plant port with the level's
 * Cimulink runtime. Lifecycle hooks unregister the port, and a PlantSample snapshot of source
 * speed, ratio and output speed is republished on each recompute.
 */
package com.brabefen.synaxis.content.blocks.kinetic.resistor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkedSplitShaftBlockEntity;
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

public class KineticResistorBlockEntity extends NetworkedSplitShaftBlockEntity {
    private static final double DEFAULT_RATIO = 1.0D;
    private static final double MIN_RATIO = -2.0D;
    private static final double MAX_RATIO = 2.0D;
    /**
     * Source speeds with magnitude below this count as stopped, which keeps clampedModifier from
     * dividing by a near-zero speed.
     */
    private static final float SPEED_EPSILON = 1.0E-4F;
    private static final String DEFAULT_DEVICE_NAME = "Resistor";

    public static final StateKey<Double> RATIO =
        StateKey.doubleKey(Synaxis.id("kinetic_resistor/ratio"), DEFAULT_RATIO);

    public static final StateKey<String> DEVICE_NAME =
        StateKey.string(Synaxis.id("kinetic_resistor/device_name"), DEFAULT_DEVICE_NAME);

    public static final CommandKey<Double> SET_RATIO =
        CommandKey.fromState(Synaxis.id("kinetic_resistor/set_ratio"), RATIO);

    public static final CommandKey<String> SET_DEVICE_NAME =
        CommandKey.fromState(Synaxis.id("kinetic_resistor/set_device_name"), DEVICE_NAME);

    private double ratio = DEFAULT_RATIO;
    private String deviceName = DEFAULT_DEVICE_NAME;
    /**
     * Volatile and replaced as a whole record, so any thread reading it sees one consistent
     * snapshot.
     */
    private volatile PlantSample plantSample = PlantSample.EMPTY;
    /**
     * Holds only the latest physics write, with null meaning nothing is pending; several writes
     * between ticks collapse to the last one.
     */
    private final AtomicReference<Double> pendingPhysicsRatio = new AtomicReference<>();

    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Starts at a sentinel that normal output speeds do not take, so the first server-side
     * recompute reattaches kinetics.
     */
    private int lastAppliedOutputSpeed = Integer.MIN_VALUE;
    /**
     * Decides whether refreshPlantRegistration registers or refreshes, and makes unregisterPlant
     * do nothing when nothing is registered.
     */
    private boolean plantRegistered;

    public KineticResistorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public KineticResistorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.KINETIC_RESISTOR.get(), pos, state);
    }

    @Override
    protected void defineState(StateSchema.Builder builder) {
        // The validator rejects NaN and infinities, and the bound setter clamps again, so
        // state-driven values stay within -2 to 2.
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
        // Redstone writes go through setRatio and are clamped; the suggested range itself enforces
        // nothing.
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
            .command(SET_DEVICE_NAME)
            .group("kinetics", SynaxisUiText.text("kinetic_resistor.group.kinetics"))
            .number(RATIO)
            .id("ratio")
            .label(SynaxisUiText.text("kinetic_resistor.field.ratio"))
            .range(MIN_RATIO, MAX_RATIO)
            .format("%.3f")
            .command(SET_RATIO);
    }

    public double ratio() {
        return this.ratio;
    }

    /**
     * Writes go through state rather than the field, so persistence, UI sync and the bound
     * applyRatioFromState all run. For example, 5.0 becomes 2.0 and NaN becomes 1.0, and an
     * unchanged value is skipped.
     */
    public void setRatio(double ratio) {
        double sanitized = sanitizeRatio(ratio);
        if (Double.compare(this.ratio, sanitized) == 0) return;
        this.state().set(RATIO, sanitized);
    }

    public String deviceName() {
        return this.deviceName;
    }

    /**
     * Unlike setRatio there is no equality check, so every call writes state; a blank name becomes
     * the default.
     */
    public void setDeviceName(String deviceName) {
        this.state().set(DEVICE_NAME, sanitizeDeviceName(deviceName));
    }

    /**
     * Empty until the block entity has a level.
     */
    public Optional<BodyId> physicsBodyId() {
        if (this.level == null) return Optional.empty();
        return SynaxisPhysics.bodyAt(this.level, this.getBlockPos());
    }

    public void setPlantRatio(double ratio) {
        this.setRatio(ratio);
    }

    /**
     * The sequence argument is not used; the sanitized value is only applied on the next server
     * tick.
     */
    public void writePhysicsRatio(double ratio, long sequence) {
        this.pendingPhysicsRatio.set(sanitizeRatio(ratio));
    }

    public PlantSample readPlantSample() {
        return this.plantSample;
    }

    /**
     * Only the face opposite FACING gets the scaled speed, and only while a source drives the
     * shaft; every other face passes speed through unchanged.
     */
    public float getRotationSpeedModifier(Direction face) {
        if (this.hasSource() && face == this.getBlockState().getValue(DirectionalKineticBlock.FACING).getOpposite()) {
            return this.clampedModifier();
        }
        return 1.0F;
    }

    /**
     * The modifier comes from the truncated, clamped integer speed rather than the raw ratio. At
     * 64 rpm and ratio 1.5 it is 96/64 = 1.5. At 10 rpm and ratio 0.33 it is 3/10 = 0.3. At 200
     * rpm and ratio 2 with a 256 maximum it is 1.28.
     */
    public float clampedModifier() {
        float theoreticalSpeed = this.getTheoreticalSpeed();
        if (Math.abs(theoreticalSpeed) < SPEED_EPSILON) return 0.0F;
        return (float) (this.outputSpeedInt(theoreticalSpeed) / theoreticalSpeed);
    }

    @Override
    protected void serverTick() {
        // Applying the parked ratio first lets the speed check and plant sample of the same tick
        // reflect it, and registration runs last so the port sees that fresh sample.
        this.consumePendingPhysicsRatio();
        this.refreshKineticsIfOutputSpeedChanged();
        this.refreshPlantRegistration();
    }

    @Override
    public void onChunkUnloaded() {
        // Each teardown hook unregisters first; the plantRegistered flag makes repeated calls
        // across these hooks harmless.
        this.unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        this.unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        this.unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        this.unregisterPlant();
        super.destroy();
    }

    private int outputSpeedInt(float theoreticalSpeed) {
        if (Math.abs(theoreticalSpeed) < SPEED_EPSILON) return 0;
        // The int cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
        return (int) this.desiredOutputSpeed(theoreticalSpeed);
    }

    private double desiredOutputSpeed(float theoreticalSpeed) {
        // The maximum comes from Create's server kinetics config and bounds both directions of
        // rotation.
        double maxSpeed = AllConfigs.server().kinetics.maxRotationSpeed.get();
        double requestedSpeed = theoreticalSpeed * this.ratio;
        return clamp(requestedSpeed, -maxSpeed, maxSpeed);
    }

    /**
     * Runs when state applies a value, such as on load or a command, and clamps again in case a
     * stored value is out of range before refreshing kinetics.
     */
    private void applyRatioFromState(double ratio) {
        double sanitized = sanitizeRatio(ratio);
        if (Double.compare(this.ratio, sanitized) == 0) return;
        this.ratio = sanitized;
        this.refreshKineticsIfOutputSpeedChanged();
    }

    private void applyDeviceNameFromState(String deviceName) {
        this.deviceName = sanitizeDeviceName(deviceName);
    }

    private void consumePendingPhysicsRatio() {
        Double pendingRatio = this.pendingPhysicsRatio.getAndSet(null);
        if (pendingRatio == null) return;
        this.setRatio(pendingRatio);
    }

    private void refreshKineticsIfOutputSpeedChanged() {
        // Client-side, unattached or removed entities still publish a sample but never touch the
        // kinetic network.
        if (this.level == null || this.level.isClientSide() || this.isRemoved()) {
            this.publishPlantSample();
            return;
        }

        int nextOutputSpeed = this.outputSpeedInt(this.getTheoreticalSpeed());
        // The sample is republished even when the integer speed is unchanged, because the ratio or
        // source speed may have moved within the same truncated value.
        this.publishPlantSample();
        if (nextOutputSpeed == this.lastAppliedOutputSpeed) return;
        this.lastAppliedOutputSpeed = nextOutputSpeed;
        this.refreshKinetics();
    }

    private void refreshKinetics() {
        if (this.level == null || this.level.isClientSide() || this.isRemoved()) return;
        // Detaching then attaching makes the network recompute speeds using the new modifier from
        // getRotationSpeedModifier.
        this.detachKinetics();
        this.attachKinetics();
    }

    private void publishPlantSample() {
        float sourceSpeed = this.getTheoreticalSpeed();
        // Uses the truncated integer speed, so the sample matches what the shaft actually outputs.
        double outputSpeed = this.outputSpeedInt(sourceSpeed);
        this.plantSample = new PlantSample(sourceSpeed, this.ratio, outputSpeed);
    }

    private void refreshPlantRegistration() {
        if (!(this.level instanceof ServerLevel serverLevel)) return;

        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A fresh port wrapper is built each tick around the same endpoint id; the first tick
        // registers it and later ticks refresh it.
        KineticResistorPlantPort plantPort = new KineticResistorPlantPort(this, this.plantEndpointId);
        if (!this.plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            this.plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    private void unregisterPlant() {
        if (!(this.level instanceof ServerLevel serverLevel) || !this.plantRegistered) return;
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(this.plantEndpointId);
        this.plantRegistered = false;
    }

    private static double sanitizeRatio(double ratio) {
        // Non-finite input falls back to 1.0 rather than being clamped, so +Infinity gives 1.0,
        // not 2.0.
        if (!Double.isFinite(ratio)) return DEFAULT_RATIO;
        return clamp(ratio, MIN_RATIO, MAX_RATIO);
    }

    private static String sanitizeDeviceName(String deviceName) {
        // A null or blank name becomes "Resistor"; otherwise surrounding whitespace is trimmed, so
        // " Mill " becomes "Mill".
        if (deviceName == null || deviceName.isBlank()) return DEFAULT_DEVICE_NAME;
        return deviceName.trim();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record PlantSample(double sourceSpeed, double ratio, double outputSpeed) {
        /**
         * Readers see this until the first recompute publishes a real sample.
         */
        public static final PlantSample EMPTY = new PlantSample(0.0D, DEFAULT_RATIO, 0.0D);
    }
}
