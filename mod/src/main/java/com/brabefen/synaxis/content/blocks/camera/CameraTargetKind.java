/*
 * Lists the kinds of thing a camera target can be, each with a fixed integer code from 0 (NONE) to
 * 4 (PLAYER).
 */
package com.brabefen.synaxis.content.blocks.camera;

public enum CameraTargetKind {
    NONE(0),
    BLOCK(1),
    BODY(2),
    ENTITY(3),
    PLAYER(4);

    private final int code;

    CameraTargetKind(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
