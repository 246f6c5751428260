// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: a plain replacement written from this program's callers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static @SubscribeEvent methods the loader registers on a bus: the game bus
 * (NeoForge.EVENT_BUS) or the owning mod's bus, on the sides listed in value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod the class belongs to; empty means the one its package belongs to. */
    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS. */
        GAME,
        /** The mod's own bus, which carries lifecycle events. */
        MOD
    }
}
