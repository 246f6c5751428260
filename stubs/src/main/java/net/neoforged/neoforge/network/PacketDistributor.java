// Stand-in for NeoForge/FML: net.neoforged.neoforge.network.PacketDistributor, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
