/*
 * Exposes the control chair as a plant whose outputs are all computed on demand. Each read looks
 * up the live input session registered at the chair's world position, takes that session's latest
 * input frame, or an empty frame if there is no session, and maps the requested port name to an
 * axis, a session flag, a view-pose value or a button. The schema is built once, statically, from
 * a fixed list followed by every button, and declares no inputs. This matches the empty write
 * methods.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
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
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.input.ControlChairInputFrame;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Read-only plant port of the control chair.
 *
 * <p>Exposes the stick axes (lx/ly/rx/ry), one boolean output per {@link ControlChairButton}, the session state
 * ({@code used}/{@code hasIn}/{@code f5}) and the derived view pose (local_yaw/local_pitch/abs_forward), all read
 * from the live session at the chair's position. It has no input ports.
 */
public final class ControlChairPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/control_chair");
    public static final ComponentSchema SCHEMA = createSchema();

    private final ControlChairBlockEntity blockEntity;
    private final EndpointId endpointId;
    /**
     * Captured once when the port is constructed. If the block entity had no level at that time,
     * this stays null for the life of the port and every session lookup comes back empty.
     */
    private final WorldBlockPos chairPos;

    public ControlChairPlantPort(ControlChairBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Control chair plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Control chair plant port requires an endpoint id");
        }
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
        this.chairPos = blockEntity.getLevel() == null ? null : WorldBlockPos.of(blockEntity.getLevel(), blockEntity.getBlockPos());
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
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // read-only plant: no input ports
    }

    @Override
    public SignalValue readOutput(String port) {
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // read-only plant: no input ports
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        if (port == null || port.isBlank()) {
            return null;
        }
        // The session is looked up once per read, so the frame and the session flags used for one
        // port come from the same lookup.
        Optional<ControlChairSession> session = liveSession();
        ControlChairInputFrame frame = liveFrame(session);
        return switch (port) {
            // stick axes
            case "lx" -> new SignalValue.Real(frame.axis(ControlChairAxis.YAW));
            // Mapping from port names to axes: lx reads YAW, ry reads PITCH, rx reads ROLL and ly
            // reads THRUST.
            case "ry" -> new SignalValue.Real(frame.axis(ControlChairAxis.PITCH));
            case "rx" -> new SignalValue.Real(frame.axis(ControlChairAxis.ROLL));
            case "ly" -> new SignalValue.Real(frame.axis(ControlChairAxis.THRUST));
            // session state
            case "used" -> new SignalValue.Bool(session.isPresent());
            // Without a session, hasIn and f5 read false and used reads false.
            case "hasIn" -> new SignalValue.Bool(session.map(ControlChairSession::acceptingInput).orElse(false));
            case "f5" -> new SignalValue.Bool(session.map(ControlChairSession::thirdPersonView).orElse(false));
            // derived view pose, from the session view when active, otherwise from the chair's rotation mode
            case "local_yaw" -> new SignalValue.Real(viewPose(session).localYaw());
            case "local_pitch" -> new SignalValue.Real(viewPose(session).localPitch());
            case "abs_forward" -> new SignalValue.Vec3(absViewForward(session));
            // Any name not matched above is tried as a button. A button whose serialized name
            // equals one of the fixed ports would be shadowed by that fixed case.
            default -> readButton(port, frame);
        };
    }

    // One BOOLEAN output per ControlChairButton.
    private SignalValue readButton(String port, ControlChairInputFrame frame) {
        // Linear search over all buttons. An unknown name gives null, the same as an undeclared
        // port.
        for (ControlChairButton button : ControlChairButton.VALUES) {
            if (button.serializedName().equals(port)) {
                return new SignalValue.Bool(frame.held(button));
            }
        }
        return null;
    }

    // The live session at this chair's position, if any.
    private Optional<ControlChairSession> liveSession() {
        if (this.chairPos == null) {
            return Optional.empty();
        }
        return ControlChairInputManager.sessionAt(this.chairPos);
    }

    private static ControlChairInputFrame liveFrame(Optional<ControlChairSession> session) {
        // When there is no session the empty frame is used, so axis and button outputs still
        // return a value and not null.
        return session.map(ControlChairSession::latestFrame).orElse(ControlChairInputFrame.empty());
    }

    // Absolute forward direction of the current view pose.
    private Vector3d absViewForward(Optional<ControlChairSession> session) {
        return viewPose(session).absForward();
    }

    private ViewPoseResolver.ResolvedViewPose viewPose(Optional<ControlChairSession> session) {
        // With no session, or a session whose view is not active, the pose uses the chair's
        // current rotation mode with yaw and pitch of zero, still applied to the chair body's
        // transform.
        if (session.isEmpty() || !session.get().viewActive()) {
            return ViewPoseResolver.resolve(
                    this.blockEntity.activeRotationMode().viewMode(),
                    0.0,
                    0.0,
                    ViewPoseResolver.bodyTransform(this.blockEntity.readSelfPhysics())
            );
        }
        ControlChairSession active = session.get();
        return ViewPoseResolver.resolve(
                active.viewMode(),
                active.viewYaw(),
                active.viewPitch(),
                ViewPoseResolver.bodyTransform(this.blockEntity.readSelfPhysics())
        );
    }

    private static ComponentSchema createSchema() {
        // Fixed outputs come first, in this order, and are followed by one output per button in
        // ControlChairButton.VALUES order.
        List<PortDef> outputs = new ArrayList<>();
        outputs.add(PortDef.output("lx", SignalType.REAL));
        outputs.add(PortDef.output("ry", SignalType.REAL));
        outputs.add(PortDef.output("rx", SignalType.REAL));
        outputs.add(PortDef.output("ly", SignalType.REAL));
        outputs.add(PortDef.output("used", SignalType.BOOLEAN));
        outputs.add(PortDef.output("hasIn", SignalType.BOOLEAN));
        outputs.add(PortDef.output("f5", SignalType.BOOLEAN));
        // Derived view-pose outputs.
        outputs.add(PortDef.output("local_yaw", SignalType.REAL));
        outputs.add(PortDef.output("local_pitch", SignalType.REAL));
        outputs.add(PortDef.output("abs_forward", SignalType.VEC3));
        // One BOOLEAN output per ControlChairButton.
        for (ControlChairButton button : ControlChairButton.VALUES) {
            outputs.add(PortDef.output(button.serializedName(), SignalType.BOOLEAN));
        }
        // The input list is empty, which is why applyInput and writePhysicsInput do nothing.
        return ComponentSchema.of(List.of(), outputs);
    }
}
