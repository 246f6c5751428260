// Stand-in for Sable's dev.ryanhcode.sable.network.packets.PacketReceiveMode: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.network.packets;

/** How a client takes a snapshot: blended from the previous pose, or snapped to. */
public enum PacketReceiveMode {
    INTERPOLATE,
    SNAP
}
