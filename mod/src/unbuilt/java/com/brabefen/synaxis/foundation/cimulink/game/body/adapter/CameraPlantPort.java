/*
 * Exposes a camera block entity as a plant whose six boolean inputs act as one-shot requests and
 * whose outputs report the latest ray sample and tracked target. Writes from the game tick and
 * from physics substeps both funnel into writeRequest. writeRequest acts only on a true value and
 * turns each port into either a ray-sample request or a target-kind request tagged with a
 * sequence. Reads from either domain go through readPhysicsOutput, which takes a plant snapshot
 * and a target snapshot from the entity and picks one field by port name. The port keeps no state
 * beyond the entity and endpoint id.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraPlantSnapshot;
import com.brabefen.synaxis.content.blocks.camera.CameraTargetKind;
import com.brabefen.synaxis.content.blocks.camera.CameraTargetSnapshot;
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

import net.minecraft.world.level.Level;

public final class CameraPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/camera");
    /**
     * Input names must match the labels in writeRequest, and output names the labels in
     * readPhysicsOutput; a name present in only one place is ignored on write or reads as null.
     * target_kind is declared REAL because it carries the numeric code of the target kind.
     */
    public static final ComponentSchema SCHEMA =
        ComponentSchema.of(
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
     * Null arguments are rejected with IllegalArgumentException here, so later methods can use
     * both fields without checks.
     */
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
        // With no level yet, the address uses the overworld at the block position and carries no
        // body id; otherwise it is tagged with the entity's physics body id.
        var level = blockEntity.getLevel();
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }

        return EndpointAddress.of(level, blockEntity.getBlockPos()).withBody(blockEntity.physicsBodyId());
    }

    @Override
    public String deviceName() {
        return blockEntity.deviceName();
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
        // The game tick and both physics substep domains are accepted, and any other domain is
        // unsupported.
        return domain == ExecutionDomain.GAME_TICK
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Game-tick writes take System.nanoTime as their sequence, a monotonic reading in
        // nanoseconds, because this path receives no sequence from its caller.
        writeRequest(port, value, System.nanoTime());
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads use the same snapshot-based path as physics reads.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Substep writes pass the caller's sequence straight through instead of a clock reading.
        writeRequest(port, value, sequence);
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // A null or blank port returns null before any snapshot is taken, and an unknown name also
        // returns null through the default branch.
        if (port == null || port.isBlank()) {
            return null;
        }

        // Both snapshots are fetched on each call, even when the port needs only one of them. A
        // Vec3 output reads all three of its components from a single snapshot object rather than
        // through separate entity queries.
        CameraPlantSnapshot snapshot = blockEntity.plantSnapshot();
        CameraTargetSnapshot target = blockEntity.targetSnapshot();
        return switch (port) {
            case "active" -> new SignalValue.Bool(snapshot.active());
            case "hit" -> new SignalValue.Bool(snapshot.hit());
            case "distance" -> new SignalValue.Real(snapshot.distance());
            case "local_yaw" -> new SignalValue.Real(snapshot.localYaw());
            case "local_pitch" -> new SignalValue.Real(snapshot.localPitch());
            case "abs_forward" -> new SignalValue.Vec3(
                snapshot.worldForwardX(),
                snapshot.worldForwardY(),
                snapshot.worldForwardZ()
            );
            case "target_valid" -> new SignalValue.Bool(target.valid());
            // The target kind is exported as its numeric code widened to a real, so consumers
            // compare it against code values, not kind names.
            case "target_kind" -> new SignalValue.Real(target.kind().code());
            case "target_position" -> new SignalValue.Vec3(target.positionX(), target.positionY(), target.positionZ());
            case "target_velocity" -> new SignalValue.Vec3(target.velocityX(), target.velocityY(), target.velocityZ());
            case "target_hit_position" -> new SignalValue.Vec3(target.hitX(), target.hitY(), target.hitZ());
            case "target_distance" -> new SignalValue.Real(target.distance());
            case "target_omega" -> new SignalValue.Vec3(target.omegaX(), target.omegaY(), target.omegaZ());
            default -> null;
        };
    }

    private void writeRequest(String port, SignalValue value, long sequence) {
        // Only a Bool carrying true triggers anything. False, non-boolean and null values are
        // ignored, so writing false never cancels an earlier request.
        if (!(value instanceof SignalValue.Bool bool) || !bool.value()) {
            return;
        }
        switch (port) {
            // Every call with true issues another request, so an input kept true repeats the
            // request on each write.
            case "sample" -> blockEntity.requestRaySample(sequence);
            case "track_block" -> blockEntity.requestTarget(CameraTargetKind.BLOCK, sequence);
            case "track_body" -> blockEntity.requestTarget(CameraTargetKind.BODY, sequence);
            case "track_entity" -> blockEntity.requestTarget(CameraTargetKind.ENTITY, sequence);
            case "track_player" -> blockEntity.requestTarget(CameraTargetKind.PLAYER, sequence);
            // clear_target is expressed as a request for target kind NONE rather than through a
            // separate entity call.
            case "clear_target" -> blockEntity.requestTarget(CameraTargetKind.NONE, sequence);
            default -> {
            }
        }
    }
}
