// Stand-in for FML's net.neoforged.fml.common.Mod: a plain replacement written from this program's callers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a mod's entry class. The loader builds it with (IEventBus modBus, ModContainer container)
 * on each side listed in dist.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides on which this entry class is built. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
