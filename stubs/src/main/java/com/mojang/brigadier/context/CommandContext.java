// Stand-in for Mojang brigadier: com.mojang.brigadier.context.CommandContext, a plain placeholder written from this program's callers.
package com.mojang.brigadier.context;

public class CommandContext {
}
