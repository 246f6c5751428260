/*
 * Identifies a chosen device by id and a port by key. The codec stores both as required strings.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BusPortSelection(String deviceId, String portKey) {

    public static final Codec<BusPortSelection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("device_id").forGetter(BusPortSelection::deviceId),
        Codec.STRING.fieldOf("port_key").forGetter(BusPortSelection::portKey)
    ).apply(instance, BusPortSelection::new));

    public BusPortSelection {
        // A null device id becomes empty, and any other id is trimmed. The port key passes through
        // BusUiPort.normalize, so decoded and constructed selections are normalized the same way.
        deviceId = deviceId == null ? "" : deviceId.trim();
        portKey = BusUiPort.normalize(portKey);
    }
}
