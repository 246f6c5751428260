// Stand-in for Mojang brigadier: com.mojang.brigadier.CommandDispatcher, a plain placeholder written from this program's callers.
package com.mojang.brigadier;

public class CommandDispatcher {
}
