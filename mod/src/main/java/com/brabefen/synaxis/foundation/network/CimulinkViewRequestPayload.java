/*
 * Asks for a Cimulink view described by a scope, optionally focused on a block position and an
 * endpoint, or asks to clear the view for that scope. Factory methods build the common request
 * shapes. The compact constructor requires a scope and strips any focus from a clear request. The
 * codec writes the scope, then the clear flag, and only for non-clear requests two
 * presence-flagged optional focus fields; read mirrors that layout exactly, so write and read must
 * change together.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record CimulinkViewRequestPayload(
        ViewScope scope,
        boolean clear,
        @Nullable BlockPos focusPos,
        @Nullable EndpointId focusEndpointId
) implements CustomPacketPayload {
    public static final Type<CimulinkViewRequestPayload> TYPE =
            new Type<>(Synaxis.id("cimulink_view_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkViewRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkViewRequestPayload::write, CimulinkViewRequestPayload::read);

    public CimulinkViewRequestPayload {
        if (scope == null) {
            throw new IllegalArgumentException("Cimulink view request requires a scope");
        }
        // Clearing drops any focus values passed in, so clear(scope) and a constructor call with
        // clear set to true plus a position both end up with null focus fields and encode the same
        // bytes.
        if (clear) {
            focusPos = null;
            focusEndpointId = null;
        }
    }

    public static CimulinkViewRequestPayload focus(ViewScope scope, BlockPos focusPos) {
        return new CimulinkViewRequestPayload(scope, false, focusPos, null);
    }

    public static CimulinkViewRequestPayload focusEndpoint(ViewScope scope, EndpointId endpointId, BlockPos focusPos) {
        return new CimulinkViewRequestPayload(scope, false, focusPos, endpointId);
    }

    public static CimulinkViewRequestPayload body(BodyId bodyId) {
        return new CimulinkViewRequestPayload(ViewScope.body(bodyId), false, null, null);
    }

    public static CimulinkViewRequestPayload cluster(BodyId rootBodyId) {
        return new CimulinkViewRequestPayload(ViewScope.cluster(rootBodyId), false, null, null);
    }

    public static CimulinkViewRequestPayload clear(ViewScope scope) {
        return new CimulinkViewRequestPayload(scope, true, null, null);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        writeScope(buffer, scope);
        buffer.writeBoolean(clear);
        // A clear request stops right after its flag; the constructor has already nulled both
        // focus fields, so nothing is lost by skipping them.
        if (clear) {
            return;
        }
        // Each optional field is a presence boolean followed by the value only when true; a
        // request with a position but no endpoint writes true, the position, then false.
        buffer.writeBoolean(focusPos != null);
        if (focusPos != null) {
            buffer.writeBlockPos(focusPos);
        }
        buffer.writeBoolean(focusEndpointId != null);
        if (focusEndpointId != null) {
            buffer.writeUUID(focusEndpointId.value());
        }
    }

    private static CimulinkViewRequestPayload read(RegistryFriendlyByteBuf buffer) {
        ViewScope scope = readScope(buffer);
        boolean clear = buffer.readBoolean();
        // Matches the early return in write: after a true clear flag no focus bytes follow.
        if (clear) {
            return new CimulinkViewRequestPayload(scope, true, null, null);
        }
        BlockPos focusPos = buffer.readBoolean() ? buffer.readBlockPos() : null;
        EndpointId endpointId = buffer.readBoolean() ? EndpointId.of(buffer.readUUID()) : null;
        return new CimulinkViewRequestPayload(scope, false, focusPos, endpointId);
    }

    /**
     * The scope is encoded as its kind enum, then a presence flag, then, when a body id exists,
     * its dimension location as a string followed by its UUID.
     */
    private static void writeScope(RegistryFriendlyByteBuf buffer, ViewScope scope) {
        buffer.writeEnum(scope.kind());
        Optional<BodyId> bodyId = scope.bodyId();
        buffer.writeBoolean(bodyId.isPresent());
        bodyId.ifPresent(id -> {
            buffer.writeUtf(id.dimension().location().toString());
            buffer.writeUUID(id.id());
        });
    }

    private static ViewScope readScope(RegistryFriendlyByteBuf buffer) {
        ViewScope.Kind kind = buffer.readEnum(ViewScope.Kind.class);
        Optional<BodyId> bodyId = Optional.empty();
        if (buffer.readBoolean()) {
            // The dimension key is rebuilt from the location string; ResourceLocation.parse throws
            // on a malformed string, which makes the whole decode fail.
            ResourceLocation dimension = ResourceLocation.parse(buffer.readUtf());
            ResourceKey<Level> dimensionKey =
                    ResourceKey.create(Registries.DIMENSION, dimension);
            bodyId = Optional.of(new BodyId(dimensionKey, buffer.readUUID()));
        }
        return ViewScope.of(kind, bodyId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * These accessors restate the record components with their nullable annotation; both focus
     * fields are null for clear requests and whenever the sender left them out.
     */
    public @Nullable BlockPos focusPos() {
        return focusPos;
    }

    public @Nullable EndpointId focusEndpointId() {
        return focusEndpointId;
    }
}
