// Stand-in for Sable: dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.handle;

public class RigidBodyHandle {
}
