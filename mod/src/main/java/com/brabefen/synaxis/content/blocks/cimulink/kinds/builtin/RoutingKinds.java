/*
 * Declares four cimulink endpoint block kinds for routing and vector signals: a 2:1 multiplexer
 * and a vector adapter, each with one enum setting, plus compose and split Vec3 blocks that take
 * no settings. Each configurable kind has a StateKey holding its setting and a CommandKey derived
 * from that key. Four method references are handed to CimulinkKindSupport.configurable: a config
 * factory that reads the key back through getState, a state definer that declares the field, a
 * command definer that pairs the command with the field, and a UI definer whose control sends that
 * command.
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

public final class RoutingKinds {
    /**
     * Signal mode for the mux, defaulting to REAL. It reuses
     * TemporalKinds.GENERIC_SIGNAL_MODE_CODEC, so it serializes the same way as the shifter's
     * signal mode. Initializing this field makes the JVM initialize TemporalKinds first.
     */
    public static final StateKey<GenericSignalMode> MUX2_SIGNAL_MODE = StateKey.codec(
        Synaxis.id("cimulink/mux2/signal_mode"),
        TemporalKinds.GENERIC_SIGNAL_MODE_CODEC,
        GenericSignalMode.REAL
    );
    /**
     * Built with fromState, so its value type matches MUX2_SIGNAL_MODE. defineMux2Commands
     * registers it against that field, and the mux UI option sends it.
     */
    public static final CommandKey<GenericSignalMode> SET_MUX2_SIGNAL_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/mux2/set_signal_mode"),
        MUX2_SIGNAL_MODE
    );

    /**
     * Arguments in order: registry id, display name, texture, the component id tying the block to
     * Mux2Component, the control binding, then the config factory and the state, command and UI
     * definers below. Creating these method references runs none of the callbacks.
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
     * Vector adapter mode, defaulting to COMPOSE_VEC3. It uses VectorAdapterMode's own CODEC
     * rather than one built by CimulinkKindSupport.enumCodec.
     */
    public static final StateKey<VectorAdapterMode> VECTOR_ADAPTER_MODE = StateKey.codec(
        Synaxis.id("cimulink/vector_adapter/mode"),
        VectorAdapterMode.CODEC,
        VectorAdapterMode.COMPOSE_VEC3
    );
    public static final CommandKey<VectorAdapterMode> SET_VECTOR_ADAPTER_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/vector_adapter/set_mode"),
        VECTOR_ADAPTER_MODE
    );

    /**
     * Same argument layout as MUX2, wired to VectorAdapterComponent and the vector adapter
     * callbacks.
     */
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
     * Stateless kinds pass no config factory or definers, so nothing in this class declares state,
     * commands or UI for them. Composing and splitting a Vec3 is also available as a mode of
     * VECTOR_ADAPTER.
     */
    public static final CimulinkEndpointBlockKind COMPOSE_VEC3 = CimulinkKindSupport.stateless(
        "cimulink_compose_vec3",
        "Compose Vec3",
        CimulinkKindSupport.minecraftTexture("block/prismarine"),
        ComposeVec3Component.ID,
        CimulinkKindSupport.PHYSICS_CONTROL_BINDING
    );

    public static final CimulinkEndpointBlockKind SPLIT_VEC3 = CimulinkKindSupport.stateless(
        "cimulink_split_vec3",
        "Split Vec3",
        CimulinkKindSupport.minecraftTexture("block/dark_prismarine"),
        SplitVec3Component.ID,
        CimulinkKindSupport.PHYSICS_CONTROL_BINDING
    );

    private RoutingKinds() {
    }

    /**
     * Reads the stored signal mode on every call, so each config reflects the latest value written
     * through SET_MUX2_SIGNAL_MODE.
     */
    private static Mux2Config mux2Config(CimulinkEndpointBlockEntity entity) {
        return new Mux2Config(entity.getState(MUX2_SIGNAL_MODE));
    }

    /**
     * Wraps the stored mode in a fresh VectorAdapterConfig on each call, reading it by the same
     * key that defineVectorAdapterState declares.
     */
    private static VectorAdapterConfig vectorAdapterConfig(CimulinkEndpointBlockEntity entity) {
        return new VectorAdapterConfig(entity.getState(VECTOR_ADAPTER_MODE));
    }

    /**
     * Declares the signal-mode field as persistent, editable and synced to the UI. It then hands
     * the built field to bindConfig together with MUX2_SIGNAL_MODE, the same key that mux2Config
     * reads.
     */
    private static void defineMux2State(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(
            builder.field(MUX2_SIGNAL_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            MUX2_SIGNAL_MODE
        );
    }

    /**
     * One registration, which links the set command to the only field this kind declares.
     */
    private static void defineMux2Commands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_MUX2_SIGNAL_MODE, MUX2_SIGNAL_MODE);
    }

    /**
     * Same pattern as defineMux2State for the single mode field: persistent, editable, UI-synced,
     * and bound under VECTOR_ADAPTER_MODE.
     */
    private static void defineVectorAdapterState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(
            builder.field(VECTOR_ADAPTER_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            VECTOR_ADAPTER_MODE
        );
    }

    private static void defineVectorAdapterCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_VECTOR_ADAPTER_MODE, VECTOR_ADAPTER_MODE);
    }

    /**
     * Opens the control page and selector group, then adds the option in a separate statement on
     * ui. The option lists four signal modes, each with a label and a tooltip key, and choosing
     * one sends SET_MUX2_SIGNAL_MODE.
     */
    private static void defineMux2Ui(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("selector", SynaxisUiText.text("cimulink.mux2.group.selector"));
        ui.option(MUX2_SIGNAL_MODE, GenericSignalMode.class)
            .id("signal_mode")
            .label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
            .labelTooltipKey("cimulink.mux2.field.signal_mode.label_tooltip")
            .valueTooltipKey("cimulink.mux2.field.signal_mode.value_tooltip")
            .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
            .optionTooltipKey(GenericSignalMode.REAL, "cimulink.common.option.real.tooltip")
            .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
            .optionTooltipKey(GenericSignalMode.BOOLEAN, "cimulink.common.option.boolean.tooltip")
            .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
            .optionTooltipKey(GenericSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
            .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
            .optionTooltipKey(GenericSignalMode.QUATERNION, "cimulink.common.option.quaternion.tooltip")
            .command(SET_MUX2_SIGNAL_MODE);
    }

    /**
     * Builds the same control page in one chain, with an adapter group and a single mode option.
     * It offers compose and split for both Vec3 and quaternion, and sends SET_VECTOR_ADAPTER_MODE.
     * Each VectorAdapterMode value needs its own optionLabel and optionTooltipKey pair here to get
     * text.
     */
    private static void defineVectorAdapterUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("adapter", SynaxisUiText.text("cimulink.vector_adapter.group.adapter"))
            .option(VECTOR_ADAPTER_MODE, VectorAdapterMode.class)
            .id("mode")
            .label(SynaxisUiText.text("cimulink.common.field.mode"))
            .labelTooltipKey("cimulink.vector_adapter.field.mode.label_tooltip")
            .valueTooltipKey("cimulink.vector_adapter.field.mode.value_tooltip")
            .optionLabel(
                VectorAdapterMode.COMPOSE_VEC3,
                SynaxisUiText.text("cimulink.vector_adapter.option.compose_vec3")
            )
            .optionTooltipKey(
                VectorAdapterMode.COMPOSE_VEC3,
                "cimulink.vector_adapter.option.compose_vec3.tooltip"
            )
            .optionLabel(
                VectorAdapterMode.SPLIT_VEC3,
                SynaxisUiText.text("cimulink.vector_adapter.option.split_vec3")
            )
            .optionTooltipKey(
                VectorAdapterMode.SPLIT_VEC3,
                "cimulink.vector_adapter.option.split_vec3.tooltip"
            )
            .optionLabel(
                VectorAdapterMode.COMPOSE_QUATERNION,
                SynaxisUiText.text("cimulink.vector_adapter.option.compose_quaternion")
            )
            .optionTooltipKey(
                VectorAdapterMode.COMPOSE_QUATERNION,
                "cimulink.vector_adapter.option.compose_quaternion.tooltip"
            )
            .optionLabel(
                VectorAdapterMode.SPLIT_QUATERNION,
                SynaxisUiText.text("cimulink.vector_adapter.option.split_quaternion")
            )
            .optionTooltipKey(
                VectorAdapterMode.SPLIT_QUATERNION,
                "cimulink.vector_adapter.option.split_quaternion.tooltip"
            )
            .command(SET_VECTOR_ADAPTER_MODE);
    }
}
