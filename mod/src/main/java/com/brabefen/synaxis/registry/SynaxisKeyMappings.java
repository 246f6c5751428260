/*
 * Defines the mod's client key bindings, all in one controls category, and hands them to the game
 * when the registration event fires. Each KeyMapping pairs a translation key with a default
 * keyboard key. Players can rebind them, so code should read the mapping rather than assume the
 * default key.
 */
package com.brabefen.synaxis.registry;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class SynaxisKeyMappings {

    private static final String CATEGORY = "key.categories.synaxis";

    /**
     * Defaults to R. The first string is the translation key for the name shown in the controls
     * screen.
     */
    public static final KeyMapping TOGGLE_CONTROL_CHAIR_INPUT = new KeyMapping(
            "key.synaxis.control_chair.toggle_input",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            CATEGORY
    );

    public static final KeyMapping TOGGLE_CONTROL_CHAIR_VIEW_LOCK = new KeyMapping(
            "key.synaxis.control_chair.toggle_view_lock",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_V,
            CATEGORY
    );

    public static final KeyMapping RESET_CONTROL_CHAIR_VIEW = new KeyMapping(
            "key.synaxis.control_chair.reset_view",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_B,
            CATEGORY
    );

    public static final KeyMapping OPEN_CONTROL_CHAIR_BINDINGS = new KeyMapping(
            "key.synaxis.control_chair.open_bindings",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_N,
            CATEGORY
    );

    public static final KeyMapping LINK_LAST_CAMERA = new KeyMapping(
            "key.synaxis.camera.link_last",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_P,
            CATEGORY
    );

    /**
     * Held while scrolling to pick the Awe-In-Wand mode; read with isDown, not as clicks.
     */
    public static final KeyMapping AWE_IN_WAND_MENU = new KeyMapping(
            "key.synaxis.awe_in_wand.menu",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LALT,
            CATEGORY
    );

    private SynaxisKeyMappings() {
    }

    /**
     * A mapping that is not registered here never appears in the controls menu and is never bound.
     * A new field needs its own line here, or it stays inert.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_CONTROL_CHAIR_INPUT);
        event.register(TOGGLE_CONTROL_CHAIR_VIEW_LOCK);
        event.register(RESET_CONTROL_CHAIR_VIEW);
        event.register(OPEN_CONTROL_CHAIR_BINDINGS);
        event.register(LINK_LAST_CAMERA);
        event.register(AWE_IN_WAND_MENU);
    }
}
