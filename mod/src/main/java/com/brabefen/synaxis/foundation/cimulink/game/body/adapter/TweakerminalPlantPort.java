/*
 * Exposes a tweakerminal block entity to the circuit runtime as a source-only plant port with six
 * real axis outputs, a linked flag and fifteen boolean buttons. The game-tick read and the physics
 * read both go through readPhysicsOutput. That method maps a port name onto the block entity's
 * axis, linked or button getter. Both input paths discard what they receive. The static schema
 * declares the same port names, so the schema and the name mapping must change together.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.tweakerminal.TweakerminalBlockEntity;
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public final class TweakerminalPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/tweakerminal");
    /**
     * Built once when the class loads and shared by every instance. It declares no inputs and 22
     * outputs: lx, ly, rx, ry, lt, rt, linked, and b0 through b14.
     */
    public static final ComponentSchema SCHEMA = createSchema();

    private final TweakerminalBlockEntity blockEntity;
    private final EndpointId endpointId;

    public TweakerminalPlantPort(TweakerminalBlockEntity blockEntity, EndpointId endpointId) {
        // Both arguments are checked up front because every later method dereferences them without
        // further null checks.
        if (blockEntity == null) {
            throw new IllegalArgumentException("Tweakerminal plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Tweakerminal plant port requires an endpoint id");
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
        // With no level, the address uses the overworld at the block position and carries no
        // physics body id. With a level, the block entity's body id is attached to the address.
        Level level = blockEntity.getLevel();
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
        // Only the game tick and the two physics substep domains are accepted; any other domain
        // returns false.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Tweakerminal is source-only; inputs are ignored.
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads share the physics read path, so both domains return the same value for a
        // given port name.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Tweakerminal is source-only; inputs from physics are ignored.
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // Null has to be rejected before the string switch, which would otherwise throw. A blank
        // name matches no port.
        if (port == null || port.isBlank()) {
            return null;
        }
        // Axis indices 0 to 5 follow the order lx, ly, rx, ry, lt, rt. Any name not matched here
        // is tried as a button.
        SignalValue value = switch (port) {
            case "lx" -> new SignalValue.Real(blockEntity.axis(0));
            case "ly" -> new SignalValue.Real(blockEntity.axis(1));
            case "rx" -> new SignalValue.Real(blockEntity.axis(2));
            case "ry" -> new SignalValue.Real(blockEntity.axis(3));
            case "lt" -> new SignalValue.Real(blockEntity.axis(4));
            case "rt" -> new SignalValue.Real(blockEntity.axis(5));
            case "linked" -> new SignalValue.Bool(blockEntity.linked());
            default -> readButton(port);
        };
        return value;
    }

    /**
     * Decodes names of the form b<index>. For example, b7 reads button 7, while b15, b-1, b and bx
     * all give null. Integer.parseInt also accepts a leading plus sign or zeros, so b+3 and b07
     * resolve to buttons 3 and 7, although the schema lists only b3 and b7.
     */
    private SignalValue readButton(String port) {
        if (!port.startsWith("b")) {
            return null;
        }
        try {
            int button = Integer.parseInt(port.substring(1));
            // The bound 15 matches the loop in createSchema. If one changes without the other, the
            // schema and the readable buttons no longer line up.
            return button >= 0 && button < 15
                    ? new SignalValue.Bool(blockEntity.button(button))
                    : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static ComponentSchema createSchema() {
        List<PortDef> outputs = new ArrayList<>();
        outputs.add(PortDef.output("lx", SignalType.REAL));
        outputs.add(PortDef.output("ly", SignalType.REAL));
        outputs.add(PortDef.output("rx", SignalType.REAL));
        outputs.add(PortDef.output("ry", SignalType.REAL));
        outputs.add(PortDef.output("lt", SignalType.REAL));
        outputs.add(PortDef.output("rt", SignalType.REAL));
        outputs.add(PortDef.output("linked", SignalType.BOOLEAN));
        for (int button = 0; button < 15; button++) {
            outputs.add(PortDef.output("b" + button, SignalType.BOOLEAN));
        }
        return ComponentSchema.of(List.of(), outputs);
    }
}
