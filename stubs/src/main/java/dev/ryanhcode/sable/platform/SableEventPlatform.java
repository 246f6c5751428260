// Stand-in for Sable's dev.ryanhcode.sable.platform.SableEventPlatform: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.ObjDoubleConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sable's own hooks: a container became ready for a level, and before / after each physics
 * substep. A container-ready listener added late is told about the containers that exist already.
 * The physics of every server level ticks on NeoForge's ServerTickEvent.Post; a server level's
 * bodies are stored when it saves (LevelEvent.Save).
 */
public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<BiConsumer<Level, SubLevelContainer>> containerReady = new CopyOnWriteArrayList<>();
    private final List<ObjDoubleConsumer<SubLevelPhysicsSystem>> physicsTick = new CopyOnWriteArrayList<>();
    private final List<ObjDoubleConsumer<SubLevelPhysicsSystem>> postPhysicsTick = new CopyOnWriteArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SableEventPlatform::onServerTick);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Save.class, SableEventPlatform::onLevelSave);
    }

    /** A server level that saves stores its bodies with it. */
    private static void onLevelSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level && SubLevelContainer.getExisting(level) instanceof ServerSubLevelContainer container) {
            container.saveSubLevels();
        }
    }

    private SableEventPlatform() {
    }

    /** After each server tick, each server level's physics ticks once. */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                container.tick();
            }
        }
    }

    public void onSubLevelContainerReady(BiConsumer<Level, SubLevelContainer> listener) {
        containerReady.add(listener);
        SubLevelContainer.forEachContainer(listener);
    }

    public void onPhysicsTick(ObjDoubleConsumer<SubLevelPhysicsSystem> listener) {
        physicsTick.add(listener);
    }

    public void onPostPhysicsTick(ObjDoubleConsumer<SubLevelPhysicsSystem> listener) {
        postPhysicsTick.add(listener);
    }

    public void fireContainerReady(Level level, SubLevelContainer container) {
        for (BiConsumer<Level, SubLevelContainer> listener : containerReady) {
            listener.accept(level, container);
        }
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (ObjDoubleConsumer<SubLevelPhysicsSystem> listener : physicsTick) {
            listener.accept(system, timeStep);
        }
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (ObjDoubleConsumer<SubLevelPhysicsSystem> listener : postPhysicsTick) {
            listener.accept(system, timeStep);
        }
    }
}
