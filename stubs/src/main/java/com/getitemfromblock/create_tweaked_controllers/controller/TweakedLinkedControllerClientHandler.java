// Stand-in for Create Tweaked Controllers' com.getitemfromblock.create_tweaked_controllers.controller.TweakedLinkedControllerClientHandler: a plain replacement written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers.controller;

/** The client side of a held tweaked controller: each tick it packs the axes for the server. Nothing is sent here. */
public final class TweakedLinkedControllerClientHandler {
    private static final ControllerRedstoneOutput OUTPUT = new ControllerRedstoneOutput();

    private TweakedLinkedControllerClientHandler() {
    }

    public static void tick() {
        OUTPUT.EncodeAxis();
    }
}
