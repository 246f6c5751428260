// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException, a plain placeholder written from this program's callers.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
