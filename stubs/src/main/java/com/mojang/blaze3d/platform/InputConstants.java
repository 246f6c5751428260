// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.platform.InputConstants, a plain placeholder written from this program's callers.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
