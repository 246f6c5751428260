// Stand-in for the mod net.caffeinemc.mods: net.caffeinemc.mods.sodium.client.util.DirectionUtil, a plain placeholder written from this program's callers.
package net.caffeinemc.mods.sodium.client.util;

public class DirectionUtil {
}
