// Stand-in for Sable's dev.ryanhcode.sable.sublevel.ClientSubLevel: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A body on the client, fed by snapshots from the server. Its render pose blends the last pose into
 * the current one by the partial tick. It is finalized once its first snapshot arrived.
 */
public class ClientSubLevel extends SubLevel {
    private final ClientLevel level;
    private final Vector3d latestNetworkedVelocity = new Vector3d();
    private final Vector3d latestNetworkedAngularVelocity = new Vector3d();
    private boolean finalized;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        super(uniqueId, plot, pose);
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Pose3dc renderPose(float partialTicks) {
        double t = Math.max(0.0, Math.min(1.0, partialTicks));
        return lastPose().lerp(logicalPose(), t, new Pose3d());
    }

    public boolean isFinalized() {
        return finalized;
    }

    /** Takes a snapshot: the pose becomes current (the old one last), with the velocities sent along. */
    public void applySnapshot(Pose3dc pose, Vector3dc linearVelocity, Vector3dc angularVelocity) {
        if (finalized) {
            updatePose(pose);
        } else {
            logicalPose().set(pose);
            lastPose().set(pose);
        }
        latestNetworkedVelocity.set(linearVelocity);
        latestNetworkedAngularVelocity.set(angularVelocity);
        finalized = true;
    }

    public Vector3dc latestNetworkedVelocity() {
        return latestNetworkedVelocity;
    }

    public Vector3dc latestNetworkedAngularVelocity() {
        return latestNetworkedAngularVelocity;
    }
}
