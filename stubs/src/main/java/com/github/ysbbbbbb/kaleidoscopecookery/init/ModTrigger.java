// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.init.ModTrigger: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.init;

import com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon.ModEventTrigger;

import java.util.function.Supplier;

/** The mod's advancement triggers. */
public final class ModTrigger {
    private static final ModEventTrigger EVENT_TRIGGER = new ModEventTrigger();
    public static final Supplier<ModEventTrigger> EVENT = () -> EVENT_TRIGGER;

    private ModTrigger() {
    }
}
