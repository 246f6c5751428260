// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3ic, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3ic {
}
