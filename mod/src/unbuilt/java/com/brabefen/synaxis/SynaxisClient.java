/*
 * Client-only entry point, constructed only on the physical client alongside the common one. It
 * loads partial models, key mappings, saved control chair bindings and input, and game-bus client
 * listeners, then installs the Sable client physics backend.
 */
package com.brabefen.synaxis;

import com.brabefen.synaxis.foundation.input.ControlChairBindingsStore;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.foundation.physics.sable.client.SableClientPhysicsBackend;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = Synaxis.MOD_ID, dist = Dist.CLIENT)
public final class SynaxisClient {
    public SynaxisClient(IEventBus modEventBus, ModContainer modContainer) {
        SynaxisPartialModels.init();
        modEventBus.addListener(SynaxisKeyMappings::register);
        ControlChairBindingsStore.load();
        ControlChairClientInput.init();
        SynaxisClientEvents.register();

        SableClientPhysicsBackend physicsBackend = new SableClientPhysicsBackend();
        // One backend object is passed for both parameters, so it fills both roles.
        SynaxisClientPhysics.register(physicsBackend, physicsBackend);

        Synaxis.LOGGER.info("{} client initialized", Synaxis.MOD_NAME);
    }
}
