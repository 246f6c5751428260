// Stand-in for NeoForge/FML: net.neoforged.neoforge.client.ClientHooks, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
