/*
 * Connects a camera block entity to the plant wiring on both the game thread and physics substeps.
 * Its six boolean inputs become one-shot requests to the block entity on rising edges. The edge
 * flags are AtomicBooleans shared by the game and physics write paths. Each output read pulls the
 * block entity's current plant snapshot and resolves a view pose against the body transform.
 * Target outputs fetch a fresh target sample on each read.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraPlantSnapshot;
import com.brabefen.synaxis.content.blocks.camera.CameraTargetKind;
import com.brabefen.synaxis.content.blocks.camera.CameraTargetSnapshot;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.Level;

public final class CameraPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/camera");
    /**
     * The input names must match the cases in writeRequest, and the output names must match the
     * cases in readPhysicsOutput. A name that is in the schema but has no case is ignored on write
     * or reads as null.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("sample", SignalType.BOOLEAN),
                    PortDef.input("track_block", SignalType.BOOLEAN),
                    PortDef.input("track_body", SignalType.BOOLEAN),
                    PortDef.input("track_entity", SignalType.BOOLEAN),
                    PortDef.input("track_player", SignalType.BOOLEAN),
                    PortDef.input("clear_target", SignalType.BOOLEAN)
            ),
            List.of(
                    PortDef.output("active", SignalType.BOOLEAN),
                    PortDef.output("hit", SignalType.BOOLEAN),
                    PortDef.output("distance", SignalType.REAL),
                    PortDef.output("local_yaw", SignalType.REAL),
                    PortDef.output("local_pitch", SignalType.REAL),
                    PortDef.output("abs_forward", SignalType.VEC3),
                    PortDef.output("target_valid", SignalType.BOOLEAN),
                    PortDef.output("target_kind", SignalType.REAL),
                    PortDef.output("target_position", SignalType.VEC3),
                    PortDef.output("target_velocity", SignalType.VEC3),
                    PortDef.output("target_hit_position", SignalType.VEC3),
                    PortDef.output("target_distance", SignalType.REAL),
                    PortDef.output("target_omega", SignalType.VEC3)
            )
    );

    private final CameraBlockEntity blockEntity;
    private final EndpointId endpointId;
    /**
     * Each flag holds the last seen level of one trigger input, so a request fires once per
     * low-to-high transition and not on every tick the input stays high.
     */
    private final AtomicBoolean sampleHigh = new AtomicBoolean();
    private final AtomicBoolean trackBlockHigh = new AtomicBoolean();
    private final AtomicBoolean trackBodyHigh = new AtomicBoolean();
    private final AtomicBoolean trackEntityHigh = new AtomicBoolean();
    private final AtomicBoolean trackPlayerHigh = new AtomicBoolean();
    private final AtomicBoolean clearTargetHigh = new AtomicBoolean();

    public CameraPlantPort(CameraBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Camera plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Camera plant port requires an endpoint id");
        }
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        Level level = this.blockEntity.getLevel();
        if (level == null) {
            // With no level, the address falls back to the overworld and carries no body id.
            return EndpointAddress.of(Level.OVERWORLD, this.blockEntity.getBlockPos());
        }
        return EndpointAddress.of(level, this.blockEntity.getBlockPos())
                .withBody(this.blockEntity.physicsBodyId());
    }

    @Override
    public String deviceName() {
        return this.blockEntity.deviceName();
    }

    @Override
    public ComponentTypeId componentType() {
        return TYPE;
    }

    @Override
    public ComponentSchema schema() {
        return SCHEMA;
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        // All three domains are accepted, so the same port instance can be driven from game ticks
        // and from physics substeps.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // The game path has no caller sequence, so System.nanoTime stands in as the request
        // sequence.
        writeRequest(port, value, System.nanoTime());
    }

    @Override
    public SignalValue readOutput(String port) {
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // This path shares the edge flags with applyInput. While an input is held high on one
        // path, a high on the other path does not fire again until some write brings it low.
        writeRequest(port, value, sequence);
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        if (port == null || port.isBlank()) {
            return null;
        }
        // The snapshot and the pose are taken once per call and used for whichever port is asked.
        // The pose is resolved even for ports that do not use it.
        CameraPlantSnapshot snapshot = this.blockEntity.plantSnapshot();
        ViewPoseResolver.ResolvedViewPose pose = ViewPoseResolver.resolve(
                snapshot.viewMode(),
                snapshot.viewYaw(),
                snapshot.viewPitch(),
                ViewPoseResolver.bodyTransform(this.blockEntity.readSelfPhysics())
        );
        return switch (port) {
            case "active" -> new SignalValue.Bool(snapshot.active());
            case "hit" -> new SignalValue.Bool(snapshot.hit());
            case "distance" -> new SignalValue.Real(snapshot.distance());
            case "local_yaw" -> new SignalValue.Real(pose.localYaw());
            case "local_pitch" -> new SignalValue.Real(pose.localPitch());
            case "abs_forward" -> new SignalValue.Vec3(pose.absForwardX(), pose.absForwardY(), pose.absForwardZ());
            // Each target port calls target() separately. Reads of different target ports can
            // therefore come from different samples, although the three components inside one
            // vector output always come from one sample.
            case "target_valid" -> new SignalValue.Bool(target().valid());
            // The target kind is sent as its numeric code in a REAL signal.
            case "target_kind" -> new SignalValue.Real(target().kind().code());
            case "target_position" -> targetPosition();
            case "target_velocity" -> targetVelocity();
            case "target_hit_position" -> targetHitPosition();
            case "target_distance" -> new SignalValue.Real(target().distance());
            case "target_omega" -> targetOmega();
            default -> null;
        };
    }

    private CameraTargetSnapshot target() {
        return this.blockEntity.targetPlantSample();
    }

    private static SignalValue.Vec3 vec(double x, double y, double z) {
        return new SignalValue.Vec3(x, y, z);
    }

    private SignalValue.Vec3 targetPosition() {
        CameraTargetSnapshot target = target();
        return vec(target.positionX(), target.positionY(), target.positionZ());
    }

    private SignalValue.Vec3 targetVelocity() {
        CameraTargetSnapshot target = target();
        return vec(target.velocityX(), target.velocityY(), target.velocityZ());
    }

    private SignalValue.Vec3 targetHitPosition() {
        CameraTargetSnapshot target = target();
        return vec(target.hitX(), target.hitY(), target.hitZ());
    }

    private SignalValue.Vec3 targetOmega() {
        CameraTargetSnapshot target = target();
        return vec(target.omegaX(), target.omegaY(), target.omegaZ());
    }

    private void writeRequest(String port, SignalValue value, long sequence) {
        // Only Bool values act as triggers. Any other signal type, including null, is dropped
        // without touching the edge flags.
        if (!(value instanceof SignalValue.Bool bool)) {
            return;
        }
        // A port name with no case here is ignored.
        switch (port) {
            case "sample" -> {
                if (risingEdge(this.sampleHigh, bool.value())) {
                    this.blockEntity.requestRaySample(sequence);
                }
            }
            case "track_block" -> {
                if (risingEdge(this.trackBlockHigh, bool.value())) {
                    this.blockEntity.requestTarget(CameraTargetKind.BLOCK, sequence);
                }
            }
            case "track_body" -> {
                if (risingEdge(this.trackBodyHigh, bool.value())) {
                    this.blockEntity.requestTarget(CameraTargetKind.BODY, sequence);
                }
            }
            case "track_entity" -> {
                if (risingEdge(this.trackEntityHigh, bool.value())) {
                    this.blockEntity.requestTarget(CameraTargetKind.ENTITY, sequence);
                }
            }
            case "track_player" -> {
                if (risingEdge(this.trackPlayerHigh, bool.value())) {
                    this.blockEntity.requestTarget(CameraTargetKind.PLAYER, sequence);
                }
            }
            case "clear_target" -> {
                if (risingEdge(this.clearTargetHigh, bool.value())) {
                    this.blockEntity.requestTarget(CameraTargetKind.NONE, sequence);
                }
            }
        }
    }

    /**
     * Example: the inputs false, true, true, false, true return false, true, false, false, true,
     * so requests fire on the second and fifth writes.
     */
    private static boolean risingEdge(AtomicBoolean previousHigh, boolean currentHigh) {
        if (!currentHigh) {
            previousHigh.set(false);
            return false;
        }
        // compareAndSet makes sure that when callers on different threads write high at the same
        // moment, only one of them sees the edge.
        return previousHigh.compareAndSet(false, true);
    }
}
