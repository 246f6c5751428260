/*
 * Builds the LDLib element tree for a block entity's settings screen. It makes a fixed-size root,
 * tab header, background and content area, then pages, groups and one row per UI element
 * definition. row sends field definitions to a control builder picked by control type and action
 * definitions to a button builder, and each control gets its live binding from LdLibBindingFactory
 * through a UiSubscriptionBag. Builders that take a registry map store each element they create
 * under its id or a suffixed id such as "_label", "_control" or "_widget", so callers can find
 * elements later. Shared helpers give labels and inputs the same 8-size, shadowless, non-adaptive
 * text style.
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

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Stateless holder of static builders; the private constructor keeps it from being instantiated.
 */
public final class LdLibPresetFactory {
    static final int PRESET_LABEL_COLOR = 0xFFFFFF;
    /**
     * -1 has all 32 bits set, so this is 0xFFFFFFFF as an int, unlike the 24-bit label colour
     * above.
     */
    static final int PRESET_OPTION_DROPDOWN_COLOR = -1;
    /**
     * Used for text typed into fields and for the selected value shown in a selector's preview.
     */
    static final int PRESET_OPTION_FIELD_COLOR = 0x3D4966;

    private LdLibPresetFactory() {
    }

    /**
     * The width 22 + 196 + 24 = 242 matches the content area's 22-pixel left offset, its 196-pixel
     * width and a 24-pixel right margin; the header and background use the same sum.
     */
    public static UIElement root() {
        return new UIElement()
                .setId("synaxis_root")
                .addClass("synaxis-root")
                .layout(layout -> layout.width(22 + 196 + 24)
                        .height(220)
                        .gapAll(0)
                        .flexDirection(FlexDirection.COLUMN));
    }

    /**
     * A 30-pixel strip across the full 242-pixel width; the background below it adds the same 30
     * to its 180-pixel body height.
     */
    public static UIElement tabHeader() {
        return new UIElement()
                .setId("synaxis_tab_header")
                .addClass("synaxis-tab-header")
                .layout(layout -> layout.positionType(TaffyPosition.RELATIVE)
                        .left(0)
                        .width(22 + 196 + 24)
                        .height(30))
                .style(style -> style.backgroundTexture(SynaxisGuiTextures.TAB_BAR.texture()));
    }

    /**
     * Height 180 + 30 = 210 covers the 180-pixel body plus the 30-pixel tab header.
     */
    public static UIElement background() {
        return new UIElement()
                .setId("synaxis_background")
                .addClass("synaxis-background")
                .layout(layout -> layout.width(22 + 196 + 24)
                        .height(180 + 30)
                        .positionType(TaffyPosition.RELATIVE))
                .style(style -> style.backgroundTexture(SynaxisGuiTextures.SIMPLE_BACKGROUND_QUARTER.texture()));
    }

    /**
     * Absolute positioning at (22, 4) takes the content out of the flex flow so it sits over the
     * background; its height of 180 - 2 = 178 stays inside the 180-pixel body.
     */
    public static UIElement contentArea() {
        return new UIElement()
                .setId("synaxis_content")
                .addClass("synaxis-content")
                .layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE)
                        .left(22)
                        .top(4)
                        .width(196)
                        .height(180 - 2)
                        .flexDirection(FlexDirection.COLUMN)
                        .gapAll(4));
    }

    /**
     * Full-width column that grows with its children and is registered under its own id.
     */
    public static UIElement page(String id, Map<String, UIElement> registry) {
        UIElement page = new UIElement()
                .setId(id)
                .addClass("synaxis-page")
                .layout(layout -> layout.widthPercent(100)
                        .heightAuto()
                        .gapAll(4)
                        .flexDirection(FlexDirection.COLUMN));
        register(registry, id, page);
        return page;
    }

    /**
     * Same column as a page, with a bold left-aligned 13-pixel title label as its first child.
     */
    public static UIElement group(String id, Component title, Map<String, UIElement> registry) {
        UIElement group = new UIElement()
                .setId(id)
                .addClass("synaxis-group")
                .layout(layout -> layout.widthPercent(100)
                        .heightAuto()
                        .gapAll(4)
                        .flexDirection(FlexDirection.COLUMN));
        var header = new Label();
        // Text is set before applyPresetLabelText because that helper bolds a copy of the current
        // text; text set afterwards would not be bold.
        header.setText(title);
        applyPresetLabelText(header, Horizontal.LEFT);
        header.layout(layout -> layout.widthPercent(100)
                .height(13));
        group.addChild(header);
        register(registry, id, group);
        return group;
    }

    /**
     * Icon-only 18×18 tab button whose title appears only as a tooltip; it starts in the
     * unselected style.
     */
    public static Button tabButton(String id, Component title, int index, Map<String, UIElement> registry) {
        var button = new Button();
        button.setId(id);
        button.noText();
        button.addClass("synaxis-tab-button");
        // Buttons step 22 pixels apart from x = 38, so index 0 sits at 38, index 1 at 60 and index
        // 2 at 82, leaving a 4-pixel gap between 18-pixel buttons.
        button.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE)
                .left(38 + index * 22)
                .top(4)
                .width(18)
                .height(18)
                .paddingAll(0));
        button.style(style -> style.tooltips(title));
        styleTabButton(button, false);
        register(registry, id, button);
        return button;
    }

    /**
     * Callers re-run this when the selected tab changes, since the button keeps whatever textures
     * were last applied.
     */
    public static void styleTabButton(Button button, boolean selected) {
        if (selected) {
            // A selected tab uses the pressed texture for every state, so it looks held down
            // whether or not it is hovered.
            styleButton(
                    button,
                    SynaxisGuiTextures.TOOL_DOWN.texture(),
                    SynaxisGuiTextures.TOOL_DOWN.texture(),
                    SynaxisGuiTextures.TOOL_DOWN.texture());
        } else {
            styleButton(
                    button,
                    SynaxisGuiTextures.TOOL.texture(),
                    SynaxisGuiTextures.TOOL_DOWN.texture(),
                    SynaxisGuiTextures.TOOL_DOWN.texture());
        }
    }

    /**
     * Entry point for one definition row: field definitions get a bound control and action
     * definitions get a command button. Any other definition type throws IllegalArgumentException.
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
     * Lays out a 96-pixel label and a 96-pixel control area side by side, then builds the control
     * that matches the field's control type.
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
        // The switch expression covers every UiControlType constant, so adding a constant forces a
        // new case here. ACTION is rejected because actions go through actionRow.
        UIElement control = switch (field.type()) {
            case READONLY -> readonly(subscriptions, blockEntity, field);
            case TEXT -> text(subscriptions, blockEntity, player, field);
            case NUMBER -> number(subscriptions, blockEntity, player, field);
            case TOGGLE -> toggle(subscriptions, blockEntity, player, field);
            case OPTION -> option(subscriptions, blockEntity, player, field);
            case VECTOR3 -> vector3(subscriptions, blockEntity, player, field, registry);
            case ACTION -> throw new IllegalArgumentException("Field row cannot render ACTION");
        };
        // The value tooltip goes on the control itself, on top of the row-level tooltip that
        // baseRow set.
        applyValueTooltip(field, control);
        // The widget is registered as id + "_widget", apart from the row (id), label (id +
        // "_label") and control area (id + "_control").
        register(registry, field.id() + "_widget", control);
        controlArea.addChild(control);
        row.addChildren(label, controlArea);
        return row;
    }

    /**
     * Same row shape as fieldRow, but the control is a small confirm button that runs the action's
     * command.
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
        var button = new Button();
        button.noText();
        button.addClass("synaxis-action-button");
        button.layout(layout -> layout.width(9)
                .height(13)
                .paddingAll(0));
        // Tooltip fallback order: value tooltip, then general tooltip, then the action's label, so
        // the button always has a tooltip.
        button.style(style -> style.tooltips(action.valueTooltip()
                .or(action::tooltip)
                .orElse(action.label())));
        styleButton(
                button,
                SynaxisGuiTextures.SMALL_BUTTON_YES.texture(),
                SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture(),
                SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture());
        // With no command the button is made inactive and gets no click handler; with one, each
        // click invokes it through LdLibCommandBridge.
        action.command().ifPresentOrElse(
                command -> button.setOnClick(event -> LdLibCommandBridge.invokeUnit(blockEntity, player, command)),
                () -> button.setActive(false));
        register(registry, action.id() + "_button", button);
        controlArea.addChild(button);
        row.addChildren(label, controlArea);
        return row;
    }

    /**
     * Displays a value the player cannot edit. It starts empty and the binding fills and updates
     * the text.
     */
    private static UIElement readonly(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            UiFieldElement field
    ) {
        var value = new Label();
        value.setText(Component.empty());
        applyRollingText(value, 0xFFE8A3, Horizontal.LEFT);
        // A fixed 96-pixel width that does not shrink fills the 96-pixel control area exactly.
        value.layout(layout -> layout.height(13)
                .width(96)
                .flexShrink(0));
        LdLibBindingFactory.bindReadonly(subscriptions, value, blockEntity, field);
        return value;
    }

    /**
     * Free-text input whose id ends in "_input". It is wrapped with a unit label when the field's
     * display defines one.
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

    /**
     * Numeric input with an id ending in "_number"; parsing and write-back happen in bindNumber.
     * It is wrapped with a unit label like text inputs.
     */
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
        // Base and hover textures are empty, so only the state textures show: red when unmarked,
        // green when marked.
        var toggle = new Toggle();
        toggle.noText();
        toggle.toggleStyle(style -> style.baseTexture(IGuiTexture.EMPTY)
                .hoverTexture(IGuiTexture.EMPTY)
                .unmarkTexture(SynaxisGuiTextures.SMALL_BUTTON_RED.texture())
                .markTexture(SynaxisGuiTextures.SMALL_BUTTON_GREEN.texture()));
        toggle.layout(layout -> layout.height(13)
                .width(9)
                .paddingAll(0));
        LdLibBindingFactory.bindToggle(subscriptions, toggle, blockEntity, player, field);
        return toggle;
    }

    /**
     * Resolves the candidate set first, then passes it to typedOption so the wildcard type is
     * captured as a single T.
     */
    private static UIElement option(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            UiFieldElement field
    ) {
        OptionSet<?> options = resolveOptions(field);
        return typedOption(subscriptions, blockEntity, player, field, options);
    }

    @SuppressWarnings("unchecked")
    private static <T> UIElement typedOption(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            UiFieldElement field,
            OptionSet<T> options
    ) {
        // PresetSelector restyles the preview after every value change, so the selected text keeps
        // the field colour.
        Selector<T> selector = presetSelector();
        selector.setCandidates(options.values());
        // A null candidate shows "---" with no tooltip. Otherwise the display's per-option label
        // wins over the OptionSet's own label, and the display's tooltip is used when present.
        selector.setCandidateUIProvider(value -> optionLabel(
                value == null
                        ? Component.literal("---")
                        : field.display().optionLabel(value).orElseGet(() -> options.label(value)),
                value == null ? Optional.empty() : field.display().optionTooltip(value),
                PRESET_OPTION_DROPDOWN_COLOR));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        // At most six entries show at once in a scroller 42 pixels high, and picking an entry
        // closes the dropdown.
        selector.selectorStyle(style -> style.focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(6)
                .scrollerViewHeight(42.0f)
                .closeAfterSelect(true));
        selector.layout(layout -> layout.height(13)
                .width(96)
                .paddingAll(0));
        LdLibBindingFactory.bindOption(subscriptions, selector, blockEntity, player, field, options);
        return selector;
    }

    /**
     * Package-visible so other builders get the same preview restyling on value changes.
     */
    static <T> Selector<T> presetSelector() {
        return new PresetSelector<>();
    }

    /**
     * Dropdown-coloured, centred label with no tooltip, for callers outside this class that fill
     * selector lists.
     */
    static Label selectorDropdownLabel(Component text) {
        return optionLabel(text, Optional.empty(), PRESET_OPTION_DROPDOWN_COLOR);
    }

    /**
     * Full-width, 13-pixel, centred label. A tooltip is added only when one is present.
     */
    private static Label optionLabel(
            Component text,
            Optional<Component> tooltip,
            int textColor
    ) {
        Label label = new Label();
        label.setText(text);
        applyRollingText(label, textColor, Horizontal.CENTER);
        label.layout(layout -> layout.widthPercent(100)
                .height(13));
        tooltip.ifPresent(value -> label.style(style -> style.tooltips(value)));
        return label;
    }

    /**
     * Throws IllegalArgumentException naming the field when no Vector3Access is given. Otherwise
     * the unchecked cast lets the generic builder run with a concrete type parameter.
     */
    @SuppressWarnings("unchecked")
    private static UIElement vector3(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            UiFieldElement field,
            Map<String, UIElement> registry
    ) {
        Vector3Access<?> access = field.vectorAccess()
                .orElseThrow(() -> new IllegalArgumentException("Missing Vector3Access for " + field.id()));
        return typedVector3(subscriptions, blockEntity, player, field, (Vector3Access<Object>) access, registry);
    }

    private static <T> UIElement typedVector3(
            UiSubscriptionBag subscriptions,
            NetworkBlockEntityAccess blockEntity,
            Player player,
            UiFieldElement field,
            Vector3Access<T> access,
            Map<String, UIElement> registry
    ) {
        // The container takes the remaining space (flex 1) and keeps its axis children vertically
        // centred with 1-pixel gaps.
        UIElement vector = new UIElement()
                .setId(field.id() + "_vector")
                .layout(layout -> layout.flexDirection(FlexDirection.ROW)
                        .alignItems(AlignItems.CENTER)
                        .gapAll(1)
                        .height(13)
                        .flex(1));
        register(registry, field.id() + "_vector", vector);
        // Axes are added in X, Y, Z order, which is their left-to-right order on screen.
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.X, registry);
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.Y, registry);
        addAxis(vector, subscriptions, blockEntity, player, field, access, LdLibBindingFactory.Axis.Z, registry);
        return vector;
    }

    /**
     * Adds a label and input pair for one axis. Both are registered: the input as id + "_x" (or
     * "_y", "_z") and the label with "_label" appended.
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
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the names and
        // ids are always "x", "y" and "z".
        String axisName = axis.name().toLowerCase(Locale.ROOT);
        var axisLabel = new Label();
        axisLabel.setText(Component.literal(axisName));
        axisLabel.addClass("synaxis-vector-axis-label");
        applyPresetLabelText(axisLabel, Horizontal.CENTER);
        axisLabel.layout(layout -> layout.width(5)
                .height(13));
        TextField input = textField(field.id() + "_" + axisName);
        // Width 19 with min width 19 stops the input from shrinking. Three axes take 3 × (5 + 19)
        // plus 5 gaps of 1 pixel, or 77 pixels.
        input.layout(layout -> layout.height(10)
                .width(19)
                .minWidth(19));
        LdLibBindingFactory.bindVectorAxis(subscriptions, input, blockEntity, player, field, access, axis);
        register(registry, field.id() + "_" + axisName + "_label", axisLabel);
        register(registry, field.id() + "_" + axisName, input);
        vector.addChildren(axisLabel, input);
    }

    /**
     * Without a unit the input is returned unchanged at its 96-pixel default. With one, input and
     * unit share a 96-pixel row.
     */
    private static UIElement withOptionalUnit(UIElement input, UiFieldElement field) {
        if (field.display().unit().isEmpty()) {
            return input;
        }
        UIElement container = new UIElement()
                .layout(layout -> layout.flexDirection(FlexDirection.ROW)
                        .alignItems(AlignItems.CENTER)
                        .gapAll(3)
                        .height(13)
                        .width(96));
        // The input shrinks to 73 so that 73 + 3 gap + 20 unit = 96 fits the control area exactly.
        input.layout(layout -> layout.height(10)
                .width(73)
                .flexShrink(0)
                .minWidth(32));
        var unit = new Label();
        unit.setText(field.display().unit().orElse(Component.empty()));
        applyPresetLabelText(unit, Horizontal.LEFT);
        unit.layout(layout -> layout.width(20)
                .height(10));
        return container.addChildren(input, unit);
    }

    /**
     * The row gets the id itself, so a page or group registered under the same id in the same map
     * would be replaced.
     */
    private static UIElement baseRow(UiElementDef element, Map<String, UIElement> registry) {
        UIElement row = new UIElement()
                .setId(element.id())
                .addClass("synaxis-field-row")
                .layout(layout -> layout.widthPercent(100)
                        .height(13)
                        .flexDirection(FlexDirection.ROW)
                        .alignItems(AlignItems.CENTER)
                        .gapAll(4));
        // A general tooltip covers the whole row; label and control may set more specific ones
        // over it.
        element.tooltip().ifPresent(tooltip -> row.style(style -> style.tooltips(tooltip)));
        register(registry, element.id(), row);
        return row;
    }

    /**
     * Fixed-width, non-shrinking label. Its tooltip prefers the label-specific tooltip and falls
     * back to the general one.
     */
    private static Label fieldLabel(UiElementDef element, Map<String, UIElement> registry) {
        var label = new Label();
        label.setId(element.id() + "_label");
        label.addClass("synaxis-field-label");
        label.setText(element.label());
        applyPresetLabelText(label, Horizontal.LEFT);
        label.layout(layout -> layout.width(labelWidth(element))
                .height(13)
                .flexShrink(0));
        element.labelTooltip()
                .or(element::tooltip)
                .ifPresent(tooltip -> label.style(style -> style.tooltips(tooltip)));
        register(registry, element.id() + "_label", label);
        return label;
    }

    /**
     * When only a general tooltip exists, the row, label and control all show that same text.
     */
    private static void applyValueTooltip(UiElementDef element, UIElement control) {
        element.valueTooltip()
                .or(element::tooltip)
                .ifPresent(tooltip -> control.style(style -> style.tooltips(tooltip)));
    }

    /**
     * A fixed 96×13 slot that does not shrink, so every control column lines up across rows.
     */
    private static UIElement controlArea(String id, Map<String, UIElement> registry) {
        UIElement control = new UIElement()
                .setId(id + "_control")
                .addClass("synaxis-field-control")
                .layout(layout -> layout.width(96)
                        .height(13)
                        .flexDirection(FlexDirection.ROW)
                        .alignItems(AlignItems.CENTER)
                        .flexShrink(0));
        // Turning overflow visibility off clips content that is wider than the 96-pixel slot.
        control.style(style -> style.overflowVisible(false));
        register(registry, id + "_control", control);
        return control;
    }

    /**
     * Shared input styling. The default 96-pixel width fills a control area; withOptionalUnit and
     * addAxis replace it with their own sizes after this returns.
     */
    private static TextField textField(String id) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(SynaxisGuiTextures.inputBackground()));
        textField.textFieldStyle(style -> style
                .textColor(PRESET_OPTION_FIELD_COLOR)
                .cursorColor(PRESET_OPTION_FIELD_COLOR)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .textShadow(false)
                .fontSize(8));
        textField.layout(layout -> layout.height(10)
                .width(96)
                .minWidth(32)
                .paddingHorizontal(2)
                .paddingVertical(1));
        return textField;
    }

    /**
     * Explicit options take priority. Otherwise, if the key's fallback value is an enum constant,
     * every constant of its declaring enum becomes a candidate. getDeclaringClass also handles
     * constants that have their own class bodies.
     */
    private static OptionSet<?> resolveOptions(UiFieldElement field) {
        if (field.options().isPresent()) {
            return field.options().get();
        }
        if (field.key().fallback() instanceof Enum<?> fallback) {
            return OptionSet.enumOf(fallback.getDeclaringClass());
        }
        // Reached when there are no explicit options and no enum fallback to derive them from.
        throw new IllegalArgumentException("Missing OptionSet for " + field.id());
    }

    /**
     * A plain map put, so a second element with the same id replaces the first.
     */
    private static void register(Map<String, UIElement> registry, String id, UIElement element) {
        registry.put(id, element);
    }

    /**
     * Both branches give 96, matching the control area's width.
     */
    private static float labelWidth(UiElementDef element) {
        if (element instanceof UiFieldElement field && field.type() == UiControlType.VECTOR3) {
            return 96;
        }
        return 96;
    }

    /**
     * Bolds a copy of whatever text the label holds now, so it must run after setText. Apart from
     * that it matches applyRollingText with the preset label colour.
     */
    static void applyPresetLabelText(Label label, Horizontal align) {
        label.setText(label.getText().copy().withStyle(ChatFormatting.BOLD));
        label.textStyle(style -> style.adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0f)
                .textColor(PRESET_LABEL_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    /**
     * Text sizing is fixed to the element rather than adaptive, using the HOVER_ROLL wrap mode at
     * roll speed 1.0 with vertical centring.
     */
    private static void applyRollingText(Label label, int color, Horizontal align) {
        label.textStyle(style -> style.adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0f)
                .textColor(color)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    /**
     * Walks the preview and all its descendants and restyles every Label found in the field
     * colour, so the shown value differs in colour from the dropdown entries.
     */
    private static void applySelectorPreviewTextColor(Selector<?> selector) {
        selector.preview.selfAndAllChildren()
                .filter(Label.class::isInstance)
                .map(Label.class::cast)
                .forEach(label -> applyRollingText(label, PRESET_OPTION_FIELD_COLOR, Horizontal.CENTER));
    }

    /**
     * Sets the base, hover and pressed textures together.
     */
    private static void styleButton(
            Button button,
            IGuiTexture base,
            IGuiTexture hover,
            IGuiTexture pressed
    ) {
        button.buttonStyle(style -> style.baseTexture(base)
                .hoverTexture(hover)
                .pressedTexture(pressed));
    }

    // Re-applies the preview text styling each time the selected value changes.
    private static final class PresetSelector<T> extends Selector<T> {
        @Override
        public Selector<T> setValue(T value, boolean notify) {
            // The superclass runs first and the preview labels are restyled after it, so the
            // styling applies to the labels present once the new value is set.
            Selector<T> result = super.setValue(value, notify);
            applySelectorPreviewTextColor(this);
            return result;
        }
    }
}
