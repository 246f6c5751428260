/*
 * Creates every block entity type of the mod as a static field built on the shared Registrate from
 * Synaxis.getRegistrate(). Each builder takes a registry name and a constructor, restricts the
 * type to the blocks passed to validBlocks, optionally adds a client renderer or visual, and ends
 * with register(). The builders run in field order during class initialization. The empty
 * register() method exists so that calling it triggers that initialization.
 */
package com.brabefen.synaxis.registry;

import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;
import com.simibubi.create.content.kinetics.transmission.SplitShaftRenderer;
import com.simibubi.create.content.kinetics.transmission.SplitShaftVisual;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.anchor.AnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRenderer;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlockEntity;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorRenderer;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairRenderer;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapRenderer;
import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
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

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class SynaxisBlockEntities {

    /**
     * Reading SynaxisBlocks.ANCHOR here initializes SynaxisBlocks first if it is not yet loaded,
     * so its block entries are assigned before any block entity refers to them.
     */
    public static final BlockEntityEntry<AnchorBlockEntity> ANCHOR = Synaxis.getRegistrate()
            .blockEntity("anchor", AnchorBlockEntity::new)
            .validBlocks(SynaxisBlocks.ANCHOR)
            .register();

    /**
     * Each field is a BlockEntityEntry handle, and other code reaches the registered type through
     * it rather than holding the type itself.
     */
    public static final BlockEntityEntry<ConstraintAnchorBlockEntity> CONSTRAINT_ANCHOR = Synaxis.getRegistrate()
            .blockEntity("constraint_anchor", ConstraintAnchorBlockEntity::new)
            .validBlocks(SynaxisBlocks.CONSTRAINT_ANCHOR)
            .renderer(() -> ConstraintAnchorRenderer::new)
            .register();

    public static final BlockEntityEntry<CompactFlapBlockEntity> COMPACT_FLAP = Synaxis.getRegistrate()
            .blockEntity("compact_flap", CompactFlapBlockEntity::new)
            .validBlocks(SynaxisBlocks.COMPACT_FLAP)
            .renderer(() -> CompactFlapRenderer::new)
            .register();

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

    public static final BlockEntityEntry<TweakerminalBlockEntity> TWEAKERMINAL = Synaxis.getRegistrate()
            .blockEntity("tweakerminal", TweakerminalBlockEntity::new)
            .validBlocks(SynaxisBlocks.TWEAKERMINAL)
            .register();

    /**
     * The revolute motor has a renderer while the joint motor below has none; both types are valid
     * on a single block each.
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

    public static final BlockEntityEntry<HydraulicLinearActuatorBlockEntity> HYDRAULIC_LINEAR_ACTUATOR =
            Synaxis.getRegistrate()
                    .blockEntity("hydraulic_linear_actuator", HydraulicLinearActuatorBlockEntity::new)
                    .validBlocks(SynaxisBlocks.HYDRAULIC_LINEAR_ACTUATOR)
                    .renderer(() -> HydraulicLinearActuatorRenderer::new)
                    .register();

    public static final BlockEntityEntry<JetBlockEntity> JET = Synaxis.getRegistrate()
            .blockEntity("jet", JetBlockEntity::new)
            .validBlocks(SynaxisBlocks.JET)
            .register();

    /**
     * Names are fully qualified here instead of imported; the behaviour is the same as with
     * imports.
     */
    public static final BlockEntityEntry<com.brabefen.synaxis.content.blocks.jet.JetRudderBlockEntity> JET_RUDDER = Synaxis.getRegistrate()
            .blockEntity("jet_rudder", com.brabefen.synaxis.content.blocks.jet.JetRudderBlockEntity::new)
            .validBlocks(SynaxisBlocks.JET_RUDDER)
            .renderer(() -> com.brabefen.synaxis.content.blocks.jet.JetRudderRenderer::new)
            .register();

    /**
     * PROPELLER has no renderer, while PROPELLER_BLADE below does; each type is valid only on its
     * own block.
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
     * Reuses Create's split-shaft visual and renderer rather than classes of its own.
     */
    public static final BlockEntityEntry<KineticResistorBlockEntity> KINETIC_RESISTOR = Synaxis.getRegistrate()
            .blockEntity("kinetic_resistor", KineticResistorBlockEntity::new)
            .visual(
                    () -> (visualizationContext, blockEntity, partialTick) -> new SplitShaftVisual(
                            visualizationContext,
                            (SplitShaftBlockEntity) blockEntity,
                            partialTick
                    ),
                    false
            )
            .validBlocks(SynaxisBlocks.KINETIC_RESISTOR)
            .renderer(() -> context -> new SplitShaftRenderer((BlockEntityRendererProvider.Context) context))
            .register();

    /**
     * One block entity type serves all nineteen listed endpoint blocks. A new endpoint block must
     * be added to this list, or the type will not be valid on it.
     */
    public static final BlockEntityEntry<CimulinkEndpointBlockEntity> CIMULINK_ENDPOINT = Synaxis.getRegistrate()
            .blockEntity("cimulink_endpoint", CimulinkEndpointBlockEntity::new)
            .validBlocks(
                    SynaxisBlocks.CIMULINK_CONSTANT,
                    SynaxisBlocks.CIMULINK_REAL_CONSTANT,
                    SynaxisBlocks.CIMULINK_BOOL_CONSTANT,
                    SynaxisBlocks.CIMULINK_WEIGHTED_SUM,
                    SynaxisBlocks.CIMULINK_FUNCTION_DISPATCH,
                    SynaxisBlocks.CIMULINK_REAL_COMPARATOR,
                    SynaxisBlocks.CIMULINK_FLEXIBLE_BOOLEAN,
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
     * CIRCUIT and CIRCUIT_DIAGRAM use fully qualified names, like the jet rudder, and register no
     * renderer here.
     */
    public static final BlockEntityEntry<com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity> CIRCUIT = Synaxis.getRegistrate()
            .blockEntity("circuit", com.brabefen.synaxis.content.blocks.circuit.CircuitBlockEntity::new)
            .validBlocks(SynaxisBlocks.CIRCUIT)
            .register();

    public static final BlockEntityEntry<com.brabefen.synaxis.content.blocks.circuitdiagram.CircuitDiagramBlockEntity> CIRCUIT_DIAGRAM = Synaxis.getRegistrate()
            .blockEntity("circuit_diagram", com.brabefen.synaxis.content.blocks.circuitdiagram.CircuitDiagramBlockEntity::new)
            .validBlocks(SynaxisBlocks.CIRCUIT_DIAGRAM)
            .register();

    /**
     * The private constructor keeps this holder of static fields from being instantiated.
     */
    private SynaxisBlockEntities() {
    }

    /**
     * The body is empty: the first call runs the static initializers above once, and later calls
     * do nothing more.
     */
    public static void register() {
    }
}
