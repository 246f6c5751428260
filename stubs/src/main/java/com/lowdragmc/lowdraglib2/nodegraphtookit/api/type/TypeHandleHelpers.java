// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandleHelpers: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.type;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Makes custom types and keeps the editor factory registered for a type. */
public final class TypeHandleHelpers {
    /** Makes the editor of a constant of a custom type. */
    @FunctionalInterface
    public interface CustomConfigurableFactory {
        IConfigurable create(Constant value, PortModel port);
    }

    private static final Map<TypeHandle, CustomConfigurableFactory> CONFIGURABLES = new ConcurrentHashMap<>();

    private TypeHandleHelpers() {
    }

    public static TypeHandle customType(Class<?> type, String id, String friendlyName) {
        return new TypeHandle(type, id, friendlyName);
    }

    public static void setCustomConfigurable(TypeHandle type, CustomConfigurableFactory factory) {
        CONFIGURABLES.put(type, factory);
    }

    public static Optional<CustomConfigurableFactory> getCustomConfigurable(TypeHandle type) {
        return Optional.ofNullable(CONFIGURABLES.get(type));
    }
}
