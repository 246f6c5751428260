package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.mojang.serialization.Codec;

/**
 * How a plant proxy is attached: not at all, by referring to a neighbour's own plant endpoint
 * provider, or by owning an adapter port that wraps the neighbour.
 */
public enum PlantProxyAttachMode {
    NONE("none"),
    REFER_PROVIDER("refer_provider"),
    OWN_ADAPTER("own_adapter");

    public static final Codec<PlantProxyAttachMode> CODEC = Codec.STRING.xmap(PlantProxyAttachMode::parse, PlantProxyAttachMode::serializedName);

    private final String serializedName;

    PlantProxyAttachMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /**
     * Blank or unknown text, as read from older or damaged data, parses as NONE.
     */
    public static PlantProxyAttachMode parse(String encoded) {
        for (PlantProxyAttachMode mode : values()) {
            if (mode.serializedName.equals(encoded)) {
                return mode;
            }
        }
        return NONE;
    }
}
