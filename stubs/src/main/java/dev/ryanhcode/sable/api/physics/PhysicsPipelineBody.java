// Stand-in for Sable's dev.ryanhcode.sable.api.physics.PhysicsPipelineBody: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics;

import java.util.UUID;

/** Something a physics pipeline can hold as a rigid body. */
public interface PhysicsPipelineBody {
    UUID getUniqueId();
}
