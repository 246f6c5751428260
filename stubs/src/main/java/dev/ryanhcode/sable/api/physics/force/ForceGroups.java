// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroups: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** The registry of force groups and the groups Sable itself registers (ids "sable:<name>"). */
public final class ForceGroups {
    public static final ForceGroupRegistry REGISTRY = new ForceGroupRegistry();

    public static final Supplier<ForceGroup> PROPULSION = register("propulsion");
    public static final Supplier<ForceGroup> DRAG = register("drag");
    public static final Supplier<ForceGroup> LIFT = register("lift");
    public static final Supplier<ForceGroup> GRAVITY = register("gravity");

    private ForceGroups() {
    }

    private static Supplier<ForceGroup> register(String path) {
        ForceGroup group = REGISTRY.register(ResourceLocation.fromNamespaceAndPath("sable", path), new ForceGroup(path));
        return () -> group;
    }
}
