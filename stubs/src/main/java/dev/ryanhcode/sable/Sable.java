// Stand-in for Sable: dev.ryanhcode.sable.Sable, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable;

public class Sable {
}
