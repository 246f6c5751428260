// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.ui;

public class NumberConfigurator {
}
