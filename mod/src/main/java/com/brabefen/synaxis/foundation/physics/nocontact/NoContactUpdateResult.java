/*
 * Outcome of a no-contact update, pairing a message key with a success flag. NOT_FOUND and
 * ALREADY_EXISTS still count as success, so callers treating repeats as harmless can test success
 * alone.
 */
package com.brabefen.synaxis.foundation.physics.nocontact;

public enum NoContactUpdateResult {
    CREATED("created", true),
    QUEUED("queued", true),
    ALREADY_EXISTS("already_exists", true),
    REMOVED("removed", true),
    NOT_FOUND("not_found", true),
    INVALID_SELECTION("invalid_selection", false),
    INVALID_DIMENSION("wrong_dimension", false),
    GROUND_UNSUPPORTED("ground_unsupported", false),
    SAME_BODY("same_body", false),
    /**
     * Shares its message key with INVALID_SELECTION, so anything that shows text from messageKey
     * alone cannot tell the two apart.
     */
    BACKEND_UNAVAILABLE("invalid_selection", false);

    private final String messageKey;
    private final boolean success;

    NoContactUpdateResult(String messageKey, boolean success) {
        this.messageKey = messageKey;
        this.success = success;
    }

    public String messageKey() {
        return messageKey;
    }

    public boolean success() {
        return success;
    }
}
