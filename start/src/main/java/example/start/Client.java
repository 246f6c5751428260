package example.start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.mojang.blaze3d.platform.InputConstants;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import io.netty.buffer.Unpooled;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * The integrated client, joined to the started server as the game's own client joins it: a client
 * level that is sent every block and block entity and then each block that changes, the entities
 * the server tracks (their riding included) and the Sable bodies it announces, with their poses
 * each tick; a LocalPlayer that is Minecraft.getInstance().player, apart from the server's player
 * and kept in step with it. It also takes the player's own input lines (see {@link #run}).
 */
public final class Client {
    private static final long WINDOW = 0L;

    public final Minecraft minecraft = Minecraft.getInstance();
    public final ClientLevel level;
    public final LocalPlayer player;
    private final ServerLevel serverLevel;
    private final ServerPlayer serverPlayer;
    private final Consumer<BlockPos> blockWatcher = this::blockChanged;
    private final SubLevelObserver bodyWatcher = new SubLevelObserver() {
        @Override
        public void onSubLevelAdded(SubLevel body) {
            bodyAdded(body);
        }

        @Override
        public void onSubLevelRemoved(SubLevel body, SubLevelRemovalReason reason) {
            ((ClientSubLevelContainer) SubLevelContainer.getContainer(level)).removeSubLevel(body.getUniqueId());
        }
    };
    /** The client's copy of each entity the server tracks, by entity id. */
    private final Map<Integer, Entity> entities = new HashMap<>();
    private Vec3 agreedPos;
    private float agreedYRot;
    private float agreedXRot;
    private int messagesShown;
    private int serverMessagesShown;

    /** Joins: the login, the chunks (every block and block entity), the bodies and the entities. */
    Client(ServerLevel serverLevel, ServerPlayer serverPlayer) {
        this.serverLevel = serverLevel;
        this.serverPlayer = serverPlayer;
        ClientPacketListener connection = new ClientPacketListener(minecraft, serverLevel.registryAccess());
        level = new ClientLevel(connection, serverLevel.dimension(), minecraft.levelRenderer);
        player = new LocalPlayer(minecraft, level, connection, serverPlayer.getUUID(), serverPlayer.getGameProfileName());
        player.setId(serverPlayer.getId());
        player.setPermissionLevel(serverPlayer.getPermissionLevel());
        minecraft.level = level;
        minecraft.player = player;
        level.addFreshEntity(player);
        NetworkRegistry.setLocalPlayers(() -> serverPlayer, () -> minecraft.player);
        minecraft.setScreen(null);
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(serverLevel);
        bodies.addObserver(bodyWatcher);
        bodies.getAllSubLevels().forEach(this::bodyAdded);
        serverLevel.getBlockStates().keySet().forEach(this::blockChanged);
        serverLevel.getChunkSource().addBlockWatcher(blockWatcher);
        broadcast();
    }

    /** Leaves the server: the client level unloads and Minecraft holds no level, player or screen. */
    void leave() {
        serverLevel.getChunkSource().removeBlockWatcher(blockWatcher);
        SubLevelContainer.getContainer(serverLevel).removeObserver(bodyWatcher);
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        SubLevelContainer.release(level);
        minecraft.player = null;
        minecraft.level = null;
        KeyMapping.releaseAll();
        minecraft.tick(); // the client ticks on without a level, so what ran for the player (a chair's session) ends
    }

    // ---- what the server sends

    /** A block changed on the server: its state, and the data its block entity sends to clients. */
    private void blockChanged(BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        SubLevel body = SubLevelContainer.getContainer(level).getContaining(pos);
        if (body != null) {
            if (state.isAir()) {
                body.getPlot().removeBlock(pos);
            } else {
                body.getPlot().addBlock(pos);
            }
        }
        BlockEntity sent = serverLevel.getBlockEntity(pos);
        BlockEntity copy = level.getBlockEntity(pos);
        if (sent != null && copy != null) {
            CompoundTag tag = sent.getUpdateTag(serverLevel.registryAccess());
            if (!tag.isEmpty()) {
                copy.handleUpdateTag(tag, level.registryAccess());
            }
        }
    }

    private void bodyAdded(SubLevel body) {
        if (body instanceof ServerSubLevel) {
            SubLevel copy = ((ClientSubLevelContainer) SubLevelContainer.getContainer(level)).addSubLevel(body.getUniqueId(),
                    body.getPlot().getX(), body.getPlot().getZ(), body.logicalPose());
            body.getPlot().getBlocks().forEach(copy.getPlot()::addBlock);
        }
    }

    /**
     * What the server sends at the end of its tick: a move of its player (a teleport), the entities
     * it tracks with their positions and riding (a new one with its spawn data), and the poses of
     * the bodies.
     */
    void broadcast() {
        if (!serverPlayer.position().equals(agreedPos) || serverPlayer.getYRot() != agreedYRot || serverPlayer.getXRot() != agreedXRot) {
            player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
            agree();
        }
        Set<Integer> tracked = new HashSet<>();
        List<Entity> sent = new ArrayList<>();
        for (Entity entity : serverLevel.entitiesForRendering()) {
            Entity copy = entities.get(entity.getId());
            if (copy == null && (copy = entity.getType().create(level)) != null) {
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                level.addFreshEntity(copy);
                if (entity instanceof IEntityWithComplexSpawn spawned) {
                    RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverLevel.registryAccess());
                    spawned.writeSpawnData(buffer);
                    ((IEntityWithComplexSpawn) copy).readSpawnData(buffer);
                }
                entities.put(entity.getId(), copy);
            }
            if (copy != null) {
                copy.setPos(entity.getX(), entity.getY(), entity.getZ());
                copy.setYRot(entity.getYRot());
                copy.setXRot(entity.getXRot());
                tracked.add(entity.getId());
                sent.add(entity);
            }
        }
        entities.entrySet().removeIf(entry -> !tracked.contains(entry.getKey()) && discard(entry.getValue()));
        sent.add(serverPlayer);
        for (Entity entity : sent) {
            Entity copy = copyOf(entity);
            Entity vehicle = entity.getVehicle() == null ? null : copyOf(entity.getVehicle());
            if (copy.getVehicle() != vehicle) {
                if (vehicle == null) {
                    copy.stopRiding();
                } else {
                    copy.startRiding(vehicle);
                }
            }
        }
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(serverLevel);
        ClientboundSableSnapshotDualPacket.of(bodies).handleClient(level, PacketReceiveMode.INTERPOLATE);
    }

    private Entity copyOf(Entity entity) {
        return entity == serverPlayer ? player : entities.get(entity.getId());
    }

    private static boolean discard(Entity entity) {
        entity.discard();
        return true;
    }

    // ---- what the client does and sends

    /** One client tick (Minecraft#tick), then the player's move, held slot and sneaking go to the server. */
    void tick() {
        minecraft.tick();
        sendPlayerState();
    }

    private void sendPlayerState() {
        if (!player.position().equals(agreedPos) || player.getYRot() != agreedYRot || player.getXRot() != agreedXRot) {
            serverPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            agree();
        }
        serverPlayer.getInventory().selected = player.getInventory().selected;
        serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
    }

    private void agree() {
        agreedPos = serverPlayer.position();
        agreedYRot = serverPlayer.getYRot();
        agreedXRot = serverPlayer.getXRot();
    }

    /** Whether the line is one of the player's own input lines. */
    static boolean isInputLine(String line) {
        return List.of("hold", "sneak", "click", "key", "scroll", "mouse", "screen").contains(line.trim().split("\\s+")[0]);
    }

    /**
     * Runs one input line of the player, as the game's client does it, and returns what it shows:
     * hold ID, sneak on|off, click X Y Z FACE, click air, key KEY down|up, scroll AMOUNT, mouse DX DY, screen.
     * Messages the client shows the player since the last line follow.
     */
    String run(String line) {
        String[] words = line.trim().split("\\s+");
        mark();
        String out;
        try {
            out = switch (words[0]) {
                case "hold" -> hold(words[1]);
                case "sneak" -> sneak(words[1].equals("on"));
                case "click" -> words[1].equals("air") ? clickAir() : click(new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])),
                        words[1] + words[2] + words[3], Direction.valueOf(words[4].toUpperCase(Locale.ROOT)));
                case "key" -> key(words[1].toUpperCase(Locale.ROOT), words[2].equals("down"));
                case "scroll" -> scroll(Double.parseDouble(words[1]));
                case "mouse" -> mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                default -> screen();
            };
        } catch (RuntimeException e) {
            out = "! " + line.trim() + ": " + (e instanceof ArrayIndexOutOfBoundsException ? "missing argument" : e.getMessage()) + "\n";
        }
        return out + messages(List.of());
    }

    /** Marks the start of a line: messages() shows what the player was shown from here on. */
    void mark() {
        serverMessagesShown = serverPlayer.getClientMessages().size();
        messagesShown = player.getClientMessages().size();
    }

    /**
     * The messages the player was shown (chat and action bar) since the mark: the server's (less
     * the given feedback of a command, which is printed already), then the client's own.
     */
    String messages(List<Component> printed) {
        StringBuilder out = new StringBuilder();
        List<String> skip = new ArrayList<>(printed.stream().map(Component::getString).toList());
        List<Component> sent = serverPlayer.getClientMessages();
        for (Component message : sent.subList(Math.min(serverMessagesShown, sent.size()), sent.size())) {
            if (!skip.remove(message.getString())) {
                out.append("[server] ").append(message.getString()).append('\n');
            }
        }
        serverMessagesShown = sent.size();
        List<Component> shown = player.getClientMessages();
        for (Component message : shown.subList(Math.min(messagesShown, shown.size()), shown.size())) {
            out.append("[client] ").append(message.getString()).append('\n');
        }
        messagesShown = shown.size();
        return out.toString();
    }

    /** Puts a stack of the item in the main hand (the creative inventory sends it to the server too). */
    private String hold(String itemId) {
        ResourceLocation id = ResourceLocation.parse(itemId);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            return "! Unknown item: " + id + "\n";
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
        return "Holding " + id + "\n";
    }

    private String sneak(boolean on) {
        player.setShiftKeyDown(on);
        serverPlayer.setShiftKeyDown(on);
        return on ? "Sneaking\n" : "Not sneaking\n";
    }

    /**
     * A right click with the main hand on a block's face: whole coordinates name the block and the
     * click lands on the face's centre; otherwise they are the point clicked, on or in the block.
     * The client uses it, then sends it to the server, which uses it the same way (see useItemOn).
     */
    private String click(Vec3 point, String coordinates, Direction face) {
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        boolean whole = !coordinates.contains(".");
        BlockPos pos = whole ? BlockPos.containing(point.x, point.y, point.z)
                : BlockPos.containing(point.x - normal.x * 1.0E-4, point.y - normal.y * 1.0E-4, point.z - normal.z * 1.0E-4);
        Vec3 at = whole ? Vec3.atCenterOf(pos).add(normal.scale(0.5)) : point;
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        minecraft.hitResult = hit;
        sendPlayerState();
        InteractionResult client = useItemOn(player, level, hit, LogicalSide.CLIENT);
        InteractionResult server = useItemOn(serverPlayer, serverLevel, hit, LogicalSide.SERVER);
        BlockState state = level.getBlockState(pos);
        return "Clicked " + (state.isAir() ? "air" : BuiltInRegistries.BLOCK.getKey(state.getBlock())) + " at " + pos.toShortString() + " (" + face.getName() + "): client " + client + ", server " + server + "\n";
    }

    /**
     * A right click with the main hand at no block: the held item's use, on the client, then on
     * the server (see useItem).
     */
    private String clickAir() {
        minecraft.hitResult = BlockHitResult.miss(player.getEyePosition(), Direction.UP, player.blockPosition());
        sendPlayerState();
        InteractionResult client = useItem(player, level);
        InteractionResult server = useItem(serverPlayer, serverLevel);
        return "Clicked air: client " + client + ", server " + server + "\n";
    }

    /** One side's use of the held item at no block (the game's useItem): what it leaves is put in the hand. */
    private static InteractionResult useItem(Player player, Level level) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        if (result.getObject() != stack) {
            player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        }
        return result.getResult();
    }

    /**
     * One side's use of the main hand on a block: NeoForge's RightClickBlock event (cancelling it
     * ends the use with its result); then the held item's onItemUseFirst (a result other than
     * PASS ends the use); then, unless the player sneaks with an item in hand, the
     * block's use of the held stack and, when that passes to it, the block's use without item;
     * when neither takes action, the held item's use on the block.
     */
    private static InteractionResult useItemOn(Player player, Level level, BlockHitResult hit, LogicalSide side) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, level,
                InteractionHand.MAIN_HAND, hit.getBlockPos(), hit.getDirection(), stack, side));
        if (event.isCanceled()) {
            return event.getCancellationResult() == null ? InteractionResult.PASS : event.getCancellationResult();
        }
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        InteractionResult first = stack.isEmpty() ? InteractionResult.PASS : stack.getItem().onItemUseFirst(stack, context);
        if (first != InteractionResult.PASS) {
            return first;
        }
        boolean handsFull = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && handsFull)) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            ItemInteractionResult blockResult = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
            if (blockResult.consumesAction()) {
                return blockResult.result();
            }
            if (blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(context);
    }

    /**
     * A keyboard key (a GLFW key name such as W or LEFT_SHIFT) or a mouse button (MOUSE_LEFT,
     * MOUSE_RIGHT, MOUSE_MIDDLE or MOUSE_1 to MOUSE_8) goes down or up: the window's key state
     * changes, then the game's keyboard or mouse handler is told, as GLFW tells it.
     */
    private String key(String name, boolean down) {
        int action = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        if (name.startsWith("MOUSE_")) {
            minecraft.mouseHandler.onPress(WINDOW, glfwConstant("GLFW_MOUSE_BUTTON_" + name.substring(6)), action, modifiers());
        } else {
            int key = glfwConstant("GLFW_KEY_" + name);
            InputConstants.setKeyDown(key, down);
            minecraft.keyboardHandler.keyPress(WINDOW, key, 0, action, modifiers());
        }
        return "";
    }

    private static int glfwConstant(String name) {
        try {
            return GLFW.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such key or button: " + name.substring(name.lastIndexOf('_') + 1));
        }
    }

    /** The modifier bits of the modifier keys now held, as GLFW reports them with each event. */
    private static int modifiers() {
        int[][] keys = {{GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_MOD_SHIFT},
                {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_MOD_CONTROL},
                {GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_MOD_ALT},
                {GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER, GLFW.GLFW_MOD_SUPER}};
        int modifiers = 0;
        for (int[] key : keys) {
            if (InputConstants.isKeyDown(WINDOW, key[0]) || InputConstants.isKeyDown(WINDOW, key[1])) {
                modifiers |= key[2];
            }
        }
        return modifiers;
    }

    private String scroll(double amount) {
        int slot = player.getInventory().selected;
        minecraft.mouseHandler.onScroll(WINDOW, 0.0D, amount);
        return slot == player.getInventory().selected ? "" : "Hotbar slot " + player.getInventory().selected + "\n";
    }

    /** The cursor moves by (dx, dy); the next frame turns the player by it while the mouse is grabbed. */
    private String mouse(double dx, double dy) {
        minecraft.mouseHandler.onMove(WINDOW, minecraft.mouseHandler.xpos() + dx, minecraft.mouseHandler.ypos() + dy);
        minecraft.mouseHandler.turnPlayer(1.0D);
        return String.format(Locale.ROOT, "Looking at yaw %.1f, pitch %.1f%n", player.getYRot(), player.getXRot());
    }

    /** The open screen's title, then each shown widget's text and value, one a line. */
    private String screen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "No screen open\n";
        }
        StringBuilder out = new StringBuilder("Screen: ").append(screen.getTitle().getString()).append('\n');
        if (screen instanceof ModularUIScreen modular) {
            describe(modular.modularUI.ui.rootElement, out);
        }
        for (Renderable renderable : screen.renderables()) {
            if (renderable instanceof AbstractWidget widget && widget.visible) {
                out.append("  ").append(widget.getClass().getSimpleName()).append(": ").append(widget.getMessage().getString()).append('\n');
            }
        }
        return out.toString();
    }

    private static void describe(UIElement element, StringBuilder out) {
        if (!element.isDisplayed()) {
            return;
        }
        String shown = switch (element) {
            case Label label -> label.getText() == null ? null : label.getText().getString();
            case com.lowdragmc.lowdraglib2.gui.ui.elements.Button button -> button.getText() == null ? null : "[" + button.getText().getString() + "]";
            case TextField field -> field.getText();
            case Toggle toggle -> toggle.isOn() ? "on" : "off";
            case Selector<?> selector -> String.valueOf(selector.getValue());
            default -> null;
        };
        if (shown != null && !shown.isBlank()) {
            out.append("  ").append(element.getClass().getSimpleName())
                    .append(element.getId() == null || element.getId().isEmpty() ? "" : " " + element.getId())
                    .append(": ").append(shown).append('\n');
        }
        for (UIElement child : element.getChildren()) {
            describe(child, out);
        }
    }
}
