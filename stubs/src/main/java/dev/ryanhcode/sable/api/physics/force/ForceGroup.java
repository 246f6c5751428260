// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroup: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

/** A named kind of force applied to bodies (propulsion, drag ...); identity is by instance. */
public class ForceGroup {
    private final String name;

    public ForceGroup(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "ForceGroup[" + name + "]";
    }
}
