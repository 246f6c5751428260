// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.ArmorHurtEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.entity.living;

import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted when worn armour is about to lose durability; listeners may change the damage each piece
 * takes, and cancelling it spares all of them.
 */
public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    private final Map<EquipmentSlot, ArmorEntry> armorEntries;

    public ArmorHurtEvent(Map<EquipmentSlot, ArmorEntry> armorEntries, LivingEntity entity) {
        super(entity);
        this.armorEntries = armorEntries;
    }

    /** The pieces hit, by slot. */
    public Map<EquipmentSlot, ArmorEntry> getArmorMap() {
        return armorEntries;
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) {
        ArmorEntry entry = armorEntries.get(slot);
        return entry == null ? null : entry.armorItemStack;
    }

    public float getOriginalDamage(EquipmentSlot slot) {
        ArmorEntry entry = armorEntries.get(slot);
        return entry == null ? 0.0F : entry.originalDamage;
    }

    public float getNewDamage(EquipmentSlot slot) {
        ArmorEntry entry = armorEntries.get(slot);
        return entry == null ? 0.0F : entry.newDamage;
    }

    /** Sets the durability damage the piece in this slot takes; a slot not hit is ignored. */
    public void setNewDamage(EquipmentSlot slot, float damage) {
        ArmorEntry entry = armorEntries.get(slot);
        if (entry != null) {
            entry.newDamage = damage;
        }
    }

    /** One armour piece and the damage it takes. */
    public static class ArmorEntry {
        public final ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorItemStack, float damage) {
            this.armorItemStack = armorItemStack;
            this.originalDamage = damage;
            this.newDamage = damage;
        }
    }
}
