// Stand-in for the mod dev.eriksonn.aeronautics: dev.eriksonn.aeronautics.util.AeroSoundDistUtil, a plain placeholder written from this program's callers.
package dev.eriksonn.aeronautics.util;

public class AeroSoundDistUtil {
}
