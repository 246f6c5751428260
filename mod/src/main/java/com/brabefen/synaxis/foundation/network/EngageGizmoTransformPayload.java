/*
 * Sends a target pose for a physics body: its BodyId, a position, an orientation quaternion and a
 * velocity-reset flag. The compact constructor takes copies and fills nulls, while write and read
 * serialize the fields in one fixed order. The static body id helpers are package-private so that
 * EngageGizmoAlignPayload can reuse the same encoding.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record EngageGizmoTransformPayload(
        BodyId bodyId,
        Vector3d position,
        Quaterniond orientation,
        boolean resetVelocity
) implements CustomPacketPayload {
    public static final Type<EngageGizmoTransformPayload> TYPE =
            new Type<>(Synaxis.id("engage_gizmo_transform"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EngageGizmoTransformPayload> STREAM_CODEC =
            StreamCodec.ofMember(EngageGizmoTransformPayload::write, EngageGizmoTransformPayload::read);

    /**
     * Copying means later changes to the caller's mutable JOML objects do not alter the record. A
     * null position becomes the origin and a null orientation becomes the identity rotation.
     */
    public EngageGizmoTransformPayload {
        position = position == null ? new Vector3d() : new Vector3d(position);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        writeBodyId(buffer, bodyId);
        writeVector(buffer, position);
        writeQuaternion(buffer, orientation);
        buffer.writeBoolean(resetVelocity);
    }

    private static EngageGizmoTransformPayload read(RegistryFriendlyByteBuf buffer) {
        return new EngageGizmoTransformPayload(
                readBodyId(buffer),
                readVector(buffer),
                readQuaternion(buffer),
                buffer.readBoolean()
        );
    }

    static void writeBodyId(RegistryFriendlyByteBuf buffer, BodyId bodyId) {
        // The dimension is sent as its resource location string and the id as a UUID, so
        // readBodyId must read them in this order.
        buffer.writeUtf(bodyId.dimension().location().toString());
        buffer.writeUUID(bodyId.id());
    }

    static BodyId readBodyId(RegistryFriendlyByteBuf buffer) {
        // ResourceLocation.parse rebuilds the location from the string, which is then wrapped as a
        // dimension registry key.
        ResourceLocation dimensionId = ResourceLocation.parse(buffer.readUtf());
        ResourceKey<Level> dimension =
                ResourceKey.create(Registries.DIMENSION, dimensionId);
        return new BodyId(dimension, buffer.readUUID());
    }

    private static void writeVector(RegistryFriendlyByteBuf buffer, Vector3d vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }

    private static Vector3d readVector(RegistryFriendlyByteBuf buffer) {
        return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeQuaternion(RegistryFriendlyByteBuf buffer, Quaterniond quaternion) {
        // Components go x, y, z, w, matching the argument order of the Quaterniond(x, y, z, w)
        // constructor used in readQuaternion.
        buffer.writeDouble(quaternion.x);
        buffer.writeDouble(quaternion.y);
        buffer.writeDouble(quaternion.z);
        buffer.writeDouble(quaternion.w);
    }

    private static Quaterniond readQuaternion(RegistryFriendlyByteBuf buffer) {
        return new Quaterniond(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
