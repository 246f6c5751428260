/*
 * Registers every Synaxis adapter with the Sable Schematic API in one pass. It shares one
 * stateless block mapper across fifteen Synaxis block entity types, then registers six blueprint
 * events, lifecycle hooks, two tool action sets and a honey welder consumer. A static flag turns
 * repeat calls into no-ops once a full pass has finished.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.attachment.BodyAttachmentBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.cimulink.CimulinkBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.controllerwire.ControllerWireBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.joint.JointBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.NoContactBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.NoContactToolActions;
import com.brabefen.synaxis.compat.sableblueprint.weld.HoneyWelderWeldConsumer;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldBlueprintEvent;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldToolActions;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderConsumers;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers Synaxis-owned adapters with the Sable Schematic API, once.
 */
public final class SynaxisSableBlueprintCompat {
    /**
     * Set only after every registration succeeds, so a pass that throws midway leaves it false and
     * a later call starts over.
     */
    private static boolean registered;

    private SynaxisSableBlueprintCompat() {
    }

    public static void register() {
        if (registered) return;
        // The mapper has only constant fields, so one instance can serve every type.
        SynaxisNetworkBlockEntityBlueprintMapper networkBlockMapper = new SynaxisNetworkBlockEntityBlueprintMapper();

        registerNetworkBlockEntities(networkBlockMapper);
        SableBlueprintEventRegistry.register(new JointBlueprintEvent());
        SableBlueprintEventRegistry.register(new BodyAttachmentBlueprintEvent());
        SableBlueprintEventRegistry.register(new CimulinkBlueprintEvent());
        SableBlueprintEventRegistry.register(new ControllerWireBlueprintEvent());
        SableBlueprintEventRegistry.register(new NoContactBlueprintEvent());
        SableBlueprintEventRegistry.register(new WeldBlueprintEvent());
        // These run after the events are registered, and only once per successful pass.
        BodyAttachmentBlueprintEvent.registerLifecycleHooks();
        NoContactToolActions.register();
        WeldToolActions.register();
        HoneyWelderConsumers.register(new HoneyWelderWeldConsumer());

        registered = true;
        Synaxis.LOGGER.info("Registered Synaxis Sable Blueprint compatibility");
    }

    /**
     * Each type listed here is routed to the network mapper; its save method changes only
     * NetworkBlockEntity instances and passes others through.
     */
    private static void registerNetworkBlockEntities(SynaxisNetworkBlockEntityBlueprintMapper mapper) {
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

    /**
     * Wraps the registry call so each line in the list above names only the type.
     */
    private static void register(BlockEntityType<?> type, SynaxisNetworkBlockEntityBlueprintMapper mapper) {
        SableBlueprintMapperRegistry.register(type, mapper);
    }

}
