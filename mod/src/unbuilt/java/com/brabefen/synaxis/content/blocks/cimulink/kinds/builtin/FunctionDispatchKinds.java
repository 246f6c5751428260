/*
 * Defines the function dispatch endpoint kind: its persisted category, function kind and input
 * count, the commands that edit them, and its control-page UI. It also builds a
 * FunctionDispatchConfig from that state for the component. Every command goes through
 * syncFunctionSelection, which writes all three values together. The stored category therefore
 * comes from the stored kind, and the stored count is the one the config computes for that kind.
 * The UI behaviours narrow the kind choice to the selected category and show the input controls
 * only for kinds with a variable input count.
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
     * Input count, default 2. The state validator and the UI number field both bound it to 1..6.
     */
    public static final StateKey<Integer> FUNCTION_INPUT_COUNT = StateKey.integer(Synaxis.id("cimulink/function_dispatch/input_count"), 2);
    public static final CommandKey<Integer> SET_FUNCTION_INPUT_COUNT = CommandKey.fromState(Synaxis.id("cimulink/function_dispatch/set_input_count"), FUNCTION_INPUT_COUNT);
    /**
     * Unit payload: add and remove carry no value and step the stored count by one.
     */
    public static final CommandKey<Unit> ADD_FUNCTION_INPUT = CommandKey.of(Synaxis.id("cimulink/function_dispatch/add_input"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> REMOVE_FUNCTION_INPUT = CommandKey.of(Synaxis.id("cimulink/function_dispatch/remove_input"), SynaxisCodecs.UNIT);
    /**
     * The four method references supply, per block entity, the component config, the state schema,
     * the commands and the UI.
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
     * The enum codec is given BASIC, the same value the state key uses as its default.
     */
    private static final Codec<FunctionCategory> FUNCTION_CATEGORY_CODEC = CimulinkKindSupport.enumCodec(FunctionCategory.class, FunctionCategory.BASIC);
    public static final StateKey<FunctionCategory> FUNCTION_CATEGORY = StateKey.codec(
            Synaxis.id("cimulink/function_dispatch/category"),
            FUNCTION_CATEGORY_CODEC,
            FunctionCategory.BASIC
    );
    public static final CommandKey<FunctionCategory> SET_FUNCTION_CATEGORY = CommandKey.fromState(
            Synaxis.id("cimulink/function_dispatch/set_category"),
            FUNCTION_CATEGORY
    );

    private static final Codec<FunctionKind> FUNCTION_KIND_CODEC = CimulinkKindSupport.enumCodec(FunctionKind.class, FunctionKind.PRODUCT);
    public static final StateKey<FunctionKind> FUNCTION_KIND = StateKey.codec(
            Synaxis.id("cimulink/function_dispatch/kind"),
            FUNCTION_KIND_CODEC,
            FunctionKind.PRODUCT
    );
    public static final CommandKey<FunctionKind> SET_FUNCTION_KIND = CommandKey.fromState(
            Synaxis.id("cimulink/function_dispatch/set_kind"),
            FUNCTION_KIND
    );

    private FunctionDispatchKinds() {
    }

    /**
     * Only kind and count are passed; the category is not part of the config, since each
     * FunctionKind reports its own category.
     */
    private static FunctionDispatchConfig functionDispatchConfig(CimulinkEndpointBlockEntity entity) {
        return new FunctionDispatchConfig(
                entity.getState(FUNCTION_KIND),
                entity.getState(FUNCTION_INPUT_COUNT)
        );
    }

    /**
     * All three fields are persistent, editable and synced to the UI, and each is tied through
     * bindConfig to the entity's config value under the same key. Only the count has a validator:
     * null, 0 or 7 fail, and 1 to 6 pass.
     */
    private static void defineFunctionDispatchState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(FUNCTION_CATEGORY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), FUNCTION_CATEGORY);
        entity.bindConfig(builder.field(FUNCTION_KIND)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), FUNCTION_KIND);
        entity.bindConfig(builder.field(FUNCTION_INPUT_COUNT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 1 && value <= 6), FUNCTION_INPUT_COUNT);
    }

    private static void defineFunctionDispatchCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        // A category change keeps the current kind if it already belongs to the new category, and
        // otherwise takes that category's defaultKind. A null category counts as BASIC.
        commands.register(SET_FUNCTION_CATEGORY, (context, category) -> {
            // All three fields are checked because syncFunctionSelection writes all three.
            context.requireEditable(FUNCTION_CATEGORY);
            context.requireEditable(FUNCTION_KIND);
            context.requireEditable(FUNCTION_INPUT_COUNT);
            FunctionCategory resolved = category == null ? FunctionCategory.BASIC : category;
            FunctionKind current = context.blockEntity().state().get(FUNCTION_KIND);
            FunctionKind nextKind = current.category() == resolved ? current : resolved.defaultKind();
            syncFunctionSelection(context.blockEntity(), resolved, nextKind, context.blockEntity().state().get(FUNCTION_INPUT_COUNT));
        });
        // Choosing a kind decides the category, since the category passed on is the kind's own. A
        // null kind selects PRODUCT.
        commands.register(SET_FUNCTION_KIND, (context, kind) -> {
            context.requireEditable(FUNCTION_CATEGORY);
            context.requireEditable(FUNCTION_KIND);
            context.requireEditable(FUNCTION_INPUT_COUNT);
            FunctionKind resolved = kind == null ? FunctionKind.PRODUCT : kind;
            syncFunctionSelection(context.blockEntity(), resolved.category(), resolved, context.blockEntity().state().get(FUNCTION_INPUT_COUNT));
        });
        // A null count is treated as 1. The current category and kind are passed back unchanged.
        commands.register(SET_FUNCTION_INPUT_COUNT, (context, value) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            syncFunctionSelection(context.blockEntity(),
                    context.blockEntity().state().get(FUNCTION_CATEGORY),
                    context.blockEntity().state().get(FUNCTION_KIND),
                    value == null ? 1 : value);
        });
        // Requests the current count plus one, so 6 requests 7. What is stored is
        // FunctionDispatchConfig.inputCount for the current kind, not the raw request.
        commands.register(ADD_FUNCTION_INPUT, (context, ignored) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            syncFunctionSelection(context.blockEntity(),
                    context.blockEntity().state().get(FUNCTION_CATEGORY),
                    context.blockEntity().state().get(FUNCTION_KIND),
                    context.blockEntity().state().get(FUNCTION_INPUT_COUNT) + 1);
        });
        // Same as add but one lower, so removing at a count of 1 requests 0.
        commands.register(REMOVE_FUNCTION_INPUT, (context, ignored) -> {
            context.requireEditable(FUNCTION_INPUT_COUNT);
            syncFunctionSelection(context.blockEntity(),
                    context.blockEntity().state().get(FUNCTION_CATEGORY),
                    context.blockEntity().state().get(FUNCTION_KIND),
                    context.blockEntity().state().get(FUNCTION_INPUT_COUNT) - 1);
        });
    }

    /**
     * Builds the control page: a function group with category and kind selectors, then a ports
     * group with the count field and add/remove buttons, each control wired to its command.
     */
    private static void defineFunctionDispatchUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        var functionGroupOption = ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("function", SynaxisUiText.text("cimulink.function_dispatch.group.function"))
                .option(FUNCTION_CATEGORY, FunctionCategory.class)
                .id("group")
                .label(SynaxisUiText.text("cimulink.function_dispatch.field.function_group"));
        // One translation key per enum constant, built from its lowercased name. Locale.ROOT keeps
        // that lowercasing independent of the default locale.
        for (FunctionCategory category : FunctionCategory.values()) {
            functionGroupOption.optionLabel(category, SynaxisUiText.text("cimulink.function_dispatch.option.category." + category.name().toLowerCase(Locale.ROOT)));
        }
        functionGroupOption.command(SET_FUNCTION_CATEGORY);
        var functionKindOption = ui.option(FUNCTION_KIND, FunctionKind.class)
                .id("kind")
                .label(SynaxisUiText.text("cimulink.function_dispatch.field.function"));
        for (FunctionKind kind : FunctionKind.values()) {
            functionKindOption.optionLabel(kind, SynaxisUiText.text("cimulink.function_dispatch.option.kind." + kind.name().toLowerCase(Locale.ROOT)));
        }
        functionKindOption.command(SET_FUNCTION_KIND);
        // The showWhen behaviour below names this group through the string
        // page_control_group_ports.
        ui.group("ports", SynaxisUiText.text("cimulink.common.page.ports"));
        // The 1.0 to 6.0 range matches the 1..6 validator on the state field.
        ui.number(FUNCTION_INPUT_COUNT)
                .id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .range(1.0, 6.0)
                .command(SET_FUNCTION_INPUT_COUNT);
        ui.action("add_input").label(SynaxisUiText.text("cimulink.common.action.add_input")).command(ADD_FUNCTION_INPUT);
        ui.action("remove_input").label(SynaxisUiText.text("cimulink.common.action.remove_input")).command(REMOVE_FUNCTION_INPUT);
        // Limits the kind selector to FunctionCategory.kinds of the selected category, addressing
        // both widgets by the id strings given here.
        ui.behavior(LdLibUiBehaviors.filterSelector(FUNCTION_CATEGORY, "group_widget", FUNCTION_KIND, "kind_widget", FunctionCategory::kinds));
        // Hides the ports group and its three controls unless the selected kind
        // supportsVariableInputCount.
        ui.behavior(LdLibUiBehaviors.showWhen(
                FUNCTION_KIND,
                FunctionKind::supportsVariableInputCount,
                "page_control_group_ports",
                "input_count",
                "add_input",
                "remove_input"
        ));
    }

    /**
     * Normalises a requested selection before storing it. A null category becomes BASIC, and a
     * null kind, or one from another category, becomes that category's defaultKind. The count is
     * replaced by the config's inputCount for the final kind. Example: category BASIC with a kind
     * from a different category stores BASIC's defaultKind.
     */
    private static void syncFunctionSelection(
            NetworkBlockEntityAccess blockEntity,
            FunctionCategory requestedCategory,
            FunctionKind requestedKind,
            int requestedInputCount
    ) {
        FunctionCategory category = requestedCategory == null ? FunctionCategory.BASIC : requestedCategory;
        FunctionKind kind = requestedKind == null ? category.defaultKind() : requestedKind;
        if (kind.category() != category) {
            kind = category.defaultKind();
        }
        int inputCount = new FunctionDispatchConfig(kind, requestedInputCount).inputCount();
        // The category comes from the final kind rather than the request, so the category and kind
        // written here always agree.
        blockEntity.state().set(FUNCTION_CATEGORY, kind.category());
        blockEntity.state().set(FUNCTION_KIND, kind);
        blockEntity.state().set(FUNCTION_INPUT_COUNT, inputCount);
    }
}
