// Stand-in for Catnip/Ponder: net.createmod.catnip.animation.LerpedFloat, a plain placeholder written from this program's callers.
package net.createmod.catnip.animation;

public class LerpedFloat {
}
