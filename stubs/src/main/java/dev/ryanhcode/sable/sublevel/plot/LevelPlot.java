// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.LevelPlot, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.plot;

public class LevelPlot {
}
