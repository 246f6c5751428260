// Stand-in for Curios' top.theillusivec4.curios.api.SlotContext: a plain replacement written from this program's callers.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which curio slot an item sits in: the slot type, its wearer, the index and how it shows. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
