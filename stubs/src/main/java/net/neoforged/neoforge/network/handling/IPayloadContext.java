// Stand-in for NeoForge/FML: net.neoforged.neoforge.network.handling.IPayloadContext, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
