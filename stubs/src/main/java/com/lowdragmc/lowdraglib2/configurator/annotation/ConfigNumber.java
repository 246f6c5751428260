// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.annotation;

public class ConfigNumber {
}
