// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.Attribute, a plain placeholder written from this program's callers.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
