// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.SubLevelContainer: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The bodies of one level, by id and by plot. There is one container per level, made on first
 * use (a server container for a ServerLevel, a client one for a ClientLevel); making it tells the
 * container-ready listeners, then a server container loads the bodies stored in its level's folder.
 */
public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Map<UUID, SubLevel> byId = new LinkedHashMap<>();
    private final Map<Long, SubLevel> byPlot = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();
    private int nextPlot;

    /** The container of the level, or null for a level that is neither a server nor a client level. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        if (level == null) {
            return null;
        }
        SubLevelContainer container;
        boolean created = false;
        synchronized (CONTAINERS) {
            container = CONTAINERS.get(level);
            if (container == null) {
                container = create(level);
                if (container != null) {
                    CONTAINERS.put(level, container);
                    created = true;
                }
            }
        }
        if (created) {
            SableEventPlatform.INSTANCE.fireContainerReady(level, container);
            if (container instanceof ServerSubLevelContainer server) {
                server.loadSubLevels();
            }
        }
        return (T) container;
    }

    /** The container of the level if it was made already. */
    @Nullable
    public static SubLevelContainer getExisting(Level level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.get(level);
        }
    }

    /** Drops the level's container (the level closed). */
    public static void release(Level level) {
        synchronized (CONTAINERS) {
            CONTAINERS.remove(level);
        }
    }

    public static void forEachContainer(BiConsumer<Level, SubLevelContainer> action) {
        List<Map.Entry<Level, SubLevelContainer>> entries;
        synchronized (CONTAINERS) {
            entries = new ArrayList<>(CONTAINERS.entrySet());
        }
        for (Map.Entry<Level, SubLevelContainer> entry : entries) {
            action.accept(entry.getKey(), entry.getValue());
        }
    }

    private static SubLevelContainer create(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return new ServerSubLevelContainer(serverLevel);
        }
        if (level instanceof ClientLevel clientLevel) {
            return new ClientSubLevelContainer(clientLevel);
        }
        return null;
    }

    public synchronized List<SubLevel> getAllSubLevels() {
        return List.copyOf(byId.values());
    }

    @Nullable
    public synchronized SubLevel getSubLevel(UUID id) {
        return id == null ? null : byId.get(id);
    }

    /** The body on plot (x, z) of the plot grid. */
    @Nullable
    public synchronized SubLevel getSubLevel(int plotX, int plotZ) {
        return byPlot.get(plotKey(plotX, plotZ));
    }

    /** The body whose plot holds the block position, or null. */
    @Nullable
    public synchronized SubLevel getContaining(BlockPos pos) {
        int[] plot = LevelPlot.plotOfChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        return plot == null ? null : byPlot.get(plotKey(plot[0], plot[1]));
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(SubLevelObserver observer) {
        observers.remove(observer);
    }

    /** A free plot of the grid. */
    protected synchronized LevelPlot allocatePlot() {
        while (byPlot.containsKey(plotKey(nextPlot, 0))) {
            nextPlot++;
        }
        return new LevelPlot(nextPlot++, 0);
    }

    /** Puts a body in; its id and plot must be free. Observers are told. */
    protected void add(SubLevel subLevel) {
        synchronized (this) {
            if (byId.containsKey(subLevel.getUniqueId())) {
                throw new IllegalStateException("Sub-level " + subLevel.getUniqueId() + " is already in the container");
            }
            long key = plotKey(subLevel.getPlot().getX(), subLevel.getPlot().getZ());
            if (byPlot.containsKey(key)) {
                throw new IllegalStateException("Plot " + subLevel.getPlot().getX() + ", " + subLevel.getPlot().getZ() + " is taken");
            }
            byId.put(subLevel.getUniqueId(), subLevel);
            byPlot.put(key, subLevel);
        }
        subLevel.attachTo(this);
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    /**
     * Takes a body out. REMOVED marks it removed for good; observers are told either way.
     * Returns false when it was not in the container.
     */
    public boolean removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        synchronized (this) {
            if (byId.get(subLevel.getUniqueId()) != subLevel) {
                return false;
            }
            byId.remove(subLevel.getUniqueId());
            byPlot.remove(plotKey(subLevel.getPlot().getX(), subLevel.getPlot().getZ()));
        }
        if (reason == SubLevelRemovalReason.REMOVED) {
            subLevel.markRemoved();
        }
        onRemoved(subLevel, reason);
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
        return true;
    }

    /** Side work of a removal, before observers are told. */
    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }

    public synchronized int size() {
        return byId.size();
    }

    protected static long plotKey(int plotX, int plotZ) {
        return ((long) plotX << 32) | (plotZ & 0xFFFFFFFFL);
    }
}
