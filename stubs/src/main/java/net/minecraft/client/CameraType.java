// Stand-in for Minecraft: net.minecraft.client.CameraType, a plain placeholder written from this program's callers.
package net.minecraft.client;

public class CameraType {
}
