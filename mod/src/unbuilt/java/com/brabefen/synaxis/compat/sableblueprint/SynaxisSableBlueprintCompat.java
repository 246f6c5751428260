/*
 * Registers Synaxis support with the Sable blueprint API: one shared block mapper for each Synaxis
 * network block entity type, plus three blueprint event handlers, for joints, cimulink and
 * controller wires. A static flag makes repeated calls no-ops.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.cimulink.CimulinkBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.controllerwire.ControllerWireBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.joint.JointBlueprintEvent;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SynaxisSableBlueprintCompat {
    /**
     * Set only after every registration has run, so if one of them throws, a later call retries
     * the whole sequence.
     */
    private static boolean registered;

    private SynaxisSableBlueprintCompat() {
    }

    public static void register() {
        if (registered) return;

        // A single instance serves all fifteen types, which works because the mapper holds no
        // instance state.
        var mapper = new SynaxisNetworkBlockEntityBlueprintMapper();
        registerNetworkBlockEntities(mapper);
        SableBlueprintEventRegistry.register(new JointBlueprintEvent());
        SableBlueprintEventRegistry.register(new CimulinkBlueprintEvent());
        SableBlueprintEventRegistry.register(new ControllerWireBlueprintEvent());

        registered = true;
        Synaxis.LOGGER.info("Registered Synaxis Sable Blueprint compatibility");
    }

    private static void registerNetworkBlockEntities(SynaxisNetworkBlockEntityBlueprintMapper mapper) {
        // Each type listed here gets its save and placement NBT handled by the mapper; a network
        // block entity type left off this list keeps the default blueprint behaviour.
        register(SynaxisBlockEntities.ANCHOR.get(), mapper);
        register(SynaxisBlockEntities.CONSTRAINT_ANCHOR.get(), mapper);
        register(SynaxisBlockEntities.COMPACT_FLAP.get(), mapper);
        register(SynaxisBlockEntities.CONTROL_CHAIR.get(), mapper);
        register(SynaxisBlockEntities.TWEAKERMINAL.get(), mapper);
        register(SynaxisBlockEntities.DYNAMIC_REVOLUTE_MOTOR.get(), mapper);
        register(SynaxisBlockEntities.DYNAMIC_JOINT_MOTOR.get(), mapper);
        register(SynaxisBlockEntities.HYDRAULIC_LINEAR_ACTUATOR.get(), mapper);
        register(SynaxisBlockEntities.JET.get(), mapper);
        register(SynaxisBlockEntities.JET_RUDDER.get(), mapper);
        register(SynaxisBlockEntities.PROPELLER.get(), mapper);
        register(SynaxisBlockEntities.PROPELLER_BLADE.get(), mapper);
        register(SynaxisBlockEntities.KINETIC_RESISTOR.get(), mapper);
        register(SynaxisBlockEntities.CIMULINK_ENDPOINT.get(), mapper);
        register(SynaxisBlockEntities.CIRCUIT.get(), mapper);
    }

    private static void register(
            BlockEntityType<?> blockEntityType,
            SynaxisNetworkBlockEntityBlueprintMapper mapper
    ) {
        SableBlueprintMapperRegistry.register(blockEntityType, mapper);
    }
}
