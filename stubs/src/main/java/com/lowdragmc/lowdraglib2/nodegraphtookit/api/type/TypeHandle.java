// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.type;

import java.util.Objects;

/** A value type of ports: the Java class, a unique id and a display name. Equal by id. */
public final class TypeHandle {
    private final Class<?> type;
    private final String id;
    private final String friendlyName;

    public TypeHandle(Class<?> type, String id, String friendlyName) {
        this.type = type;
        this.id = id;
        this.friendlyName = friendlyName;
    }

    public static TypeHandle of(Class<?> type) {
        return new TypeHandle(type, type.getName(), type.getSimpleName());
    }

    public Class<?> getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The colour ports of this type are drawn in, derived from the id. */
    public int getTypeColor() {
        return 0xFF000000 | (id.hashCode() & 0xFFFFFF);
    }

    /** Whether a value may be held by a port of this type. */
    public boolean accepts(Object value) {
        return value == null || boxed(type).isInstance(value);
    }

    /** Whether values of the other type can be given to this one. */
    public boolean isAssignableFrom(TypeHandle other) {
        return other != null && (equals(other) || boxed(type).isAssignableFrom(boxed(other.type)));
    }

    static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypeHandle handle && handle.id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
