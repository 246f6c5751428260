package com.brabefen.synaxis.foundation.physics.attachment;

/** Persistence contract for body attachment values. */
public enum BodyAttachmentLifetime {
    /** Owned by a substrate run and intentionally not saved in level data. */
    TRANSIENT,

    /** Saved by the owning attachment store when portable serialization is supported. */
    PERSISTENT
}
