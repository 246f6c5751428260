/*
 * Unchecked exception that BodyAttachmentRegistry.register throws when the registry is frozen or a
 * type id is already taken.
 */
package com.brabefen.synaxis.foundation.physics.attachment;

public final class BodyAttachmentRegistrationException extends RuntimeException {
    public BodyAttachmentRegistrationException(String message) {
        super(message);
    }

    public BodyAttachmentRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
