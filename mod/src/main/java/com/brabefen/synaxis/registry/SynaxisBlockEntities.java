/*
 * Declares every block entity type of the mod through the shared Registrate. Each constant
 * registers an id, a constructor, the blocks that may host it, and optionally a renderer or
 * visual. The registration work runs in the static field initializers, in declaration order, when
 * this class is first initialized. Each `validBlocks` reference reads an entry from
 * `SynaxisBlocks`, which initializes that class first if it has not been.
 */
package com.brabefen.synaxis.registry;

import com.simibubi.create.content.kinetics.transmission.SplitShaftRenderer;
import com.simibubi.create.content.kinetics.transmission.SplitShaftVisual;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.anchor.AnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRenderer;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity;
import com.brabefen.synaxis.content.blocks.circuitdiagram.CircuitDiagramBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorRenderer;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairRenderer;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapRenderer;
import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.content.blocks.jet.JetRudderBlockEntity;
import com.brabefen.synaxis.content.blocks.jet.JetRudderRenderer;
import com.brabefen.synaxis.content.blocks.kinetic.resistor.KineticResistorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.DynamicJointMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.DynamicRevoluteMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.DynamicRevoluteMotorRenderer;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeBlockEntity;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeRenderer;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorRenderer;
import com.brabefen.synaxis.content.blocks.tweakerminal.TweakerminalBlockEntity;

public final class SynaxisBlockEntities {

    /**
     * The anchor registers no block entity renderer. The same holds for every entry below that has
     * no `renderer` call.
     */
    public static final BlockEntityEntry<AnchorBlockEntity> ANCHOR = Synaxis.getRegistrate().blockEntity("anchor", AnchorBlockEntity::new).validBlocks(SynaxisBlocks.ANCHOR).register();

    /**
     * Each renderer is given as a lambda returning a constructor reference. The renderer class is
     * only resolved when the supplier is called, not when this field initializes.
     */
    public static final BlockEntityEntry<ConstraintAnchorBlockEntity> CONSTRAINT_ANCHOR = Synaxis.getRegistrate()
            .blockEntity("constraint_anchor", ConstraintAnchorBlockEntity::new)
            .validBlocks(SynaxisBlocks.CONSTRAINT_ANCHOR)
            .renderer(() -> ConstraintAnchorRenderer::new)
            .register();

    /**
     * Id strings are the registry names of the types. Saved block entities are looked up by these
     * names, so renaming one detaches existing data.
     */
    public static final BlockEntityEntry<CompactFlapBlockEntity> COMPACT_FLAP = Synaxis.getRegistrate()
            .blockEntity("compact_flap", CompactFlapBlockEntity::new)
            .validBlocks(SynaxisBlocks.COMPACT_FLAP).renderer(() -> CompactFlapRenderer::new).register();

    /**
     * The control chair has a dedicated renderer, like the constraint anchor and the camera.
     */
    public static final BlockEntityEntry<ControlChairBlockEntity> CONTROL_CHAIR = Synaxis.getRegistrate()
            .blockEntity("control_chair", ControlChairBlockEntity::new)
            .validBlocks(SynaxisBlocks.CONTROL_CHAIR)
            .renderer(() -> ControlChairRenderer::new)
            .register();

    public static final BlockEntityEntry<CameraBlockEntity> CAMERA = Synaxis.getRegistrate()
            .blockEntity("camera", CameraBlockEntity::new)
            .validBlocks(SynaxisBlocks.CAMERA)
            .renderer(() -> CameraRenderer::new)
            .register();

    /**
     * The tweakerminal is a block entity with no renderer.
     */
    public static final BlockEntityEntry<TweakerminalBlockEntity> TWEAKERMINAL = Synaxis.getRegistrate()
            .blockEntity("tweakerminal", TweakerminalBlockEntity::new)
            .validBlocks(SynaxisBlocks.TWEAKERMINAL)
            .register();

    /**
     * The revolute motor gets its own renderer, while the joint motor below registers none.
     */
    public static final BlockEntityEntry<DynamicRevoluteMotorBlockEntity> DYNAMIC_REVOLUTE_MOTOR = Synaxis.getRegistrate()
            .blockEntity("dynamic_revolute_motor", DynamicRevoluteMotorBlockEntity::new)
            .validBlocks(SynaxisBlocks.DYNAMIC_REVOLUTE_MOTOR)
            .renderer(() -> DynamicRevoluteMotorRenderer::new)
            .register();

    public static final BlockEntityEntry<DynamicJointMotorBlockEntity> DYNAMIC_JOINT_MOTOR = Synaxis.getRegistrate()
            .blockEntity("dynamic_joint_motor", DynamicJointMotorBlockEntity::new)
            .validBlocks(SynaxisBlocks.DYNAMIC_JOINT_MOTOR)
            .register();

    /**
     * The hydraulic linear actuator type is valid only on its own block.
     */
    public static final BlockEntityEntry<HydraulicLinearActuatorBlockEntity> HYDRAULIC_LINEAR_ACTUATOR = Synaxis.getRegistrate()
            .blockEntity("hydraulic_linear_actuator", HydraulicLinearActuatorBlockEntity::new)
            .validBlocks(SynaxisBlocks.HYDRAULIC_LINEAR_ACTUATOR)
            .renderer(() -> HydraulicLinearActuatorRenderer::new)
            .register();

    /**
     * The jet registers no renderer, while the jet rudder below does.
     */
    public static final BlockEntityEntry<JetBlockEntity> JET = Synaxis.getRegistrate()
            .blockEntity("jet", JetBlockEntity::new)
            .validBlocks(SynaxisBlocks.JET)
            .register();

    public static final BlockEntityEntry<JetRudderBlockEntity> JET_RUDDER = Synaxis.getRegistrate()
            .blockEntity("jet_rudder", JetRudderBlockEntity::new)
            .validBlocks(SynaxisBlocks.JET_RUDDER)
            .renderer(() -> JetRudderRenderer::new)
            .register();

    /**
     * The propeller hub has no renderer; the blade below carries the `PropellerBladeRenderer`.
     */
    public static final BlockEntityEntry<PropellerBlockEntity> PROPELLER = Synaxis.getRegistrate()
            .blockEntity("propeller", PropellerBlockEntity::new)
            .validBlocks(SynaxisBlocks.PROPELLER)
            .register();

    public static final BlockEntityEntry<PropellerBladeBlockEntity> PROPELLER_BLADE = Synaxis.getRegistrate()
            .blockEntity("propeller_blade", PropellerBladeBlockEntity::new)
            .validBlocks(SynaxisBlocks.PROPELLER_BLADE)
            .renderer(() -> PropellerBladeRenderer::new)
            .register();

    /**
     * This entry reuses Create's split-shaft visual and renderer instead of defining its own, so
     * it is drawn as a split shaft. The visual is registered with its second argument set to
     * `false`.
     */
    public static final BlockEntityEntry<KineticResistorBlockEntity> KINETIC_RESISTOR = Synaxis.getRegistrate()
            .blockEntity("kinetic_resistor", KineticResistorBlockEntity::new)
            .visual(() -> SplitShaftVisual::new, false)
            .validBlocks(SynaxisBlocks.KINETIC_RESISTOR)
            .renderer(() -> SplitShaftRenderer::new)
            .register();

    /**
     * One block entity type serves all 22 Cimulink blocks listed. A new Cimulink block must be
     * added to this list, or this type will not be valid on it.
     */
    public static final BlockEntityEntry<CimulinkEndpointBlockEntity> CIMULINK_ENDPOINT = Synaxis.getRegistrate()
            .blockEntity("cimulink_endpoint", CimulinkEndpointBlockEntity::new)
            .validBlocks(
                    SynaxisBlocks.CIMULINK_CONSTANT,
                    SynaxisBlocks.CIMULINK_REAL_CONSTANT,
                    SynaxisBlocks.CIMULINK_BOOL_CONSTANT,
                    SynaxisBlocks.CIMULINK_WEIGHTED_SUM,
                    SynaxisBlocks.CIMULINK_FUNCTION_DISPATCH,
                    SynaxisBlocks.CIMULINK_LOW_PASS,
                    SynaxisBlocks.CIMULINK_PID_CONTROLLER,
                    SynaxisBlocks.CIMULINK_REAL_COMPARATOR,
                    SynaxisBlocks.CIMULINK_FLEXIBLE_BOOLEAN,
                    SynaxisBlocks.CIMULINK_LOGIC_GATE,
                    SynaxisBlocks.CIMULINK_FLIP_FLOP,
                    SynaxisBlocks.CIMULINK_SHIFTER,
                    SynaxisBlocks.CIMULINK_MUX2,
                    SynaxisBlocks.CIMULINK_BUS,
                    SynaxisBlocks.CIMULINK_PLANT_PROXY,
                    SynaxisBlocks.CIMULINK_LUACUIT,
                    SynaxisBlocks.CIMULINK_IMU,
                    SynaxisBlocks.CIMULINK_VECTOR_ADAPTER,
                    SynaxisBlocks.CIMULINK_COMPOSE_VEC3,
                    SynaxisBlocks.CIMULINK_SPLIT_VEC3,
                    SynaxisBlocks.CIMULINK_INPUT_PORT,
                    SynaxisBlocks.CIMULINK_OUTPUT_PORT
            )
            .register();

    /**
     * The circuit and circuit diagram each have a single valid block and no renderer.
     */
    public static final BlockEntityEntry<CircuitBlockEntity> CIRCUIT = Synaxis.getRegistrate()
            .blockEntity("circuit", CircuitBlockEntity::new)
            .validBlocks(SynaxisBlocks.CIRCUIT)
            .register();

    public static final BlockEntityEntry<CircuitDiagramBlockEntity> CIRCUIT_DIAGRAM = Synaxis.getRegistrate()
            .blockEntity("circuit_diagram", CircuitDiagramBlockEntity::new)
            .validBlocks(SynaxisBlocks.CIRCUIT_DIAGRAM)
            .register();

    /**
     * The private constructor prevents instances; the class only holds static entries.
     */
    private SynaxisBlockEntities() {
    }

    /**
     * Calling this triggers initialization of the class, which runs every field initializer above.
     * That is the call's only effect, so it must happen before any of these types are needed.
     */
    public static void register() {
    }
}
