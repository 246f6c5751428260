// Stand-in for the mod net.caffeinemc.mods: net.caffeinemc.mods.sodium.client.services.PlatformBlockAccess, a plain placeholder written from this program's callers.
package net.caffeinemc.mods.sodium.client.services;

public class PlatformBlockAccess {
}
