// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
}
