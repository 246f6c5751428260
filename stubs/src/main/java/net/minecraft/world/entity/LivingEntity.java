// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: a plain replacement written from this program's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health, held and worn items and effects. */
public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // ---- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(float maxHealth) {
        this.maxHealth = maxHealth;
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // ---- items

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Starts using the item in hand for its use duration, unless an item is in use already. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getItem().getUseDuration(stack, this);
            usedItemHand = hand;
        }
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /**
     * One tick of the item in use: it stops when the hand no longer holds it; when its time is up,
     * the server finishes it and what finishUsingItem leaves is put in the hand.
     */
    private void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (!ItemStack.isSameItem(getItemInHand(usedItemHand), useItem)) {
            useItem = ItemStack.EMPTY;
            return;
        }
        useItem = getItemInHand(usedItemHand);
        if (--useItemRemaining == 0 && !level().isClientSide()) {
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            if (result != useItem) {
                setItemInHand(usedItemHand, result);
            }
            useItem = ItemStack.EMPTY;
        }
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- effects

    /** Adds the effect; an effect of the same kind already present is replaced. */
    public boolean addEffect(MobEffectInstance effect) {
        effects.removeIf(existing -> existing.getEffect().equals(effect.getEffect()));
        effects.add(effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(effects);
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** One tick: the item in use, then the effects count down and the ones that ran out go. */
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        effects.removeIf(effect -> !effect.tick());
    }
}
