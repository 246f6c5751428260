// Stand-in for NeoForge/FML: net.neoforged.neoforge.server.ServerLifecycleHooks, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
