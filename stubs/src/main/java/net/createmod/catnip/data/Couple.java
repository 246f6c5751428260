// Stand-in for Catnip/Ponder: net.createmod.catnip.data.Couple, a plain placeholder written from this program's callers.
package net.createmod.catnip.data;

public class Couple {
}
