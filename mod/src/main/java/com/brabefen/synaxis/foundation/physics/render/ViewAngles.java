package com.brabefen.synaxis.foundation.physics.render;

/** Minecraft-style view angles. Yaw is degrees in the horizontal plane; pitch is degrees up/down. */
public record ViewAngles(double yaw, double pitch) { }
