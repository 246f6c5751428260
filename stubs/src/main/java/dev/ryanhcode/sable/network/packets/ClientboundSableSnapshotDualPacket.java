// Stand-in for Sable's dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The poses and velocities of a level's bodies, sent from server to client each tick. Each entry
 * names its body by plot (packed like a chunk position).
 */
public class ClientboundSableSnapshotDualPacket {
    private final List<Entry> entries;

    public ClientboundSableSnapshotDualPacket(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    /** A snapshot of every live body of the server container. */
    public static ClientboundSableSnapshotDualPacket of(ServerSubLevelContainer container) {
        List<Entry> entries = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }
            RigidBodyHandle handle = container.physicsSystem().getPhysicsHandle(serverSubLevel);
            entries.add(new Entry(
                    serverSubLevel.getPlot().plotCoordinate(),
                    serverSubLevel.logicalPose().position(),
                    serverSubLevel.logicalPose().orientation(),
                    serverSubLevel.logicalPose().rotationPoint(),
                    handle.getLinearVelocity(new Vector3d()),
                    handle.getAngularVelocity(new Vector3d())));
        }
        return new ClientboundSableSnapshotDualPacket(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    /** Applies the entries to the client bodies of the level; entries for unknown plots are skipped. */
    public void handleClient(Level level, PacketReceiveMode receiveMode) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (Entry entry : entries) {
            SubLevel subLevel = container.getSubLevel(ChunkPos.getX(entry.plotCoordinate()), ChunkPos.getZ(entry.plotCoordinate()));
            if (!(subLevel instanceof ClientSubLevel clientSubLevel)) {
                continue;
            }
            Pose3d pose = new Pose3d(clientSubLevel.logicalPose());
            pose.position().set(entry.position());
            pose.orientation().set(entry.orientation());
            pose.rotationPoint().set(entry.rotationPoint());
            clientSubLevel.applySnapshot(pose, entry.linearVelocity(), entry.angularVelocity());
            if (receiveMode == PacketReceiveMode.SNAP) {
                clientSubLevel.lastPose().set(pose);
            }
        }
    }

    public record Entry(
            long plotCoordinate,
            Vector3dc position,
            Quaterniondc orientation,
            Vector3dc rotationPoint,
            Vector3dc linearVelocity,
            Vector3dc angularVelocity
    ) {
        public Entry {
            position = new Vector3d(position);
            orientation = new Quaterniond(orientation);
            rotationPoint = new Vector3d(rotationPoint);
            linearVelocity = new Vector3d(linearVelocity);
            angularVelocity = new Vector3d(angularVelocity);
        }
    }
}
