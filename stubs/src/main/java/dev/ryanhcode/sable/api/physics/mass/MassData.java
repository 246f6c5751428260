// Stand-in for Sable: dev.ryanhcode.sable.api.physics.mass.MassData, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.mass;

public class MassData {
}
