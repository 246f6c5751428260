/*
 * Registers the mod's blocks with Create's Registrate as static BlockEntry constants, each built
 * with the same chain of steps: stone base properties, an explosion resistance of
 * EXPLOSIVE_RESISTANCE, no occlusion, a map color, pickaxe mining tag, a blockstate generator, a
 * SynaxisTooltipBlockItem with a custom item model, and an English name. Cimulink endpoint blocks
 * go through registerCimulink, which takes the id, name and block behavior from a kind object,
 * while the other blocks spell the chain out in full. No registration happens until the class
 * initializes; Java then runs the field initializers top to bottom, so entries register in the
 * order they appear in the file.
 */
package com.brabefen.synaxis.registry;

import com.simibubi.create.foundation.data.BlockStateGen;
import com.simibubi.create.foundation.data.ModelGen;
import com.simibubi.create.foundation.data.SharedProperties;
import com.simibubi.create.foundation.data.TagGen;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.anchor.AnchorBlock;
import com.brabefen.synaxis.content.blocks.camera.CameraBlock;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlock;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkLogicGateBlock;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ControlKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.FunctionDispatchKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.InertiaMeasurementUnitKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.LogicKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.PlantProxyKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.RoutingKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.ScalarKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.TemporalKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin.WeightedSumKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.content.blocks.circuit.CircuitBlock;
import com.brabefen.synaxis.content.blocks.circuitdiagram.CircuitDiagramBlock;
import com.brabefen.synaxis.content.blocks.constraintanchor.ConstraintAnchorBlock;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlock;
import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlock;
import com.brabefen.synaxis.content.blocks.jet.JetBlock;
import com.brabefen.synaxis.content.blocks.jet.JetRudderBlock;
import com.brabefen.synaxis.content.blocks.kinetic.resistor.KineticResistorBlock;
import com.brabefen.synaxis.content.blocks.motor.DynamicJointMotorBlock;
import com.brabefen.synaxis.content.blocks.motor.DynamicRevoluteMotorBlock;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBladeBlock;
import com.brabefen.synaxis.content.blocks.propeller.PropellerBlock;
import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlock;
import com.brabefen.synaxis.content.blocks.tweakerminal.TweakerminalBlock;
import com.brabefen.synaxis.content.items.SynaxisTooltipBlockItem;

import net.minecraft.world.level.material.MapColor;

/**
 * Static holder only; every block entry is a public static final field reached through the class
 * name.
 */
public final class SynaxisBlocks {

    /**
     * Private so the holder is never instantiated; all access goes through the static entries.
     */
    private SynaxisBlocks() {
    }

    /**
     * Used by every entry below in place of stone's own explosion resistance. Because it is a
     * compile-time constant, its value is inlined wherever it is read, so its position among the
     * fields has no effect on initialization order.
     */
    public static final int EXPLOSIVE_RESISTANCE = 64;

    /**
     * Builds and registers one Cimulink endpoint block from a kind. kind.id() becomes the registry
     * name and kind.displayName() the English name. The same kind instance is captured by the
     * factory lambda, so every block the builder creates carries it. The remaining steps match the
     * hand-written METAL entries with the directional blockstate, so a kind that needs another
     * block class or blockstate generator has to be written out, as the logic gate is. Kinds
     * passed here need distinct ids, since the id names the entry.
     */
    private static BlockEntry<CimulinkEndpointBlock> registerCimulink(CimulinkEndpointBlockKind kind){
        return Synaxis.getRegistrate()
            .block(kind.id(), x -> new CimulinkEndpointBlock(x, kind))
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang(kind.displayName())
            .register();
    }

    /**
     * Has no body; calling it is one way to force class initialization, and initialization is what
     * runs every field initializer below and so registers the blocks. Until the class initializes,
     * none of these entries exist in the registrate.
     */
    public static void register() {

    }

    /**
     * Shows the steps every hand-written entry follows. initialProperties starts from stone's
     * settings. The two properties calls raise explosion resistance, turn off occlusion so faces
     * next to this non-full-cube block are still drawn, and set the map color. pickaxeOnly tags
     * the block as mineable with a pickaxe. directionalBlockProvider(true) makes states that turn
     * one model toward the block's facing. The item is a SynaxisTooltipBlockItem with a custom
     * model. lang sets the English name, and register() returns the entry.
     */
    public static final BlockEntry<AnchorBlock> ANCHOR = Synaxis.getRegistrate()
            .block("anchor", AnchorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Anchor")
            .register();

    /**
     * Same steps as ANCHOR except for the PODZOL map color.
     */
    public static final BlockEntry<ConstraintAnchorBlock> CONSTRAINT_ANCHOR = Synaxis.getRegistrate()
            .block("constraint_anchor", ConstraintAnchorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.PODZOL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Constraint Anchor")
            .register();

    /**
     * PODZOL map color, and the block's own CompactFlapDataGenerator replaces the directional
     * provider, so the mapping from state to model is defined alongside CompactFlapBlock rather
     * than here.
     */
    public static final BlockEntry<CompactFlapBlock> COMPACT_FLAP = Synaxis.getRegistrate()
            .block("compact_flap", CompactFlapBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.PODZOL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(CompactFlapBlock.CompactFlapDataGenerator::generate)
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Compact Flap")
            .register();

    /**
     * Gray map color, with ControlChairDataGenerator from the block class supplying the blockstate
     * in place of the directional provider.
     */
    public static final BlockEntry<ControlChairBlock> CONTROL_CHAIR = Synaxis.getRegistrate()
            .block("control_chair", ControlChairBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_GRAY))
            .transform(TagGen.pickaxeOnly())
            .blockstate(ControlChairBlock.ControlChairDataGenerator::generate)
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Control Chair")
            .register();

    /**
     * Identical to ANCHOR in every step but the id and English name.
     */
    public static final BlockEntry<CameraBlock> CAMERA = Synaxis.getRegistrate()
            .block("camera", CameraBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Camera")
            .register();

    /**
     * Identical to ANCHOR in every step but the id and English name.
     */
    public static final BlockEntry<TweakerminalBlock> TWEAKERMINAL = Synaxis.getRegistrate()
            .block("tweakerminal", TweakerminalBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Tweakerminal")
            .register();

    /**
     * Orange map color with the plain directional blockstate, unlike the joint motor below, which
     * supplies its own generator.
     */
    public static final BlockEntry<DynamicRevoluteMotorBlock> DYNAMIC_REVOLUTE_MOTOR = Synaxis.getRegistrate()
            .block("dynamic_revolute_motor", DynamicRevoluteMotorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_ORANGE))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Dynamic Revolute Motor")
            .register();

    /**
     * Orange like the revolute motor, but its blockstate comes from DynamicJointMotorDataGenerator
     * on the block class.
     */
    public static final BlockEntry<DynamicJointMotorBlock> DYNAMIC_JOINT_MOTOR = Synaxis.getRegistrate()
            .block("dynamic_joint_motor", DynamicJointMotorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_ORANGE))
            .transform(TagGen.pickaxeOnly())
            .blockstate(DynamicJointMotorBlock.DynamicJointMotorDataGenerator::generate)
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Dynamic Joint Motor")
            .register();

    /**
     * Same METAL color and directional blockstate as ANCHOR; only the block class and names
     * differ.
     */
    public static final BlockEntry<HydraulicLinearActuatorBlock> HYDRAULIC_LINEAR_ACTUATOR = Synaxis.getRegistrate()
            .block("hydraulic_linear_actuator", HydraulicLinearActuatorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Hydraulic Linear Actuator")
            .register();

    /**
     * Red map color; otherwise the standard directional entry.
     */
    public static final BlockEntry<JetBlock> JET = Synaxis.getRegistrate()
            .block("jet", JetBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_RED))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Jet")
            .register();

    /**
     * Gray map color with the directional provider, unlike CONTROL_CHAIR, which shares the color
     * but has its own generator.
     */
    public static final BlockEntry<JetRudderBlock> JET_RUDDER = Synaxis.getRegistrate()
            .block("jet_rudder", JetRudderBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_GRAY))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Jet Rudder")
            .register();

    /**
     * Orange map color with the directional provider; the blade block below has its own blockstate
     * generator.
     */
    public static final BlockEntry<PropellerBlock> PROPELLER = Synaxis.getRegistrate()
            .block("propeller", PropellerBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.COLOR_ORANGE))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Propeller")
            .register();

    /**
     * METAL color, with blockstates from PropellerBladeDataGenerator on the block class instead of
     * the directional provider.
     */
    public static final BlockEntry<PropellerBladeBlock> PROPELLER_BLADE = Synaxis.getRegistrate()
            .block("propeller_blade", PropellerBladeBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(PropellerBladeBlock.PropellerBladeDataGenerator::generate)
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Propeller Blade")
            .register();

    /**
     * Same steps as ANCHOR apart from block class and names.
     */
    public static final BlockEntry<KineticResistorBlock> KINETIC_RESISTOR = Synaxis.getRegistrate()
            .block("kinetic_resistor", KineticResistorBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Kinetic Resistor")
            .register();


    /**
     * Cimulink endpoints start here. Each field passes one kind constant to registerCimulink, so
     * every one shares the CimulinkEndpointBlock class, METAL color and directional blockstate.
     * Only the kind decides what the block does and what it is called.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_CONSTANT = registerCimulink(ScalarKinds.CONSTANT);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_REAL_CONSTANT = registerCimulink(ScalarKinds.REAL_CONSTANT);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_BOOL_CONSTANT = registerCimulink(ScalarKinds.BOOL_CONSTANT);

    /**
     * The weighted sum and function dispatch kinds come from their own kind groups but go through
     * the same helper as the scalar kinds above.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_WEIGHTED_SUM = registerCimulink(WeightedSumKinds.WEIGHTED_SUM);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_FUNCTION_DISPATCH = registerCimulink(FunctionDispatchKinds.FUNCTION_DISPATCH);

    /**
     * Low-pass and PID controller both come from ControlKinds; the two blocks differ only in the
     * kind they capture.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_LOW_PASS = registerCimulink(ControlKinds.LOW_PASS);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_PID_CONTROLLER = registerCimulink(ControlKinds.PID_CONTROLLER);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_REAL_COMPARATOR = registerCimulink(ScalarKinds.REAL_COMPARATOR);

    /**
     * Registered just before the written-out logic gate, so the two LogicKinds blocks stay next to
     * each other in registration order.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_FLEXIBLE_BOOLEAN = registerCimulink(LogicKinds.FLEXIBLE_BOOLEAN);

    /**
     * Written out like registerCimulink, but with the gate block class, whose GATE property shows
     * the configured mode, and its own blockstate generator with one model per gate.
     */
    public static final BlockEntry<CimulinkLogicGateBlock> CIMULINK_LOGIC_GATE = Synaxis.getRegistrate()
            .block(LogicKinds.LOGIC_GATE.id(), x -> new CimulinkLogicGateBlock(x, LogicKinds.LOGIC_GATE))
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(CimulinkLogicGateBlock.DataGenerator::generate)
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang(LogicKinds.LOGIC_GATE.displayName())
            .register();

    /**
     * Cimulink registration resumes through the helper after the logic gate; flip-flop and shifter
     * are TemporalKinds.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_FLIP_FLOP = registerCimulink(TemporalKinds.FLIP_FLOP);

    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_SHIFTER = registerCimulink(TemporalKinds.SHIFTER);

    /**
     * Two-way multiplexer kind from RoutingKinds; the vector adapter, compose and split kinds
     * further down come from the same group.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_MUX2 = registerCimulink(RoutingKinds.MUX2);

    /**
     * The bus and Luacuit kinds come from packages outside the builtin group but register the same
     * way through the helper.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_BUS = registerCimulink(BusKinds.BUS);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_PLANT_PROXY = registerCimulink(PlantProxyKinds.PLANT_PROXY);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_LUACUIT = registerCimulink(LuacuitKinds.LUACUIT);

    /**
     * IMU and the vector routing kinds go through the same helper; their order here is their
     * registration order.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_IMU = registerCimulink(InertiaMeasurementUnitKinds.IMU);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_VECTOR_ADAPTER = registerCimulink(RoutingKinds.VECTOR_ADAPTER);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_COMPOSE_VEC3 = registerCimulink(RoutingKinds.COMPOSE_VEC3);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_SPLIT_VEC3 = registerCimulink(RoutingKinds.SPLIT_VEC3);
    /**
     * Input and output ports are ScalarKinds registered like any other endpoint, with no separate
     * block class.
     */
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_INPUT_PORT = registerCimulink(ScalarKinds.INPUT_PORT);
    public static final BlockEntry<CimulinkEndpointBlock> CIMULINK_OUTPUT_PORT = registerCimulink(ScalarKinds.OUTPUT_PORT);

    /**
     * Written out rather than passed through registerCimulink because it uses its own CircuitBlock
     * class. Its steps otherwise match the helper's: METAL color and the directional blockstate.
     */
    public static final BlockEntry<CircuitBlock> CIRCUIT = Synaxis.getRegistrate()
            .block("circuit", CircuitBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Circuit")
            .register();

    /**
     * Like CIRCUIT, a standard METAL directional entry with its own block class. It is the last
     * field initialized, so it registers after everything above.
     */
    public static final BlockEntry<CircuitDiagramBlock> CIRCUIT_DIAGRAM = Synaxis.getRegistrate()
            .block("circuit_diagram", CircuitDiagramBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(EXPLOSIVE_RESISTANCE))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.directionalBlockProvider(true))
            .item(SynaxisTooltipBlockItem::new)
            .transform(ModelGen.customItemModel())
            .lang("Circuit Diagram")
            .register();



}
