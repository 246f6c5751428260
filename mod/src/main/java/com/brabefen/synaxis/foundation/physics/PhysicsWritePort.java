/*
 * Submits or removes keyed controls on physics bodies, and wakes bodies.
 */
package com.brabefen.synaxis.foundation.physics;

public interface PhysicsWritePort {
    void submitControl(BodyId body, Object key, PhysicsControl control);
    
    void removeControl(BodyId body, Object key);
    
    void wakeUp(BodyId body);
}
