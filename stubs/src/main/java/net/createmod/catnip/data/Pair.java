// Stand-in for Catnip/Ponder: net.createmod.catnip.data.Pair, a plain placeholder written from this program's callers.
package net.createmod.catnip.data;

public class Pair {
}
