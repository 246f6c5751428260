// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

/** The bodies of a client level, as the server announced them. */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final ClientLevel level;

    public ClientSubLevelContainer(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    /** A body the server announced, on its plot; not finalized until its first snapshot. */
    public ClientSubLevel addSubLevel(UUID id, int plotX, int plotZ, Pose3dc pose) {
        ClientSubLevel subLevel = new ClientSubLevel(level, id, new LevelPlot(plotX, plotZ), pose);
        add(subLevel);
        return subLevel;
    }

    public boolean removeSubLevel(UUID id) {
        SubLevel subLevel = getSubLevel(id);
        return subLevel != null && removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
    }
}
