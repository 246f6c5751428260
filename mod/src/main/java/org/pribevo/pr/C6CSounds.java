package org.pribevo.pr;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's sound events. Each id is c6c:<name>; the sound files come from sounds.json.
 */
public class C6CSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, C6C.MODID);

    /**
     * Played once when a high-rarity mob drop lands.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ZING = SOUND_EVENTS.register("zing", SoundEvent::createVariableRangeEvent);

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
