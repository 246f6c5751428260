// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ClientSubLevel, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel;

public class ClientSubLevel {
}
