/*
 * Stages reported through OwnerRedirectContext.phase() for a redirect.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

public enum RedirectPhase {
    BEFORE_REDIRECT,
    AFTER_REDIRECT,
    AFTER_STABLE
}
