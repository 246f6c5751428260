// Stand-in for Sable: dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.network.packets;

public class ClientboundSableSnapshotDualPacket {
}
