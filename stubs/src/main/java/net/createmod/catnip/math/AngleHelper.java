// Stand-in for Catnip/Ponder: net.createmod.catnip.math.AngleHelper, a plain placeholder written from this program's callers.
package net.createmod.catnip.math;

public class AngleHelper {
}
