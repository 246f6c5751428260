// Stand-in for Mojang DataFixerUpper: com.mojang.datafixers.util.Pair, a plain placeholder written from this program's callers.
package com.mojang.datafixers.util;

public class Pair {
}
