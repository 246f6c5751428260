// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: a plain replacement written from this program's callers.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Something that holds attached data, one value per attachment type.
 */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value for this type; a missing value is made from the type's default and kept. */
    <T> T getData(AttachmentType<T> type);

    /** Sets the value and returns the previous one, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    /** Removes the value and returns it, or null. */
    <T> T removeData(AttachmentType<T> type);

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return hasData(type) ? Optional.of(getData(type)) : Optional.empty();
    }
}
