// Stand-in for Create: com.simibubi.create.infrastructure.config.AllConfigs, a plain placeholder written from this program's callers.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
}
