/*
 * Builds the LDLib element tree for the Synaxis screen: a fixed-size root, tab bar, background and
 * content area, plus pages, groups, tab buttons and one row per element definition. Each row is a
 * fixed-width label next to a control area holding a readonly label, text or number field, toggle,
 * option selector, three-axis vector editor or action button. Editable controls are handed to
 * LdLibBindingFactory with the shared subscription bag so that they track block entity values.
 * Action buttons call LdLibCommandBridge when clicked. Every builder that takes the registry map
 * records its elements under derived ids such as id_label, id_control and id_widget for later
 * lookup.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.OptionSet;
import com.brabefen.synaxis.foundation.ui.UiActionElement;
import com.brabefen.synaxis.foundation.ui.UiControlType;
import com.brabefen.synaxis.foundation.ui.UiElementDef;
import com.brabefen.synaxis.foundation.ui.UiFieldElement;
import com.brabefen.synaxis.foundation.ui.vector.Vector3Access;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static builders, and its constructor is private. The literal sizes are chosen to fit
 * each other, so changing one width usually means changing the ones that add up with it.
 */
public final class LdLibPresetFactory {
    /**
     * Text colour for every label styled by applyPresetLabelText. It is package-visible so other
     * classes in this package can match it.
     */
    static final int PRESET_LABEL_COLOR = 0xffffff;

    private LdLibPresetFactory() {
    }

    /**
     * Outer column that is 242 wide and 220 tall, with no gap. It is wide enough for the 242-wide
     * tab header and background stacked inside it.
     */
    public static UIElement root() {
        return new UIElement()
            .setId("synaxis_root")
            .addClass("synaxis-root")
            .layout(layout -> {
                layout.width(242f);
                layout.height(220f);
                layout.gapAll(0f);
                layout.flexDirection(FlexDirection.COLUMN);
            });
    }

    public static UIElement tabHeader() {
        return new UIElement()
            .setId("synaxis_tab_header")
            .addClass("synaxis-tab-header")
            .layout(layout -> {
                layout.positionType(TaffyPosition.RELATIVE);
                layout.left(0f);
                layout.width(242f);
                layout.height(30f);
            })
            .style(style -> style.backgroundTexture(SynaxisGuiTextures.TAB_BAR.texture()));
    }

    /**
     * Relative positioning makes this element the reference box for the absolutely placed content
     * area.
     */
    public static UIElement background() {
        return new UIElement()
            .setId("synaxis_background")
            .addClass("synaxis-background")
            .layout(layout -> {
                layout.width(242f);
                layout.height(210f);
                layout.positionType(TaffyPosition.RELATIVE);
            })
            .style(style -> style.backgroundTexture(SynaxisGuiTextures.SIMPLE_BACKGROUND_QUARTER.texture()));
    }

    /**
     * Offset 22 from the left with width 196, which leaves 24 on the right inside the 242-wide
     * background. A row's 96 label plus 4 gap plus 96 control area fills these 196 exactly.
     */
    public static UIElement contentArea() {
        return new UIElement()
            .setId("synaxis_content")
            .addClass("synaxis-content")
            .layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(22f);
                layout.top(4f);
                layout.width(196f);
                layout.height(178f);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(4f);
            });
    }

    /**
     * Stretches to the content width and grows with its children. It is registered under its own
     * id so the caller can find it later, for example to show or hide it.
     */
    public static UIElement page(String id, Map<String, UIElement> registry) {
        UIElement page = new UIElement()
            .setId(id)
            .addClass("synaxis-page")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.heightAuto();
                layout.gapAll(4f);
                layout.flexDirection(FlexDirection.COLUMN);
            });
        register(registry, id, page);
        return page;
    }

    /**
     * The first child is always a bold header label holding the title. Rows added later stack
     * below it with a gap of 4.
     */
    public static UIElement group(String id, Component title, Map<String, UIElement> registry) {
        UIElement group = new UIElement()
            .setId(id)
            .addClass("synaxis-group")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.heightAuto();
                layout.gapAll(4f);
                layout.flexDirection(FlexDirection.COLUMN);
            });
        // Text is set before applyPresetLabelText because that method bolds whatever text the
        // label already holds.
        Label header = new Label();
        header.setText(title);
        applyPresetLabelText(header, Horizontal.LEFT);
        header.layout(layout -> {
            layout.widthPercent(100);
            layout.height(13f);
        });
        group.addChild(header);
        register(registry, id, group);
        return group;
    }

    /**
     * Places the button absolutely in the tab header at 38 + index × 22. Index 0 sits at 38, 1 at
     * 60 and 2 at 82; with 18-wide buttons that leaves a 4-unit gap. The button starts in the
     * unselected style, and the caller must call styleTabButton again when selection changes.
     */
    public static Button tabButton(String id, Component title, int index, Map<String, UIElement> registry) {
        Button button = new Button();
        button.setId(id);
        button.noText();
        button.addClass("synaxis-tab-button");
        button.layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(38f + index * 22f);
            layout.top(4f);
            layout.width(18f);
            layout.height(18f);
            layout.paddingAll(0f);
        });
        button.style(style -> style.tooltips(title));
        styleTabButton(button, false);
        register(registry, id, button);
        return button;
    }

    /**
     * A selected tab uses the pressed texture for base, hover and pressed, so it stays looking
     * held down. An unselected tab only shows the pressed texture on hover or click.
     */
    public static void styleTabButton(Button button, boolean selected) {
        if (selected) {
            styleButton(button,
                SynaxisGuiTextures.TOOL_DOWN.texture(),
                SynaxisGuiTextures.TOOL_DOWN.texture(),
                SynaxisGuiTextures.TOOL_DOWN.texture());
        } else {
            styleButton(button,
                SynaxisGuiTextures.TOOL.texture(),
                SynaxisGuiTextures.TOOL_DOWN.texture(),
                SynaxisGuiTextures.TOOL_DOWN.texture());
        }
    }

    /**
     * Dispatches on the runtime type of the definition. Any UiElementDef that is neither a field
     * nor an action is rejected with IllegalArgumentException.
     */
    public static UIElement row(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiElementDef element,
        Map<String, UIElement> registry
    ) {
        if (element instanceof UiFieldElement field) {
            return fieldRow(subscriptions, blockEntity, player, field, registry);
        }
        if (element instanceof UiActionElement action) {
            return actionRow(blockEntity, player, action, registry);
        }
        throw new IllegalArgumentException("Unsupported UI element " + element);
    }

    /**
     * Builds the row, label and control area first, then chooses the control by field type. The
     * control is registered under id_widget. For VECTOR3 this is the same element already
     * registered under id_vector, so it ends up under two keys.
     */
    private static UIElement fieldRow(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        Map<String, UIElement> registry
    ) {
        UIElement row = baseRow(field, registry);
        Label label = fieldLabel(field, registry);
        UIElement controlArea = controlArea(field.id(), registry);
        UIElement control = switch (field.type()) {
            case READONLY -> readonly(subscriptions, blockEntity, field);
            case TEXT -> text(subscriptions, blockEntity, player, field);
            case NUMBER -> number(subscriptions, blockEntity, player, field);
            case TOGGLE -> toggle(subscriptions, blockEntity, player, field);
            case OPTION -> option(subscriptions, blockEntity, player, field);
            case VECTOR3 -> vector3(subscriptions, blockEntity, player, field, registry);
            // Actions are rendered by actionRow from a UiActionElement. A field definition with
            // type ACTION is therefore a configuration error.
            case ACTION -> throw new IllegalArgumentException("Field row cannot render ACTION");
        };
        register(registry, field.id() + "_widget", control);
        controlArea.addChild(control);
        row.addChildren(label, controlArea);
        return row;
    }

    /**
     * The button is 9 by 13 and shows the action's tooltip, or its label when there is no tooltip.
     */
    private static UIElement actionRow(
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiActionElement action,
        Map<String, UIElement> registry
    ) {
        UIElement row = baseRow(action, registry);
        Label label = fieldLabel(action, registry);
        UIElement controlArea = controlArea(action.id(), registry);
        Button button = new Button();
        button.noText();
        button.addClass("synaxis-action-button");
        button.layout(layout -> {
            layout.width(9f);
            layout.height(13f);
            layout.paddingAll(0f);
        });
        button.style(style -> style.tooltips(action.tooltip().orElse(action.label())));
        styleButton(button,
            SynaxisGuiTextures.SMALL_BUTTON_YES.texture(),
            SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture(),
            SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture());
        // Without a command the button is made inactive instead of being given an empty click
        // handler.
        action.command().ifPresentOrElse(
            command -> button.setOnClick(event -> LdLibCommandBridge.invokeUnit(blockEntity, player, command)),
            () -> button.setActive(false));
        register(registry, action.id() + "_button", button);
        controlArea.addChild(button);
        row.addChildren(label, controlArea);
        return row;
    }

    /**
     * Starts with empty text and leaves filling and updating it to bindReadonly. flexShrink 0
     * keeps it 96 wide even when the row is tight.
     */
    private static UIElement readonly(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        UiFieldElement field
    ) {
        Label value = new Label();
        value.setText(Component.empty());
        applyRollingText(value, 16771235, Horizontal.LEFT);
        value.layout(layout -> {
            layout.height(13f);
            layout.width(96f);
            layout.flexShrink(0f);
        });
        LdLibBindingFactory.bindReadonly(subscriptions, value, blockEntity, field);
        return value;
    }

    /**
     * Same as number except for the _input id suffix and the binding used. Both are wrapped with a
     * unit label only when the display defines one.
     */
    private static UIElement text(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        TextField textField = textField(field.id() + "_input");
        LdLibBindingFactory.bindText(subscriptions, textField, blockEntity, player, field);
        return withOptionalUnit(textField, field);
    }

    private static UIElement number(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        TextField textField = textField(field.id() + "_number");
        LdLibBindingFactory.bindNumber(subscriptions, textField, blockEntity, player, field);
        return withOptionalUnit(textField, field);
    }

    private static UIElement toggle(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        // Base and hover textures are empty, so only the red unmarked or green marked texture
        // shows the current state.
        Toggle toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style
            .baseTexture(IGuiTexture.EMPTY)
            .hoverTexture(IGuiTexture.EMPTY)
            .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
            .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture())
        );
        toggle.layout(layout -> {
            layout.height(13f);
            layout.width(9f);
            layout.paddingAll(0f);
        });
        LdLibBindingFactory.bindToggle(subscriptions, toggle, blockEntity, player, field);
        return toggle;
    }

    private static UIElement option(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field
    ) {
        // Finds the option set first and then passes it to a generic helper, so the wildcard type
        // gets a name T that the selector and binding can share.
        OptionSet<?> options = resolveOptions(field);
        return typedOption(subscriptions, blockEntity, player, field, options);
    }

    private static <T> UIElement typedOption(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        OptionSet<T> options
    ) {
        Selector<T> selector = new Selector<>();
        selector.setCandidates(options.values());
        // A null candidate is shown as "---". Otherwise the field's display override is used when
        // present, and the option set's own label is used when it is not.
        selector.setCandidateUIProvider(value -> optionLabel(value == null
            ? Component.literal("---")
            : field.display().optionLabel(value).orElseGet(() -> options.label((T) value))));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        // The drop-down lists at most 6 entries in a 42-high scroll view and closes once a value
        // is picked.
        selector.selectorStyle(style -> style
            .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
            .maxItemCount(6)
            .scrollerViewHeight(42f)
            .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.height(13f);
            layout.width(96f);
            layout.paddingAll(0f);
        });
        LdLibBindingFactory.bindOption(subscriptions, selector, blockEntity, player, field, options);
        return selector;
    }

    /**
     * Builds one centred, hover-rolling entry for the selector's candidate list.
     */
    private static Label optionLabel(Component text) {
        Label label = new Label();
        label.setText(text);
        applyRollingText(label, 4016486, Horizontal.CENTER);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(13f);
        });
        return label;
    }

    private static UIElement vector3(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        Map<String, UIElement> registry
    ) {
        // VECTOR3 fields must carry a Vector3Access; without one the row cannot be built and
        // IllegalArgumentException is thrown.
        Vector3Access<?> access = field.vectorAccess()
            .orElseThrow(() -> new IllegalArgumentException("Missing Vector3Access for " + field.id()));
        return typedVector3(subscriptions, blockEntity, player, field, access, registry);
    }

    private static <T> UIElement typedVector3(
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        Vector3Access<T> access,
        Map<String, UIElement> registry
    ) {
        // flex 1 lets the row grow inside the control area. Six children of 5 + 19 width each
        // pair, with five gaps of 1, take 77 of the 96 available.
        UIElement vector = new UIElement()
            .setId(field.id() + "_vector")
            .layout(layout -> {
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(1f);
                layout.height(13f);
                layout.flex(1f);
            });
        register(registry, field.id() + "_vector", vector);
        // Call order sets the left-to-right order X, Y, Z.
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.X, registry);
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.Y, registry);
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.Z, registry);
        return vector;
    }

    /**
     * Axis names are lower-cased with Locale.ROOT so the ids and visible letters do not depend on
     * the user's locale. For field "pos" and axis X this registers pos_x for the input and
     * pos_x_label for the label.
     */
    private static <T> void addAxis(
        UIElement vector,
        UiSubscriptionBag subscriptions,
        NetworkBlockEntityAccess blockEntity,
        Player player,
        UiFieldElement field,
        Vector3Access<T> access,
        LdLibBindingFactory.Axis axis,
        Map<String, UIElement> registry
    ) {
        String axisName = axis.name().toLowerCase(java.util.Locale.ROOT);
        Label axisLabel = new Label();
        axisLabel.setText(Component.literal(axisName));
        axisLabel.addClass("synaxis-vector-axis-label");
        applyPresetLabelText(axisLabel, Horizontal.CENTER);
        axisLabel.layout(layout -> {
            layout.width(5f);
            layout.height(13f);
        });
        TextField input = textField(field.id() + "_" + axisName);
        input.layout(layout -> {
            layout.height(10f);
            layout.width(19f);
            layout.minWidth(19f);
        });
        LdLibBindingFactory.bindVectorAxis(subscriptions, input, blockEntity, player, field, access, axis);
        register(registry, field.id() + "_" + axisName + "_label", axisLabel);
        register(registry, field.id() + "_" + axisName, input);
        vector.addChildren(axisLabel, input);
    }

    /**
     * Returns the input unchanged when there is no unit. Otherwise it returns a 96-wide row
     * holding the input, narrowed to 73, then gap 3, then a 20-wide unit label, which adds up to
     * 96.
     */
    private static UIElement withOptionalUnit(UIElement input, UiFieldElement field) {
        if (field.display().unit().isEmpty()) {
            return input;
        }
        UIElement container = new UIElement()
            .layout(layout -> {
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(3f);
                layout.height(13f);
                layout.width(96f);
            });
        // Overrides the 96 width that textField set, so the unit label fits beside the input.
        input.layout(layout -> {
            layout.height(10f);
            layout.width(73f);
            layout.flexShrink(0f);
            layout.minWidth(32f);
        });
        Label unit = new Label();
        unit.setText(field.display().unit().orElse(Component.empty()));
        applyPresetLabelText(unit, Horizontal.LEFT);
        unit.layout(layout -> {
            layout.width(20f);
            layout.height(10f);
        });
        return container.addChildren(input, unit);
    }

    /**
     * The row takes the element's own id in the registry. The tooltip is put on the row and again
     * on the label, so hovering either one shows it.
     */
    private static UIElement baseRow(UiElementDef element, Map<String, UIElement> registry) {
        UIElement row = new UIElement()
            .setId(element.id())
            .addClass("synaxis-field-row")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(13f);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4f);
            });
        element.tooltip().ifPresent(tooltip -> row.style(style -> style.tooltips(tooltip)));
        register(registry, element.id(), row);
        return row;
    }

    /**
     * The label is set to 96 wide and does not shrink, which keeps every row's control column
     * lined up.
     */
    private static Label fieldLabel(UiElementDef element, Map<String, UIElement> registry) {
        Label label = new Label();
        label.setId(element.id() + "_label");
        label.addClass("synaxis-field-label");
        label.setText(element.label());
        applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(labelWidth(element));
            layout.height(13f);
            layout.flexShrink(0f);
        });
        element.tooltip().ifPresent(tooltip -> label.style(style -> style.tooltips(tooltip)));
        register(registry, element.id() + "_label", label);
        return label;
    }

    /**
     * Clips its child to 96 by 13, so an oversized control cannot draw over neighbouring rows.
     */
    private static UIElement controlArea(String id, Map<String, UIElement> registry) {
        UIElement control = new UIElement()
            .setId(id + "_control")
            .addClass("synaxis-field-control")
            .layout(layout -> {
                layout.width(96f);
                layout.height(13f);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.flexShrink(0f);
            });
        control.style(style -> style.overflowVisible(false));
        register(registry, id + "_control", control);
        return control;
    }

    /**
     * Shared base for text, number and vector inputs. Callers such as withOptionalUnit and addAxis
     * adjust the width afterwards.
     */
    private static TextField textField(String id) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
        textField.textFieldStyle(style -> style
            .textColor(4016486)
            .cursorColor(4016486)
            .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
            .textShadow(false)
            .fontSize(8f));
        textField.layout(layout -> {
            layout.height(10f);
            layout.width(96f);
            layout.minWidth(32f);
            layout.paddingHorizontal(2f);
            layout.paddingVertical(1f);
        });
        return textField;
    }

    /**
     * Options set explicitly on the field take priority. Otherwise, when the key's fallback is an
     * enum constant, every constant of that enum becomes an option. getDeclaringClass is used
     * because it gives the enum type even for constants that have their own class body. With
     * neither, IllegalArgumentException is thrown.
     */
    private static OptionSet<?> resolveOptions(UiFieldElement field) {
        if (field.options().isPresent()) {
            return field.options().get();
        }
        if (field.key().fallback() instanceof Enum<?> fallback) {
            return OptionSet.enumOf((Class) fallback.getDeclaringClass());
        }
        throw new IllegalArgumentException("Missing OptionSet for " + field.id());
    }

    /**
     * Uses put, so a duplicate id replaces the element registered earlier.
     */
    private static void register(Map<String, UIElement> registry, String id, UIElement element) {
        registry.put(id, element);
    }

    private static float labelWidth(UiElementDef element) {
        if (element instanceof UiFieldElement field && field.type() == UiControlType.VECTOR3) {
            return 96f;
        }
        return 96f;
    }

    /**
     * Rebuilds the label's current text as a bold copy, so the text must be set before this is
     * called; text set afterwards is not bolded. The rest matches applyRollingText with the preset
     * colour.
     */
    static void applyPresetLabelText(Label label, Horizontal align) {
        label.setText(label.getText().copy().withStyle(net.minecraft.ChatFormatting.BOLD));
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0f)
            .textColor(PRESET_LABEL_COLOR)
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    /**
     * Fixed-size text that rolls on hover instead of wrapping. Disabled overflow keeps the rolling
     * text inside the label's bounds.
     */
    private static void applyRollingText(Label label, int color, Horizontal align) {
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0f)
            .textColor(color)
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    /**
     * Sets the button's base, hover and pressed textures in one call.
     */
    private static void styleButton(Button button, IGuiTexture base, IGuiTexture hover, IGuiTexture pressed) {
        button.buttonStyle(style -> style.baseTexture(base).hoverTexture(hover).pressedTexture(pressed));
    }
}
