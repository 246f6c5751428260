/*
 * Replaces the lunch bag's eating logic on the server and rewrites its tooltip. When the bag is
 * finished, the code collects the indices of non-empty slots. It applies the effects of every
 * stored item once, then feeds a player one averaged meal built from all food items. Next it
 * removes single items by weighted random draws, hands back container items and fires the
 * advancement trigger. Last it writes the changed handler back into the bag. The tooltip override
 * shows the same consume count that the draw loop uses.
 */
package org.pribevo.pr.mixin.Kitchen;

import com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon.ModEventTrigger;
import com.github.ysbbbbbb.kaleidoscopecookery.init.ModTrigger;
import com.github.ysbbbbbb.kaleidoscopecookery.item.TransmutationLunchBagItem;
import com.github.ysbbbbbb.kaleidoscopecookery.util.ItemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransmutationLunchBagItem.class, remap = false)
public class TransmutationLunchBagItemMixin {

    /**
     * Runs at the head of finishUsingItem and, whenever it gets past the early exits, sets the
     * return value to the same bag stack, so the original method body never runs for a bag with
     * contents. The effect pass, the food pass and the consume loop all read from the one handler
     * taken at the start, so items drawn later do not change which effects were applied.
     */
    @Inject(method = "finishUsingItem", at = @At("HEAD"), cancellable = true)
    private void pr$optimizedConsumeLogic(ItemStack bag, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        // Client calls and bags without items return here without cancelling, so the original
        // method handles those cases.
        if (level.isClientSide || !TransmutationLunchBagItem.hasItems(bag)) return;

        ItemStackHandler items = TransmutationLunchBagItem.getItems(bag);
        int slots = items.getSlots();
        if (slots <= 0) return;

        RandomSource rand = level.random;

        // Holds slot indices, not stacks; the consume loop shuffles this list and removes an index
        // once its slot is drained.
        List<Integer> nonEmpty = new ArrayList<>(slots);

        for (int i = 0; i < slots; i++) {
            if (!items.getStackInSlot(i).isEmpty()) {
                nonEmpty.add(i);
            }
        }

        // 空背包快速返回
        if (nonEmpty.isEmpty()) {
            // The bag is returned unchanged, with no effects, food or trigger, when every slot is
            // empty.
            cir.setReturnValue(bag);
            return;
        }

        // 1. 一次性应用药水/食物效果（只做一次）
        for (int slot : nonEmpty) {
            ItemStack stack = items.getStackInSlot(slot);
            FoodProperties food = stack.get(DataComponents.FOOD);
            PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);

            if (food != null) {
                for (FoodProperties.PossibleEffect eff : food.effects()) {
                    // Each food effect is rolled once per slot, not once per item in the stack.
                    // For a probability of 0.3 the effect is applied when nextFloat() is below
                    // 0.3. Zero-probability effects are skipped without drawing a random number.
                    if (eff.probability() > 0 && rand.nextFloat() < eff.probability()) {
                        entity.addEffect(new MobEffectInstance(eff.effect()));
                    }
                }
            }
            if (potion != null) {
                // Potion effects are applied with no roll, and each is copied into a new instance
                // rather than shared.
                potion.getAllEffects().forEach(effect -> entity.addEffect(new MobEffectInstance(effect)));
            }
        }

        // 2. 一次性给玩家模拟吃一份平均食物
        if (entity instanceof Player player) {
            // Only slots holding food count toward the average, so potions without a FOOD
            // component do not dilute it.
            int totalHunger = 0;
            float totalSaturation = 0f;
            int foodCount = 0;
            for (int slot : nonEmpty) {
                ItemStack stack = items.getStackInSlot(slot);
                FoodProperties food = stack.get(DataComponents.FOOD);
                if (food != null) {
                    totalHunger += food.nutrition();
                    totalSaturation += food.saturation();
                    foodCount++;
                }
            }
            if (foodCount > 0) {
                // Integer division rounds hunger down: foods with nutrition 4 and 7 give 11 / 2 =
                // 5, while saturation keeps its fraction.
                int hungerGain = totalHunger / foodCount;
                float saturationGain = totalSaturation / foodCount;
                // A throwaway food with the averaged values, always edible and with no effects or
                // leftover item, so eat() adds only hunger and saturation; the effects were
                // already applied above.
                FoodProperties dummy = new FoodProperties(hungerGain, saturationGain, true, 1.6f, Optional.empty(), List.of());
                player.getFoodData().eat(dummy);
            }
        }

        // 3. 消耗物品（加权随机）
        int consumeCount = (int) Math.ceil(nonEmpty.size() * 0.6);
        // The number of draws is ceil(nonEmpty × 0.6), taken before any slot drains. Two filled
        // slots give ceil(1.2) = 2 draws and four give ceil(2.4) = 3. The loop also stops early if
        // every slot empties.
        for (int t = 0; t < consumeCount && !nonEmpty.isEmpty(); t++) {
            // 打乱顺序
            for (int i = nonEmpty.size() - 1; i > 0; i--) {
                // A Fisher–Yates shuffle on each draw changes the order the weighted walk below
                // visits slots in.
                int j = rand.nextInt(i + 1);
                Collections.swap(nonEmpty, i, j);
            }

            float total = 0f;
            for (int idx : nonEmpty) {
                ItemStack s = items.getStackInSlot(idx);
                float fullness = s.getCount() / 64f;
                // The weight falls as the stack fills. A single item weighs about 0.895, a stack
                // of 64 weighs 0.6, and the weight reaches 0 only at a count of 192. Fuller stacks
                // are therefore slightly less likely to be drawn.
                float w = 0.9f - 0.3f * fullness;
                total += w;
            }
            if (total <= 0) break;

            // r is uniform over [0, total). The walk adds weights in shuffled order and picks the
            // first slot whose running sum reaches r, so each slot's chance equals its weight
            // divided by total.
            float r = rand.nextFloat() * total;
            float acc = 0f;
            int chosenSlot = -1;
            for (int idx : nonEmpty) {
                ItemStack s = items.getStackInSlot(idx);
                float fullness = s.getCount() / 64f;
                float w = 0.9f - 0.3f * fullness;
                acc += w;
                if (r <= acc) {
                    chosenSlot = idx;
                    break;
                }
            }

            if (chosenSlot >= 0) {
                // Takes one item for real (simulate = false), so the handler changes before the
                // next draw recomputes the weights.
                ItemStack taken = items.extractItem(chosenSlot, 1, false);
                if (!taken.isEmpty()) {
                    // Items that leave a container, such as a bowl or bottle, give that container
                    // to the eater instead of losing it.
                    Item container = ItemUtils.getContainerItem(taken);
                    if (container != Items.AIR) {
                        ItemUtils.getItemToLivingEntity(entity, container.getDefaultInstance());
                    }
                }

                // 如果槽位空了，从有效列表中移除（避免下次继续抽中空槽）
                if (items.getStackInSlot(chosenSlot).isEmpty()) {
                    // Boxed so that List.remove drops the slot number as a value rather than
                    // treating it as a list position.
                    nonEmpty.remove(Integer.valueOf(chosenSlot));
                }
            }
        }

        // 4. 触发成就
        if (entity instanceof ServerPlayer sp) {
            ((ModEventTrigger) ModTrigger.EVENT.get()).trigger(sp, "use_transmutation_lunch_bag");
        }

        // 5. 保存并返回
        TransmutationLunchBagItem.setItems(bag, items);
        // setItems must run before returning, because the extractions changed only the handler
        // taken from the bag.
        cir.setReturnValue(bag);
    }

    @Inject(method = "appendHoverText", at = @At("HEAD"), cancellable = true)
    private void pr$appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag, CallbackInfo ci) {
        // Cancels the original tooltip entirely, so only the two lines added here appear.
        ci.cancel();
        tooltip.add(Component.translatable("tooltip.kaleidoscope_cookery.transmutation_lunch_bag").withStyle(ChatFormatting.LIGHT_PURPLE));
        // 显示大概消耗个数
        ItemStackHandler handler = TransmutationLunchBagItem.getItems(stack);
        int nonEmpty = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).isEmpty()) nonEmpty++;
        }
        if (nonEmpty > 0) {
            // The estimate uses the same ceil(count × 0.6) rule as the consume loop, counted over
            // slots rather than items. An empty bag shows the literal "N" instead.
            tooltip.add(Component.translatable("tooltip.c6c.transmutation_lunch_bag", (int) Math.ceil(nonEmpty * 0.6)).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable("tooltip.c6c.transmutation_lunch_bag", "N").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
