// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3d, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.companion.math;

public class Pose3d {
}
