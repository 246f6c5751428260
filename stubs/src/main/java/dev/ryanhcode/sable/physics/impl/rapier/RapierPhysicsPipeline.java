// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier;

public class RapierPhysicsPipeline {
}
