// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.configurator.IConfigurable, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator;

public class IConfigurable {
}
