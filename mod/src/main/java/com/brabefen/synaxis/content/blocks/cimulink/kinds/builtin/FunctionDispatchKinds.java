/*
 * Declares the function dispatch endpoint kind. It defines three state fields (category, function
 * kind and input count) that are persisted, editable and synced to the UI, plus the commands that
 * change them and the control page that edits them. Every command handler here goes through
 * syncFunctionSelection. That method reconciles the category with the kind and passes the input
 * count through FunctionDispatchConfig before writing all three fields, so after any of these
 * commands the stored category equals the stored kind's category. The component config is rebuilt
 * from the kind and input count alone.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionCategory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;

import java.util.Locale;

public final class FunctionDispatchKinds {
    
    /**
     * Number of input ports. It defaults to 2, and the schema validator below accepts only values
     * from 1 through 6.
     */
    public static final StateKey<Integer> FUNCTION_INPUT_COUNT = StateKey.integer(Synaxis.id("cimulink/function_dispatch/input_count"), 2);
    public static final CommandKey<Integer> SET_FUNCTION_INPUT_COUNT = CommandKey.fromState(Synaxis.id("cimulink/function_dispatch/set_input_count"), FUNCTION_INPUT_COUNT);
    /**
     * ADD and REMOVE carry no payload; their handlers step the stored count up or down by one.
     */
    public static final CommandKey<Unit> ADD_FUNCTION_INPUT = CommandKey.of(Synaxis.id("cimulink/function_dispatch/add_input"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> REMOVE_FUNCTION_INPUT = CommandKey.of(Synaxis.id("cimulink/function_dispatch/remove_input"), SynaxisCodecs.UNIT);
    
    /**
     * The kind is registered with the shared physics control binding and four callbacks, each
     * taking the block entity, that build its config, state schema, commands and UI.
     */
    public static final CimulinkEndpointBlockKind FUNCTION_DISPATCH = CimulinkKindSupport.configurable(
            "cimulink_function_dispatch",
            "Function Dispatch",
            CimulinkKindSupport.minecraftTexture("block/copper_grate"),
            FunctionDispatchComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            FunctionDispatchKinds::functionDispatchConfig,
            FunctionDispatchKinds::defineFunctionDispatchState,
            FunctionDispatchKinds::defineFunctionDispatchCommands,
            FunctionDispatchKinds::defineFunctionDispatchUi
    );
    /**
     * The enum codecs are given BASIC and PRODUCT, matching the defaults of the state keys and the
     * values the command handlers substitute for a null payload.
     */
    private static final Codec<FunctionCategory> FUNCTION_CATEGORY_CODEC = CimulinkKindSupport.enumCodec(FunctionCategory.class, FunctionCategory.BASIC);
    public static final StateKey<FunctionCategory> FUNCTION_CATEGORY = StateKey.codec(Synaxis.id("cimulink/function_dispatch/category"), FUNCTION_CATEGORY_CODEC, FunctionCategory.BASIC);
    public static final CommandKey<FunctionCategory> SET_FUNCTION_CATEGORY = CommandKey.fromState(Synaxis.id("cimulink/function_dispatch/set_category"), FUNCTION_CATEGORY);
    private static final Codec<FunctionKind> FUNCTION_KIND_CODEC = CimulinkKindSupport.enumCodec(FunctionKind.class, FunctionKind.PRODUCT);
    public static final StateKey<FunctionKind> FUNCTION_KIND = StateKey.codec(Synaxis.id("cimulink/function_dispatch/kind"), FUNCTION_KIND_CODEC, FunctionKind.PRODUCT);
    public static final CommandKey<FunctionKind> SET_FUNCTION_KIND = CommandKey.fromState(Synaxis.id("cimulink/function_dispatch/set_kind"), FUNCTION_KIND);

    private FunctionDispatchKinds() {
    }

    /**
     * The config takes only the kind and the input count; the category is not passed because each
     * kind reports its own category.
     */
    private static FunctionDispatchConfig functionDispatchConfig(CimulinkEndpointBlockEntity entity) {
        return new FunctionDispatchConfig(entity.getState(FUNCTION_KIND), entity.getState(FUNCTION_INPUT_COUNT));
    }

    private static void defineFunctionDispatchState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(FUNCTION_CATEGORY).persistent().editable().sync(SyncTarget.UI), FUNCTION_CATEGORY);
        entity.bindConfig(builder.field(FUNCTION_KIND).persistent().editable().sync(SyncTarget.UI), FUNCTION_KIND);
        // A null or out-of-range count fails validation. The UI number field below uses the same 1
        // to 6 range.
        entity.bindConfig(builder.field(FUNCTION_INPUT_COUNT).persistent().editable().sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 1 && value <= 6), FUNCTION_INPUT_COUNT);
    }

    private static void defineFunctionDispatchCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        // The category and kind handlers can rewrite all three fields through
        // syncFunctionSelection, so they check that all three are editable before changing
        // anything.
        commands.register(SET_FUNCTION_CATEGORY, (context, category) -> {
            context.requireEditable(FUNCTION_CATEGORY);
            context.requireEditable(FUNCTION_KIND);
            context.requireEditable(FUNCTION_INPUT_COUNT);
            // The current kind is kept only if it already belongs to the new category; otherwise
            // the category's default kind is used. For example, switching to another category and
            // back leaves the default kind of the first category, not the kind that was selected
            // before.
            FunctionCategory resolved = category == null ? FunctionCategory.BASIC : category;
            FunctionKind current = context.blockEntity().state().get(FUNCTION_KIND);
            syncFunctionSelection(context.blockEntity(), resolved, current.category() == resolved ? current : resolved.defaultKind(), context.blockEntity().state().get(FUNCTION_INPUT_COUNT));
        });
        commands.register(SET_FUNCTION_KIND, (context, kind) -> {
            context.requireEditable(FUNCTION_CATEGORY);
            context.requireEditable(FUNCTION_KIND);
            context.requireEditable(FUNCTION_INPUT_COUNT);
            // A null kind becomes PRODUCT, and the category is then taken from the kind so the two
            // cannot disagree.
            FunctionKind resolved = kind == null ? FunctionKind.PRODUCT : kind;
            syncFunctionSelection(context.blockEntity(), resolved.category(), resolved, context.blockEntity().state().get(FUNCTION_INPUT_COUNT));
        });
        commands.register(SET_FUNCTION_INPUT_COUNT, (context, value) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            // A null count is treated as 1. Range handling is left to syncFunctionSelection and
            // FunctionDispatchConfig.
            syncFunctionSelection(context.blockEntity(), context.blockEntity().state().get(FUNCTION_CATEGORY), context.blockEntity().state().get(FUNCTION_KIND), value == null ? 1 : value);
        });
        commands.register(ADD_FUNCTION_INPUT, (context, ignored) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            // There is no bound check here. From a count of 6 this requests 7, and the stored
            // value is whatever FunctionDispatchConfig reports for 7 with the current kind.
            syncFunctionSelection(context.blockEntity(), context.blockEntity().state().get(FUNCTION_CATEGORY), context.blockEntity().state().get(FUNCTION_KIND), context.blockEntity().state().get(FUNCTION_INPUT_COUNT) + 1);
        });
        commands.register(REMOVE_FUNCTION_INPUT, (context, ignored) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            // From a count of 1 this requests 0, which also goes through FunctionDispatchConfig
            // before anything is stored.
            syncFunctionSelection(context.blockEntity(), context.blockEntity().state().get(FUNCTION_CATEGORY), context.blockEntity().state().get(FUNCTION_KIND), context.blockEntity().state().get(FUNCTION_INPUT_COUNT) - 1);
        });
    }

    private static void defineFunctionDispatchUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        UiSchema.FieldBuilder functionGroupOption = ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("function", SynaxisUiText.text("cimulink.function_dispatch.group.function"))
                .option(FUNCTION_CATEGORY, FunctionCategory.class)
                .id("group")
                .label(SynaxisUiText.text("cimulink.function_dispatch.field.function_group"))
                .labelTooltipKey("cimulink.function_dispatch.field.group.label_tooltip")
                .valueTooltipKey("cimulink.function_dispatch.field.group.value_tooltip");
        for (FunctionCategory category : FunctionCategory.values()) {
            // Locale.ROOT keeps translation keys independent of the runtime locale. For example,
            // BASIC maps to cimulink.function_dispatch.option.category.basic.
            String key = category.name().toLowerCase(Locale.ROOT);
            functionGroupOption.optionLabel(category, SynaxisUiText.text("cimulink.function_dispatch.option.category." + key))
                    .optionTooltipKey(category, "cimulink.function_dispatch.option.category." + key + ".tooltip");
        }
        // Changes from this selector go through SET_FUNCTION_CATEGORY, whose handler reconciles
        // the kind with the new category.
        functionGroupOption.command(SET_FUNCTION_CATEGORY);

        UiSchema.FieldBuilder functionKindOption = ui.option(FUNCTION_KIND, FunctionKind.class)
                .id("kind")
                .label(SynaxisUiText.text("cimulink.function_dispatch.field.function"))
                .labelTooltipKey("cimulink.function_dispatch.field.kind.label_tooltip")
                .valueTooltipKey("cimulink.function_dispatch.field.kind.value_tooltip");
        for (FunctionKind kind : FunctionKind.values()) {
            // The same lowercase-name scheme is used for kinds. For example, PRODUCT maps to
            // cimulink.function_dispatch.option.kind.product and its .tooltip key.
            String key = kind.name().toLowerCase(Locale.ROOT);
            functionKindOption.optionLabel(kind, SynaxisUiText.text("cimulink.function_dispatch.option.kind." + key))
                    .optionTooltipKey(kind, "cimulink.function_dispatch.option.kind." + key + ".tooltip");
        }
        // Choosing a kind sends SET_FUNCTION_KIND, whose handler also moves the category to that
        // kind's category.
        functionKindOption.command(SET_FUNCTION_KIND);

        ui.group("ports", SynaxisUiText.text("cimulink.common.page.ports"));
        // The range of 1 to 6 matches the validator on FUNCTION_INPUT_COUNT in the state schema.
        ui.number(FUNCTION_INPUT_COUNT)
                .id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .labelTooltipKey("cimulink.function_dispatch.field.input_count.label_tooltip")
                .valueTooltipKey("cimulink.function_dispatch.field.input_count.value_tooltip")
                .range(1, 6)
                .command(SET_FUNCTION_INPUT_COUNT);
        ui.action("add_input")
                .label(SynaxisUiText.text("cimulink.common.action.add_input"))
                .labelTooltipKey("cimulink.common.action.add_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.add_input.value_tooltip")
                .command(ADD_FUNCTION_INPUT);
        ui.action("remove_input")
                .label(SynaxisUiText.text("cimulink.common.action.remove_input"))
                .labelTooltipKey("cimulink.common.action.remove_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.remove_input.value_tooltip")
                .command(REMOVE_FUNCTION_INPUT);

        // Limit the kind selector to kinds of the chosen category; port controls only for variable-input kinds.
        ui.behavior(LdLibUiBehaviors.filterSelector(FUNCTION_CATEGORY, "group_widget", FUNCTION_KIND, "kind_widget", FunctionCategory::kinds));
        ui.behavior(LdLibUiBehaviors.showWhen(
                FUNCTION_KIND,
                FunctionKind::supportsVariableInputCount,
                "page_control_group_ports",
                "input_count",
                "add_input",
                "remove_input"));
    }

    /**
     * A null category becomes BASIC, and a null kind becomes the category's default kind. A kind
     * from a different category is replaced by the category's default, so category BASIC paired
     * with a kind of another category stores BASIC together with BASIC.defaultKind().
     */
    private static void syncFunctionSelection(NetworkBlockEntityAccess blockEntity, FunctionCategory requestedCategory, FunctionKind requestedKind, int requestedInputCount) {
        FunctionCategory category = requestedCategory == null ? FunctionCategory.BASIC : requestedCategory;
        FunctionKind kind = requestedKind == null ? category.defaultKind() : requestedKind;
        if (kind.category() != category) {
            kind = category.defaultKind();
        }
        // The raw request is passed through FunctionDispatchConfig for the chosen kind, so any
        // normalization it applies decides the stored count.
        int inputCount = new FunctionDispatchConfig(kind, requestedInputCount).inputCount();
        // This writes kind.category() rather than the requested category; after the check above,
        // the two are equal.
        blockEntity.state().set(FUNCTION_CATEGORY, kind.category());
        blockEntity.state().set(FUNCTION_KIND, kind);
        blockEntity.state().set(FUNCTION_INPUT_COUNT, inputCount);
    }
}
