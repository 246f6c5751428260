/*
 * Builds the common config spec that C6C registers as the COMMON config.
 */
package org.pribevo.pr;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Stored under the key "target" with an empty default.
     */
    public static final ModConfigSpec.ConfigValue<String> URL = BUILDER
            .define("target", "");
    public static final ModConfigSpec.ConfigValue<Integer> OVERWORLD_MOB_CAP = BUILDER
            .defineInRange("overworld_mob_cap", 10, 0, 100);
    public static final ModConfigSpec.ConfigValue<Integer> END_MOB_CAP = BUILDER
            .defineInRange("end_mob_cap", 90, 10, 100);

    public static final ModConfigSpec.ConfigValue<Integer> END_VOID_START = BUILDER
            .defineInRange("end_void_start", 512, 512, 960);

    public static final ModConfigSpec.ConfigValue<Boolean> DISALLOW_MAID_CHANGE_MODEL = BUILDER
            .define("disallow_maid_change_model", true);

    public static final ModConfigSpec.ConfigValue<Boolean> ALLOW_DOUBLE_JUMP = BUILDER
            .define("allow_double_jump", true);

    public static final ModConfigSpec.ConfigValue<Boolean> ELYTRA_DEF_EQUIP_ON_CHEST = BUILDER
            .define("elytra_def_equip_on_chest", false);

    public static final ModConfigSpec.ConfigValue<Double> HARD_MODE_BROOM_SPEED_KEEP = BUILDER
            .defineInRange("hard_mode_broom_speed_keep", 0.75, 0, 1);

    /**
     * The file key is hard_mode_broom_extra_height_nerf_start_height, which differs from this
     * field's name; the allowed range is 64 to 320, with a default of 68.
     */
    public static final ModConfigSpec.ConfigValue<Integer> END_MOB_BROOM_EXTRA_HEIGHT_NERF_START_HEIGHT = BUILDER
            .defineInRange("hard_mode_broom_extra_height_nerf_start_height", 68, 64, 320);
    
    /**
     * This must stay last, because static fields run in text order, and building earlier would
     * leave out the values defined after it.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
