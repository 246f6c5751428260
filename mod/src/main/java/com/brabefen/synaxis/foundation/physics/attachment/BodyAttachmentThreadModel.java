package com.brabefen.synaxis.foundation.physics.attachment;

/** Thread contract for reading, mutating, and installing attachment values. */
public enum BodyAttachmentThreadModel {
    /** Owned and mutated only by the game-thread management owner. */
    GAME_THREAD_ONLY,

    /** May be installed only when every concurrently reachable instance is immutable or substrate-owned. */
    PHYSICS_SAFE,

    /** Every published value is immutable and may be shared safely. */
    IMMUTABLE
}
