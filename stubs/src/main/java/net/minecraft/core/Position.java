// Stand-in for Minecraft's net.minecraft.core.Position: a plain replacement written from this program's callers.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
