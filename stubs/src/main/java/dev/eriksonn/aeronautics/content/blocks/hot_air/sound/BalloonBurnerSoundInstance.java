// Stand-in for the mod dev.eriksonn.aeronautics: dev.eriksonn.aeronautics.content.blocks.hot_air.sound.BalloonBurnerSoundInstance, a plain placeholder written from this program's callers.
package dev.eriksonn.aeronautics.content.blocks.hot_air.sound;

public class BalloonBurnerSoundInstance {
}
