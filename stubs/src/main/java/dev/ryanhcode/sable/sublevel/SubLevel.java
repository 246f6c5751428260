// Stand-in for Sable: dev.ryanhcode.sable.sublevel.SubLevel, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel;

public class SubLevel {
}
