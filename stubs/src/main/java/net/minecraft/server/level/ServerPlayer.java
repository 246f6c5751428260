// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on a server. Messages sent to it are kept (see Player#getClientMessages). */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.OVERWORLD;
    private net.minecraft.core.BlockPos respawnPosition;
    private float respawnAngle;

    /** The set respawn point (bed, anchor), or null. */
    public net.minecraft.core.BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getRespawnDimension() {
        return respawnDimension;
    }

    public void setRespawnPosition(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? net.minecraft.world.level.Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
    }

    /**
     * Where this player respawns: on top of the respawn point when it is set and its level exists,
     * otherwise at the overworld's world spawn. (The stand-in checks no bed or anchor block.)
     */
    public net.minecraft.world.level.portal.DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, net.minecraft.world.level.portal.DimensionTransition.PostDimensionTransition post) {
        ServerLevel level = respawnPosition == null ? null : server.getLevel(respawnDimension);
        if (level != null) {
            return new net.minecraft.world.level.portal.DimensionTransition(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(respawnPosition), net.minecraft.world.phys.Vec3.ZERO, respawnAngle, 0.0F, post);
        }
        ServerLevel overworld = server.overworld();
        return new net.minecraft.world.level.portal.DimensionTransition(overworld, net.minecraft.world.phys.Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()), net.minecraft.world.phys.Vec3.ZERO, 0.0F, 0.0F, post);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        displayClientMessage(message, actionBar);
    }
}
