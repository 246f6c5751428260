// Stand-in for Minecraft: net.minecraft.commands.Commands, a plain placeholder written from this program's callers.
package net.minecraft.commands;

public class Commands {
}
