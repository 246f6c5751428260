// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a plain replacement written from this program's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A player: a name, an inventory (the main hand is the selected hotbar slot), a permission level,
 * a game mode, hunger and the open menu.
 */
public class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("player");

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final List<Component> clientMessages = new ArrayList<>();
    public AbstractContainerMenu containerMenu;
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level, UUID uuid, String name) {
        super(TYPE, level);
        this.uuid = uuid;
        this.name = name;
    }

    protected Player(Level level) {
        this(level, UUID.randomUUID(), "Player");
    }

    public String getGameProfileName() {
        return name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    // ---- hands: the main hand is the selected hotbar slot

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    /**
     * Throws the stack out in front of the player as an item entity added to the level; null for
     * an empty stack.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        entity.setPickUpDelay(40);
        entity.setDeltaMovement(getLookAngle().scale(0.3D));
        level().addFreshEntity(entity);
        return entity;
    }

    // ---- permissions and game mode

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public boolean isScoping() {
        return false;
    }

    // ---- messages

    /** Shows a message to the player (kept in a list here; server players also send it). */
    public void displayClientMessage(Component message, boolean actionBar) {
        clientMessages.add(message);
    }

    public List<Component> getClientMessages() {
        return List.copyOf(clientMessages);
    }

    // ---- looking

    /** The block the player looks at within distance (a miss at the end of the ray if none). */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : 1.62F;
    }
}
