// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandleHelpers, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.type;

public class TypeHandleHelpers {
}
