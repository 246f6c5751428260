// Stand-in for Create's com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.deployer;

import java.util.UUID;

/** The fake player a deployer acts as; unowned deployers use the fallback id. */
public final class DeployerFakePlayer {
    public static final UUID fallbackID = UUID.nameUUIDFromBytes("create:deployer".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    private DeployerFakePlayer() {
    }
}
