// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: a plain replacement written from this program's callers.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A base class that keeps attached data in memory (entities, block entities and levels extend it).
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> attachments() {
        if (attachments == null) {
            attachments = new IdentityHashMap<>(4);
        }
        return attachments;
    }

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments().get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments().put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data, "data");
        return (T) attachments().put(type, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }
}
