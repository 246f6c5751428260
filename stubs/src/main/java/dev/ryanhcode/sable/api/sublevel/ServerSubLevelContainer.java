// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.sublevel;

public class ServerSubLevelContainer {
}
