// Stand-in for Catnip/Ponder: net.createmod.catnip.outliner.Outliner, a plain placeholder written from this program's callers.
package net.createmod.catnip.outliner;

public class Outliner {
}
