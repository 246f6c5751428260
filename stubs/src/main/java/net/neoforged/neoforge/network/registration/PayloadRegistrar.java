// Stand-in for NeoForge/FML: net.neoforged.neoforge.network.registration.PayloadRegistrar, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
