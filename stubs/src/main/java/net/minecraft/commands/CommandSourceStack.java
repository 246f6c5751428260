// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: a plain replacement written from this program's callers.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with which permission level. The feedback a command sends
 * (successes and failures) is collected in {@link #getFeedback()}, shared by every copy made
 * with the with* methods, so a command's result can be read after it runs.
 */
public class CommandSourceStack {
    /** One line of feedback. */
    public record Feedback(Component message, boolean success, boolean broadcastToOps) {
    }

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final boolean silent;
    private final List<Feedback> feedback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position,
            int permissionLevel, String textName, Component displayName) {
        this(server, level, entity, position, permissionLevel, textName, displayName, false, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position,
            int permissionLevel, String textName, Component displayName, boolean silent, List<Feedback> feedback) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.silent = silent;
        this.feedback = feedback;
    }

    /** The server console: permission level 4, in the overworld. */
    public static CommandSourceStack forServer(MinecraftServer server) {
        return new CommandSourceStack(server, server.overworld(), null, Vec3.ZERO, 4, "Server",
                Component.literal("Server"));
    }

    /** A player, with the player's permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player.serverLevel(), player, player.position(),
                player.getPermissionLevel(), player.getGameProfileName(), player.getName());
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, entity, position, level, textName, displayName, silent, feedback);
    }

    public CommandSourceStack withMaximumPermission(int level) {
        return level > permissionLevel ? withPermission(level) : this;
    }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(server, level, newEntity, position, permissionLevel, textName, displayName, silent,
                feedback);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, entity, position, permissionLevel, textName, displayName, silent,
                feedback);
    }

    public CommandSourceStack withPosition(Vec3 newPosition) {
        return new CommandSourceStack(server, level, entity, newPosition, permissionLevel, textName, displayName, silent,
                feedback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, position, permissionLevel, textName, displayName, true,
                feedback);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            throw new CommandSyntaxException("An entity is required to run this command here");
        }
        return entity;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public Vec3 getPosition() {
        return position;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean isSilent() {
        return silent;
    }

    /** Records a success message (made only when output is not suppressed) and shows it to the player source. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // Minecraft also checks whether the underlying source accepts success output and, when
        // broadcastToOps is set, relays the message to other operators; here that flag is only
        // stored in the Feedback record.
        if (silent) {
            return;
        }
        Component text = message.get();
        feedback.add(new Feedback(text, true, broadcastToOps));
        // Only a player entity is told; in Minecraft any other source, such as the server console,
        // gets the message through its own command source.
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(text);
        }
    }

    public void sendFailure(Component message) {
        if (silent) {
            return;
        }
        // Sent as given; Minecraft colours the failure message red before sending it to the
        // source.
        feedback.add(new Feedback(message, false, false));
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        }
    }

    public void sendSystemMessage(Component message) {
        if (silent) {
            return;
        }
        feedback.add(new Feedback(message, true, false));
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        }
    }

    /** Every message sent through this source (and its copies), in order. */
    public List<Feedback> getFeedback() {
        return Collections.unmodifiableList(feedback);
    }

    public void clearFeedback() {
        feedback.clear();
    }
}
