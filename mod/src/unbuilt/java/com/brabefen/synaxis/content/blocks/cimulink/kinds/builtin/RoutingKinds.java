/*
 * Declares the routing block kinds: a two-input multiplexer whose signal type is set per block, a
 * vector adapter whose mode is set per block, and two compose and split Vec3 blocks with nothing
 * to configure. Each configurable kind is built by CimulinkKindSupport.configurable from four
 * callbacks in this class. One turns the entity's state into the component config, one adds the
 * state field, one registers the command that sets it, and one lays out the UI control that sends
 * that command. For each setting, the state key, the command key and the UI control all refer to
 * the same key, so replacing a key means changing every one of its uses.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComposeVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SplitVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

import net.minecraft.network.chat.Component;

public final class RoutingKinds {
    /**
     * The codec comes from TemporalKinds and the default is REAL. Reading that public static field
     * forces TemporalKinds to run its static initializer first, so the codec is already assigned
     * when this key is built.
     */
    public static final StateKey<GenericSignalMode> MUX2_SIGNAL_MODE = StateKey.codec(
            Synaxis.id("cimulink/mux2/signal_mode"),
            TemporalKinds.GENERIC_SIGNAL_MODE_CODEC,
            GenericSignalMode.REAL
    );
    /**
     * The command key is derived from the state key, so it carries the same GenericSignalMode
     * type. defineMux2Commands links it to the field, and defineMux2Ui attaches it to the
     * selector.
     */
    public static final CommandKey<GenericSignalMode> SET_MUX2_SIGNAL_MODE = CommandKey.fromState(Synaxis.id("cimulink/mux2/set_signal_mode"), MUX2_SIGNAL_MODE);
    /**
     * Wires the mux component to the four callbacks below, and all of them act on the single
     * signal mode field.
     */
    public static final CimulinkEndpointBlockKind MUX2 = CimulinkKindSupport.configurable(
            "cimulink_mux2",
            "Mux 2:1",
            CimulinkKindSupport.minecraftTexture("block/andesite"),
            Mux2Component.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            RoutingKinds::mux2Config,
            RoutingKinds::defineMux2State,
            RoutingKinds::defineMux2Commands,
            RoutingKinds::defineMux2Ui
    );

    /**
     * An adapter with no stored mode starts from the key default, COMPOSE_VEC3.
     */
    public static final StateKey<VectorAdapterMode> VECTOR_ADAPTER_MODE = StateKey.codec(
            Synaxis.id("cimulink/vector_adapter/mode"),
            VectorAdapterMode.CODEC,
            VectorAdapterMode.COMPOSE_VEC3
    );
    public static final CommandKey<VectorAdapterMode> SET_VECTOR_ADAPTER_MODE = CommandKey.fromState(Synaxis.id("cimulink/vector_adapter/set_mode"), VECTOR_ADAPTER_MODE);
    public static final CimulinkEndpointBlockKind VECTOR_ADAPTER = CimulinkKindSupport.configurable(
            "cimulink_vector_adapter",
            "Vector Adapter",
            CimulinkKindSupport.minecraftTexture("block/prismarine"),
            VectorAdapterComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            RoutingKinds::vectorAdapterConfig,
            RoutingKinds::defineVectorAdapterState,
            RoutingKinds::defineVectorAdapterCommands,
            RoutingKinds::defineVectorAdapterUi
    );

    /**
     * These two kinds are given no callbacks, so they define no state fields, commands or UI. Each
     * kind is just a fixed component id with a texture.
     */
    public static final CimulinkEndpointBlockKind COMPOSE_VEC3 = CimulinkKindSupport.stateless("cimulink_compose_vec3", "Compose Vec3", CimulinkKindSupport.minecraftTexture("block/prismarine"), ComposeVec3Component.ID, CimulinkKindSupport.PHYSICS_CONTROL_BINDING);
    public static final CimulinkEndpointBlockKind SPLIT_VEC3 = CimulinkKindSupport.stateless("cimulink_split_vec3", "Split Vec3", CimulinkKindSupport.minecraftTexture("block/dark_prismarine"), SplitVec3Component.ID, CimulinkKindSupport.PHYSICS_CONTROL_BINDING);

    private RoutingKinds() {
    }

    /**
     * Reads the field's current value each time it is called rather than caching it.
     */
    private static Mux2Config mux2Config(CimulinkEndpointBlockEntity entity) {
        return new Mux2Config(entity.getState(MUX2_SIGNAL_MODE));
    }

    private static VectorAdapterConfig vectorAdapterConfig(CimulinkEndpointBlockEntity entity) {
        return new VectorAdapterConfig(entity.getState(VECTOR_ADAPTER_MODE));
    }

    /**
     * The field is persistent, editable and synced to the UI. bindConfig ties it to the same key
     * that mux2Config reads.
     */
    private static void defineMux2State(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(MUX2_SIGNAL_MODE).persistent().editable().sync(SyncTarget.UI), MUX2_SIGNAL_MODE);
    }

    /**
     * registerSetField maps the command onto the field, so the selector's command edits
     * MUX2_SIGNAL_MODE.
     */
    private static void defineMux2Commands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_MUX2_SIGNAL_MODE, MUX2_SIGNAL_MODE);
    }

    private static void defineVectorAdapterState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(VECTOR_ADAPTER_MODE).persistent().editable().sync(SyncTarget.UI), VECTOR_ADAPTER_MODE);
    }

    private static void defineVectorAdapterCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_VECTOR_ADAPTER_MODE, VECTOR_ADAPTER_MODE);
    }

    /**
     * Opens the control page and the selector group, then adds the option. REAL, BOOLEAN, VEC3 and
     * QUATERNION each get a label, and picking any of them sends SET_MUX2_SIGNAL_MODE.
     */
    private static void defineMux2Ui(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control")).group("selector", SynaxisUiText.text("cimulink.mux2.group.selector"));
        ui.option(MUX2_SIGNAL_MODE, GenericSignalMode.class).id("signal_mode").label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
                .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real")).optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
                .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3")).optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
                .command(SET_MUX2_SIGNAL_MODE);
    }

    /**
     * Follows the same layout as defineMux2Ui, written as one chained expression. The group and
     * option labels are Component.literal text shown exactly as written, while the page and field
     * labels go through SynaxisUiText.
     */
    private static void defineVectorAdapterUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control")).group("adapter", Component.literal("Adapter"))
                .option(VECTOR_ADAPTER_MODE, VectorAdapterMode.class).id("mode").label(SynaxisUiText.text("cimulink.common.field.mode"))
                .optionLabel(VectorAdapterMode.COMPOSE_VEC3, Component.literal("Compose Vec3")).optionLabel(VectorAdapterMode.SPLIT_VEC3, Component.literal("Split Vec3"))
                .optionLabel(VectorAdapterMode.COMPOSE_QUATERNION, Component.literal("Compose Quaternion")).optionLabel(VectorAdapterMode.SPLIT_QUATERNION, Component.literal("Split Quaternion"))
                .command(SET_VECTOR_ADAPTER_MODE);
    }
}
