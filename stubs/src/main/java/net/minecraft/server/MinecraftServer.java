// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a plain replacement written from this program's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * A server in this process: its levels by dimension, its players and commands, and a task queue
 * that runs on the server thread. {@link #tickServer()} advances one tick. Its world folder is
 * saves/world in the game folder: each level loads what is there when it is made, and
 * {@link #stopServer()} saves every level there.
 */
public class MinecraftServer {
    /** The name of the world folder under the game folder's saves. */
    public static final String WORLD_NAME = "world";

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess;
    private final Path worldFolder = FMLPaths.GAMEDIR.get().resolve("saves").resolve(WORLD_NAME);
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;
    private boolean stopped;

    /** A server whose registries are the game's (see BuiltInRegistries#asRegistryAccess). */
    public MinecraftServer() {
        this(net.minecraft.core.registries.BuiltInRegistries.asRegistryAccess());
    }

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Makes (or returns) the level for this dimension. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        return level != null ? level : new ServerLevel(this, dimension);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null ? level : createLevel(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess instanceof RegistryAccess.Frozen f ? f : registryAccess.freeze();
    }

    /** The recipes of all this server's levels. */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forServer(this);
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isShutdown() {
        return !running;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public void halt(boolean wait) {
        running = false;
        stopped = true;
    }

    /** Saves every level, then stops. */
    public void stopServer() {
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        halt(false);
    }

    /** A file or folder of this server's world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public void setRunningThread(Thread thread) {
        this.serverThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now when on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** One server tick: queued tasks, every level, then each player (its connection's tick, in the game). */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        playerList.getPlayers().forEach(ServerPlayer::tick);
    }
}
