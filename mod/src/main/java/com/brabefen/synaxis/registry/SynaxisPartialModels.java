/*
 * Declares extra block models that renderers draw as separate parts, each built from a path under
 * block/. Creating the fields is what makes the models, so the empty init exists so that calling
 * it loads the class and creates every field before the models are needed.
 */
package com.brabefen.synaxis.registry;

import com.brabefen.synaxis.Synaxis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class SynaxisPartialModels {

    public static final PartialModel WING_CONTROLLER_TOP = block("wing_controller_top");
    public static final PartialModel WING_CONTROLLER_TOP_WIDER = block("wing_controller_top_wider");
    public static final PartialModel MOTOR_TOP = block("servo_top");
    public static final PartialModel CHAIR_HANDLE = block("chair_handle");
    public static final PartialModel CAMERA_LENS = block("camera_lens");
    public static final PartialModel CAMERA_YAW = block("camera_yaw");
    public static final PartialModel SOCKET = block("socket");
    public static final PartialModel RUDDER = block("rudder");
    public static final PartialModel JET_RUDDER_FLAME = block("jet_rudder_flame");
    public static final PartialModel CONSTRAINT_ANCHOR_AXES = block("anchor_axes");
    public static final PartialModel PROPELLER_BLADE = block("simple_propeller");
    public static final PartialModel PROPELLER_BLADE_CENTER = block("simple_propeller_center");
    public static final PartialModel HYDRAULIC_LINEAR_ACTUATOR_TOP = block("hydraulic_linear_actuator_top");
    public static final PartialModel HYDRAULIC_LINEAR_ACTUATOR_PILLAR = block("hydraulic_linear_actuator_pillar");


    private SynaxisPartialModels() {
    }

    /**
     * Prepends block/ to the path before building the id, so MOTOR_TOP points at block/servo_top.
     * Field names and paths do not always match, as MOTOR_TOP and PROPELLER_BLADE show.
     */
    private static PartialModel block(String path) {
        return PartialModel.of(Synaxis.id("block/" + path));
    }

    public static void init() {

    }
}
