// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.session;

import org.jetbrains.annotations.Nullable;

/** The blueprint tool's client state: the status line key the screen shows. */
public final class BlueprintToolClientSession {
    private static String statusKey;

    private BlueprintToolClientSession() {
    }

    public static synchronized void setStatusKey(@Nullable String key) {
        statusKey = key;
    }

    @Nullable
    public static synchronized String statusKey() {
        return statusKey;
    }
}
