/*
 * Client-only entry point, built only on the client distribution, in addition to the common
 * Synaxis constructor. It loads partial models, key mappings, saved control chair bindings, client
 * input and event listeners, and blueprint compat. Then it installs the client physics backend.
 */
package com.brabefen.synaxis;

import com.brabefen.synaxis.compat.sableblueprint.client.SynaxisSableBlueprintClientCompat;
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
        // Key mappings register through a mod-bus event, so only the listener is added here; the
        // mappings themselves are created when that event fires.
        modEventBus.addListener(SynaxisKeyMappings::register);
        ControlChairBindingsStore.load();
        ControlChairClientInput.init();
        SynaxisClientEvents.register();
        SynaxisSableBlueprintClientCompat.register();
        // One backend object is passed as both arguments to SynaxisClientPhysics.register, so the
        // two roles share its state.
        SableClientPhysicsBackend physicsBackend = new SableClientPhysicsBackend();
        SynaxisClientPhysics.register(physicsBackend, physicsBackend);
        Synaxis.LOGGER.info("{} client initialized", Synaxis.MOD_NAME);
    }
}
