// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
