/*
 * Camera position with yaw, pitch and roll angles for one rendered frame.
 */
package com.brabefen.synaxis.foundation.camera.client;

import net.minecraft.world.phys.Vec3;

public record CameraRenderPose(Vec3 position, float yaw, float pitch, float roll) {}
