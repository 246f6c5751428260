// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.StringArgumentType, a plain placeholder written from this program's callers.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
