// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceGroup, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroup {
}
