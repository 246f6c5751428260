// Stand-in for Minecraft: com.mojang.math.Axis, a plain placeholder written from this program's callers.
package com.mojang.math;

public class Axis {
}
