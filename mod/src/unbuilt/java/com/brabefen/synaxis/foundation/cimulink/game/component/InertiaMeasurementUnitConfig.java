/*
 * Configures an IMU with an optional owner endpoint and a flag for reporting velocities in the
 * body frame. The codec stores the owner as a UUID string and uses a sentinel UUID to mean no
 * owner. On encode, a null owner becomes the sentinel; on decode, fromCodec turns the sentinel
 * back into null.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.UUID;

public record InertiaMeasurementUnitConfig(
        EndpointId ownerEndpointId,
        boolean transformToLocal
) implements ComponentConfig {
    /**
     * The sentinel stands for no owner, in both directions through the codec.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Parse failures surface as a DataResult error instead of an exception.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            InertiaMeasurementUnitConfig::parseUuid,
            UUID::toString
    );

    public static final InertiaMeasurementUnitConfig DEFAULT = new InertiaMeasurementUnitConfig(null, false);

    /**
     * A missing owner field decodes as the sentinel, and therefore as a null owner. A missing
     * transform_to_local decodes as false.
     */
    public static final Codec<InertiaMeasurementUnitConfig> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    UUID_CODEC.optionalFieldOf("owner", NIL_UUID).forGetter(
                            config -> config.ownerEndpointId() == null ? NIL_UUID : config.ownerEndpointId().value()
                    ),
                    Codec.BOOL.optionalFieldOf("transform_to_local", false).forGetter(InertiaMeasurementUnitConfig::transformToLocal)
            ).apply(instance, InertiaMeasurementUnitConfig::fromCodec)
    );

    private static InertiaMeasurementUnitConfig fromCodec(UUID owner, boolean transformToLocal) {
        // Both null and the sentinel map to a null owner, which makes the component skip the
        // record and physics lookups.
        EndpointId ownerEndpointId = owner == null || NIL_UUID.equals(owner) ? null : EndpointId.of(owner);
        return new InertiaMeasurementUnitConfig(ownerEndpointId, transformToLocal);
    }

    private static DataResult<UUID> parseUuid(String value) {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Invalid endpoint UUID: " + value);
        }
    }
}
