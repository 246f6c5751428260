// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.QueuedForceGroup, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

public class QueuedForceGroup {
}
