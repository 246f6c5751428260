/*
 * Exposes a control chair as an output-only plant: it accepts no inputs and reports the seated
 * session's axis values, flags, view direction and every button state. Each read looks up the live
 * session for the chair's world position through ControlChairInputManager, takes that session's
 * latest input frame, and derives the requested value. With no session, axes and buttons come from
 * an empty frame, the flags read false and the local view angles read zero. The chair position is
 * captured once at construction, so a port built before its entity has a level never finds a
 * session. The output schema is made of fixed ports plus one boolean port per button value.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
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
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class ControlChairPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/control_chair");
    /**
     * Built by createSchema when the class initialises, so the contents of
     * ControlChairButton.VALUES at that moment fix which button ports exist.
     */
    public static final ComponentSchema SCHEMA = createSchema();

    private final ControlChairBlockEntity blockEntity;
    private final EndpointId endpointId;
    /**
     * Captured once in the constructor and null if the entity had no level then. liveSession
     * treats null as no session, and the field is never refreshed.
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
        var level = blockEntity.getLevel();
        // Without a level, the address uses the overworld at the block position with no body id;
        // with a level, it is tagged with the chair's physics body id.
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
        return domain == ExecutionDomain.GAME_TICK
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Control chairs are output-only from CimuLink's point of view.
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads share the physics read path, so both domains report the same session
        // state.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Control chairs are output-only from CimuLink's point of view.
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        if (port == null || port.isBlank()) {
            return null;
        }

        // The session and frame are resolved once, before the switch, so a single read never mixes
        // two different session lookups.
        var session = liveSession();
        var frame = liveFrame(session);
        return switch (port) {
            // The short port names map to axes exactly as written here: lx to YAW, ry to PITCH, rx
            // to ROLL and ly to THRUST. Changing a mapping changes what every wired circuit
            // receives on that port.
            case "lx" -> new SignalValue.Real(frame.axis(ControlChairAxis.YAW));
            case "ry" -> new SignalValue.Real(frame.axis(ControlChairAxis.PITCH));
            case "rx" -> new SignalValue.Real(frame.axis(ControlChairAxis.ROLL));
            case "ly" -> new SignalValue.Real(frame.axis(ControlChairAxis.THRUST));
            // used is true whenever a session exists at the chair position, whether or not that
            // session is accepting input; hasIn reports acceptance separately.
            case "used" -> new SignalValue.Bool(session.isPresent());
            case "hasIn" -> new SignalValue.Bool(session.map(ControlChairSession::acceptingInput).orElse(false));
            case "f5" -> new SignalValue.Bool(session.map(ControlChairSession::thirdPersonView).orElse(false));
            case "local_yaw" -> new SignalValue.Real(localViewAngles(session).yaw());
            case "local_pitch" -> new SignalValue.Real(localViewAngles(session).pitch());
            case "abs_forward" -> new SignalValue.Vec3(absViewForward(session));
            // Any name not matched above is tried as a button name. A button whose serialized name
            // equals one of the fixed port names would be shadowed by the earlier case and could
            // never be read.
            default -> readButton(port, frame);
        };
    }

    private SignalValue readButton(String port, ControlChairInputFrame frame) {
        // A linear scan compares the port against every button's serialized name, and a port that
        // matches no button returns null, the same as a blank port.
        for (ControlChairButton button : ControlChairButton.VALUES) {
            if (button.serializedName().equals(port)) {
                return new SignalValue.Bool(frame.held(button));
            }
        }
        return null;
    }

    private Optional<ControlChairSession> liveSession() {
        if (chairPos == null) {
            return Optional.empty();
        }
        return ControlChairInputManager.sessionAt(chairPos);
    }

    /**
     * Without a session, the empty frame supplies the axis and button values, so those outputs
     * still return a value instead of null.
     */
    private static ControlChairInputFrame liveFrame(Optional<ControlChairSession> session) {
        return session.map(ControlChairSession::latestFrame).orElse(ControlChairInputFrame.empty());
    }

    private Vector3d absViewForward(Optional<ControlChairSession> session) {
        // A missing session gives a yaw and pitch of zero, so abs_forward still yields a direction
        // when nobody is seated.
        double yaw = session.map(ControlChairSession::viewYaw).orElse(0.0);
        double pitch = session.map(ControlChairSession::viewPitch).orElse(0.0);
        Vector3d forward = PhysicsPoseTransforms.forwardFromYawPitch(yaw, pitch);
        // A near-zero vector, with squared length under 1e-12, cannot be normalised meaningfully,
        // so it is replaced in place by the unit vector (0, 0, 1). Any other vector is scaled to
        // unit length.
        if (forward.lengthSquared() < 1.0e-12) {
            return forward.set(0.0, 0.0, 1.0);
        }
        return forward.normalize();
    }

    private ViewAngles localViewAngles(Optional<ControlChairSession> session) {
        // With no session, the local angles are reported as zero without reading the entity's
        // physics state.
        if (session.isEmpty()) {
            return new ViewAngles(0.0, 0.0);
        }
        // The world-space view direction is rotated into the chair's body frame through the
        // entity's own physics state, then turned back into yaw and pitch. This makes local_yaw
        // and local_pitch relative to the chair rather than to the world.
        Vector3d localForward = blockEntity.readSelfPhysics().worldToBodyDirection(absViewForward(session), new Vector3d());
        return PhysicsPoseTransforms.yawPitchFromForward(localForward);
    }

    private static ComponentSchema createSchema() {
        List<PortDef> outputs = new ArrayList<>();
        outputs.add(PortDef.output("lx", SignalType.REAL));
        outputs.add(PortDef.output("ry", SignalType.REAL));
        outputs.add(PortDef.output("rx", SignalType.REAL));
        outputs.add(PortDef.output("ly", SignalType.REAL));
        outputs.add(PortDef.output("used", SignalType.BOOLEAN));
        outputs.add(PortDef.output("hasIn", SignalType.BOOLEAN));
        outputs.add(PortDef.output("f5", SignalType.BOOLEAN));
        outputs.add(PortDef.output("local_yaw", SignalType.REAL));
        outputs.add(PortDef.output("local_pitch", SignalType.REAL));
        outputs.add(PortDef.output("abs_forward", SignalType.VEC3));
        for (ControlChairButton button : ControlChairButton.VALUES) {
            outputs.add(PortDef.output(button.serializedName(), SignalType.BOOLEAN));
        }
        // The schema has no inputs, matching the empty applyInput and writePhysicsInput. The fixed
        // outputs come first, followed by one BOOLEAN port per button in VALUES order.
        return ComponentSchema.of(List.of(), outputs);
    }
}
