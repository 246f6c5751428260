package example.start;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import com.brabefen.synaxis.Synaxis;
import com.simibubi.create.Create;
import com.getitemfromblock.create_tweaked_controllers.CreateTweakedControllers;
import dev.simulated_team.simulated.Simulated;
import com.brabefen.synaxis.SynaxisClient;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.pribevo.pr.C6C;

/**
 * Does NeoForge's part for the two mods: builds them (client side), fires the start-up events in
 * NeoForge's order, starts a server with one level and an operator player, joins the client to it,
 * then runs each line of standard input as that player's input or command and prints what it shows.
 */
public final class Start {
    static final List<String> NAMESPACES = List.of(Synaxis.MOD_ID, C6C.MODID);
    private static final long TICK_NANOS = 50_000_000L;
    /** The mods built, in order: Create, which both require, the installed optional mods, then both mods and the client's. */
    static final Class<?>[] MOD_CLASSES = {Create.class, Simulated.class, CreateTweakedControllers.class, Synaxis.class, C6C.class, SynaxisClient.class};

    /**
     * A started game, with its client joined: run(line) runs one line, the player's own input
     * (see Client#run) or else a command, and returns its output.
     */
    public static final class Game {
        public final MinecraftServer server;
        public final ServerLevel level;
        public final ServerPlayer player;
        public final Client client;

        Game(MinecraftServer server, ServerLevel level, ServerPlayer player) {
            this.server = server;
            this.level = level;
            this.player = player;
            this.client = new Client(level, player);
        }

        /**
         * Runs the line as the player's input or, when it is none, as the player's command; returns
         * the output (a command's feedback), one message a line, then the client's new messages.
         */
        public String run(String line) {
            if (Client.isInputLine(line)) {
                return client.run(line);
            }
            client.mark();
            CommandSourceStack source = CommandSourceStack.forPlayer(player);
            server.getCommands().performPrefixedCommand(source, line);
            StringBuilder out = new StringBuilder();
            for (CommandSourceStack.Feedback feedback : source.getFeedback()) {
                out.append(feedback.success() ? "" : "! ").append(feedback.message().getString()).append('\n');
            }
            return out.append(client.messages(source.getFeedback().stream().map(CommandSourceStack.Feedback::message).toList())).toString();
        }

        /** The client leaves; the player logs out and the server stops, with NeoForge's stopping and stopped events. */
        public void stop() {
            client.leave();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.getPlayerList().remove(player);
            ServerLifecycleHooks.handleServerStopping(server);
            server.stopServer();
            ServerLifecycleHooks.handleServerStopped(server);
        }

        /** One game tick: the server's (see Start#tick), what it sends its client at the end of it, then the client's. */
        public void tick() {
            Start.tick(server);
            client.broadcast();
            client.tick();
        }

        /** What the mods registered, one entry a line. */
        public String registered() {
            StringBuilder out = new StringBuilder();
            list(out, "block", BuiltInRegistries.BLOCK);
            list(out, "item", BuiltInRegistries.ITEM);
            list(out, "block_entity", BuiltInRegistries.BLOCK_ENTITY_TYPE);
            list(out, "entity", BuiltInRegistries.ENTITY_TYPE);
            list(out, "creative_tab", BuiltInRegistries.CREATIVE_MODE_TAB);
            server.getCommands().getDispatcher().getRoot().getChildren()
                    .forEach(node -> out.append("command ").append(node.getName()).append('\n'));
            NetworkRegistry.ids().stream().map(ResourceLocation::toString).sorted()
                    .forEach(id -> out.append("payload ").append(id).append('\n'));
            ModLoader.keyMappings().forEach(key -> out.append("key_mapping ").append(key.getName()).append('\n'));
            for (ModConfig.Type type : ModConfig.Type.values()) {
                for (ModConfig config : ConfigTracker.INSTANCE.configs(type)) {
                    if (config.getSpec() instanceof ModConfigSpec spec && spec.isLoaded()) {
                        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                            out.append("config ").append(config.getFileName()).append(' ')
                                    .append(String.join(".", value.getPath())).append(" = ").append(value.get()).append('\n');
                        }
                    }
                }
            }
            return out.toString();
        }

        private static void list(StringBuilder out, String what, Registry<?> registry) {
            registry.keySet().stream().filter(id -> NAMESPACES.contains(id.getNamespace()))
                    .map(ResourceLocation::toString).sorted()
                    .forEach(id -> out.append(what).append(' ').append(id).append('\n'));
        }
    }

    private static Game current;
    private static boolean glfwStarted;

    private Start() {
    }

    /**
     * Loads both mods as a client does (once a process), stops the server an earlier boot started,
     * starts a fresh one and returns it, ready for commands.
     */
    public static synchronized Game boot() {
        stop();
        // Mod loading: Create, which both mods require, then the mods are built; then the registry,
        // payload, setup, key and reload events fire.
        FMLEnvironment.dist = Dist.CLIENT;
        startGlfw();
        ModLoader.load(MOD_CLASSES);
        Registry<net.minecraft.world.item.CreativeModeTab> tabs = BuiltInRegistries.CREATIVE_MODE_TAB;
        for (ResourceKey<net.minecraft.world.item.CreativeModeTab> key : tabs.registryKeySet()) {
            tabs.get(key).buildContents(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(true));
        }

        // The integrated server, one level, one operator player.
        MinecraftServer server = new MinecraftServer();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        registerHostCommands(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLevel level = server.overworld();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        ServerPlayer player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player.setPermissionLevel(Commands.LEVEL_OWNERS);
        server.getPlayerList().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        current = new Game(server, level, player); // the client joins
        return current;
    }

    /**
     * GLFW starts as the game's window creation starts it, once a process. With no display to open
     * a window on, it starts on its own null platform instead: no window shows and no joystick is
     * found, and the GLFW calls the mods make run as they do in the game.
     */
    private static void startGlfw() {
        if (glfwStarted) {
            return;
        }
        glfwStarted = true;
        List<String> errors = new ArrayList<>();
        GLFWErrorCallback.create((code, description) -> errors.add(GLFWErrorCallback.getDescription(description))).set();
        if (!GLFW.glfwInit()) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) {
                throw new IllegalStateException("GLFW did not start: " + errors);
            }
            System.err.println("No display (" + String.join("; ", errors) + "): GLFW runs on its null platform");
        }
        GLFWErrorCallback.createPrint(System.err).set();
    }

    /** Stops the game the last boot started, if it still runs (its world is saved). */
    public static synchronized void stop() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        Game game = boot();
        out.print(game.registered());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                out.println("> " + line);
                out.print(game.run(line));
            }
        }
        game.stop();
        out.flush();
        System.exit(0);
    }

    // ---- the host commands jobs are driven by: setblock, data get|merge block, tick, use

    private static void registerHostCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(xyz(null, Commands.argument("id", StringArgumentType.greedyString()).executes(Start::setblock))));
        dispatcher.register(Commands.literal("data").requires(s -> s.hasPermission(2))
                .then(Commands.literal("get").then(Commands.literal("block").then(xyz(Start::dataGet, null))))
                .then(Commands.literal("merge").then(Commands.literal("block")
                        .then(xyz(null, Commands.argument("nbt", StringArgumentType.greedyString()).executes(Start::dataMerge))))));
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(2))
                .then(Commands.argument("n", StringArgumentType.word()).executes(Start::tick)));
        dispatcher.register(Commands.literal("use").then(xyz(Start::use, null)));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> xyz(Command<CommandSourceStack> run,
            ArgumentBuilder<CommandSourceStack, ?> next) {
        RequiredArgumentBuilder<CommandSourceStack, String> z = Commands.argument("z", StringArgumentType.word());
        if (run != null) {
            z.executes(run);
        }
        if (next != null) {
            z.then(next);
        }
        return Commands.argument("x", StringArgumentType.word())
                .then(Commands.argument("y", StringArgumentType.word()).then(z));
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> context) {
        return new BlockPos(Integer.parseInt(StringArgumentType.getString(context, "x")),
                Integer.parseInt(StringArgumentType.getString(context, "y")),
                Integer.parseInt(StringArgumentType.getString(context, "z")));
    }

    /** Puts the block's default state at the position through the level (block entity and placement hooks follow). */
    private static int setblock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BlockPos pos = pos(context);
        ResourceLocation id = ResourceLocation.parse(StringArgumentType.getString(context, "id").trim());
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown block: " + id));
            return 0;
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (!source.getLevel().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
        return 1;
    }

    private static BlockEntity blockEntity(CommandContext<CommandSourceStack> context, BlockPos pos) {
        BlockEntity blockEntity = context.getSource().getLevel().getBlockEntity(pos);
        if (blockEntity == null) {
            context.getSource().sendFailure(Component.literal("The target block is not a block entity"));
        }
        return blockEntity;
    }

    private static int dataGet(CommandContext<CommandSourceStack> context) {
        BlockPos pos = pos(context);
        BlockEntity blockEntity = blockEntity(context, pos);
        if (blockEntity == null) {
            return 0;
        }
        CompoundTag tag = blockEntity.saveWithoutMetadata(context.getSource().getLevel().registryAccess());
        context.getSource().sendSuccess(() -> Component.literal(pos.toShortString() + " has the following block data: " + tag), false);
        return 1;
    }

    private static int dataMerge(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = pos(context);
        BlockEntity blockEntity = blockEntity(context, pos);
        if (blockEntity == null) {
            return 0;
        }
        ServerLevel level = context.getSource().getLevel();
        CompoundTag merged = blockEntity.saveWithoutMetadata(level.registryAccess()).copy()
                .merge(TagParser.parseTag(StringArgumentType.getString(context, "nbt").trim()));
        blockEntity.loadWithComponents(merged, level.registryAccess());
        blockEntity.setChanged();
        BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        context.getSource().sendSuccess(() -> Component.literal("Modified block data of " + pos.toShortString()), true);
        return 1;
    }

    /** Runs n game ticks (server and client, see Game#tick) at the game's pace of 20 a second. */
    private static int tick(CommandContext<CommandSourceStack> context) {
        int n = Integer.parseInt(StringArgumentType.getString(context, "n"));
        MinecraftServer server = context.getSource().getServer();
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            current.tick();
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        context.getSource().sendSuccess(() -> Component.literal("Ticked " + n + " times (server tick " + server.getTickCount() + ")"), true);
        return n;
    }

    /** One server tick: ServerTickEvent.Pre, the server (its tasks, levels, entities, block entity tickers, then its players), ServerTickEvent.Post. */
    public static void tick(MinecraftServer server) {
        EventHooks.fireServerTickPre(() -> true, server);
        server.tickServer();
        EventHooks.fireServerTickPost(() -> true, server);
    }

    /** The player uses the block with an empty main hand, on its top face. */
    private static int use(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = pos(context);
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = context.getSource().getLevel();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InteractionResult result = state.useWithoutItem(level, player, hit);
        context.getSource().sendSuccess(() -> Component.literal("Used " + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                + " at " + pos.toShortString() + ": " + result), false);
        return result.consumesAction() ? 1 : 0;
    }
}
