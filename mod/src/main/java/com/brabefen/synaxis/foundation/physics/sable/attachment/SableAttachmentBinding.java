/*
 * Pairs a logical attachment type with its serializer for the Sable backend; transient bindings
 * carry a null serializer, which serializerOptional reports as empty.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import java.util.Optional;

record SableAttachmentBinding<T>(
        BodyAttachmentType<T> type,
        PortableBodyAttachmentSerializer<T> serializer
) {
    Optional<PortableBodyAttachmentSerializer<T>> serializerOptional() {
        return Optional.ofNullable(serializer);
    }
}
