/*
 * Categories reported through OwnerRedirectContext.kind(), with UNKNOWN as a fallback.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

public enum RedirectKind {
    ASSEMBLY_REMAP,
    SPLIT,
    MERGE,
    UNKNOWN;
}
