/*
 * Exposes a source's named output channels, with defaults that pick the first channel, step to a
 * neighbouring channel and test membership.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import java.util.List;

public interface ControllerSignalSource {
    List<String> controllerWireChannels();

    default String controllerWireFirstChannel() {
        List<String> channels = controllerWireChannels();
        return channels.isEmpty() ? "" : channels.getFirst();
    }

    default String controllerWireNextChannel(String current, boolean forward) {
        List<String> channels = controllerWireChannels();
        if (channels.isEmpty())
            return "";
        // An empty list yields "", and a current value not in the list restarts at the first;
        // otherwise floorMod wraps, so in [a, b, c] stepping back from a gives c.
        int index = channels.indexOf(current);
        if (index < 0)
            return channels.getFirst();
        int offset = forward ? 1 : -1;
        return channels.get(Math.floorMod(index + offset, channels.size()));
    }

    default boolean controllerWireHasChannel(String channel) {
        return channel != null && controllerWireChannels().contains(channel);
    }
}
