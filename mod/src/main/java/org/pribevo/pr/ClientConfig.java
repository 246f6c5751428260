/*
 * Defines the client-side config, which has a single boolean, auto_dh, that defaults to true.
 */
package org.pribevo.pr;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<Boolean> AUTO_DH = BUILDER
            .define("auto_dh", true);


    public static final ModConfigSpec SPEC = BUILDER.build();
}
