/*
 * Names the two body frames, A and B, that an axis choice can refer to.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

public enum WeldAxisFrame {
    BODY_A,
    BODY_B
}
