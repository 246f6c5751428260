// Stand-in for Minecraft: net.minecraft.client.Minecraft, a plain replacement written from this program's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The game client. One instance exists; it holds the player, level, options, open screen, camera
 * and input handlers that the code reads, all set in memory. No window is opened and nothing is
 * drawn or heard.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    private final Window window = new Window(854, 480, 2);
    private final DeltaTracker.Fixed timer = new DeltaTracker.Fixed(0.0F);
    private final SoundManager soundManager = new SoundManager();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final LanguageManager languageManager = new LanguageManager(LanguageManager.DEFAULT_LANGUAGE_CODE);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font);
    private Entity cameraEntity;
    private boolean windowActive = true;
    private volatile boolean running = true;

    protected Minecraft() {
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** The partial tick of the current frame. */
    public DeltaTracker getTimer() {
        return timer;
    }

    /** Sets the partial tick the timer reports. */
    public void setPartialTick(float partialTick) {
        timer.set(partialTick, timer.getGameTimeDeltaTicks());
    }

    /** The player's connection, or null without a player. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /**
     * Closes the open screen (running its removed()) and opens the given one, sized to the window.
     * A screen frees the mouse; closing the last one grabs it again while a level is open.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            mouseHandler.releaseMouse();
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else if (level != null) {
            mouseHandler.grabMouse();
        }
    }

    /** The entity the view follows: the one set through setCameraEntity, else the player. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** True while a screen that pauses the game is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /**
     * Reloads client resources: the language files of every namespace are read, and the entity and block entity
     * renderers are made anew from their providers.
     */
    public void reloadResourcePacks() {
        net.minecraft.network.chat.Translations.loadAll();
        entityRenderDispatcher.onResourceManagerReload();
        blockEntityRenderDispatcher.onResourceManagerReload();
    }

    /**
     * One client tick: ClientTickEvent.Pre, the open screen, the level (its clock, entities and block
     * entity tickers) unless paused, the sounds, then ClientTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        if (level != null && !isPaused()) {
            level.tick();
        }
        soundManager.tick(isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
