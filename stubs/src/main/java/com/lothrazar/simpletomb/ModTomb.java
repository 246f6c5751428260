// Stand-in for Simple Tomb's com.lothrazar.simpletomb.ModTomb: a plain replacement written from this program's callers.
package com.lothrazar.simpletomb;

import com.lothrazar.simpletomb.event.PlayerTombEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's id, logger and event handler. */
public final class ModTomb {
    public static final String MODID = "simpletomb";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);
    public static final PlayerTombEvents GLOBAL = new PlayerTombEvents();

    private ModTomb() {
    }
}
