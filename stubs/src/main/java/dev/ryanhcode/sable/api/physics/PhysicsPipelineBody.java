// Stand-in for Sable: dev.ryanhcode.sable.api.physics.PhysicsPipelineBody, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipelineBody {
}
