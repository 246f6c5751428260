// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.type;

/** The built-in value types. */
public final class TypeHandles {
    public static final TypeHandle DOUBLE = new TypeHandle(Double.class, "double", "Double");
    public static final TypeHandle FLOAT = new TypeHandle(Float.class, "float", "Float");
    public static final TypeHandle INT = new TypeHandle(Integer.class, "int", "Int");
    public static final TypeHandle LONG = new TypeHandle(Long.class, "long", "Long");
    public static final TypeHandle BOOL = new TypeHandle(Boolean.class, "bool", "Bool");
    public static final TypeHandle STRING = new TypeHandle(String.class, "string", "String");

    private TypeHandles() {
    }
}
