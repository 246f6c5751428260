// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroups: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

/** The registry of force groups and the groups Sable itself registers. */
public final class ForceGroups {
    public static final ForceGroupRegistry REGISTRY = new ForceGroupRegistry();

    public static final ForceGroup PROPULSION = register("propulsion");
    public static final ForceGroup DRAG = register("drag");
    public static final ForceGroup LIFT = register("lift");
    public static final ForceGroup GRAVITY = register("gravity");

    private ForceGroups() {
    }

    private static ForceGroup register(String path) {
        return REGISTRY.register(ResourceLocation.fromNamespaceAndPath("sable", path), new ForceGroup(path));
    }
}
