/*
 * Builds an immutable description of a settings screen as pages of named groups holding field and
 * action elements, plus a list of LdLibUiBehavior objects. Builder tracks a current page and
 * group. Each field or action call creates an element builder and registers its built element in
 * the current group at once. Every later setter on that element builder rebuilds the element and
 * swaps it in place by its registered id. Element builders forward page, group and element calls
 * to the parent, so one fluent chain can describe the whole screen, and build() drops empty groups
 * and pages.
 */
package com.brabefen.synaxis.foundation.ui;

import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehavior;
import com.brabefen.synaxis.foundation.ui.vector.Vector3Access;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public final class UiSchema {
    /**
     * Shared instance that Builder.build returns when there are neither pages nor behaviors.
     */
    public static final UiSchema EMPTY = new UiSchema(List.of(), List.of());

    private final List<UiPage> pages;
    private final List<LdLibUiBehavior> behaviors;

    private UiSchema(List<UiPage> pages, List<LdLibUiBehavior> behaviors) {
        // List.copyOf gives unmodifiable lists and rejects null entries, so the accessors can hand
        // these lists out directly.
        this.pages = List.copyOf(pages);
        this.behaviors = List.copyOf(behaviors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<UiPage> pages() {
        return pages;
    }

    public List<LdLibUiBehavior> behaviors() {
        return behaviors;
    }

    /**
     * Flattens in display order: pages in order, then each page's groups, then each group's
     * elements.
     */
    public List<UiElementDef> elements() {
        return pages.stream()
            .flatMap(page -> page.groups().stream())
            .flatMap(group -> group.elements().stream())
            .toList();
    }

    /**
     * Checks pages only, so a schema holding behaviors but no pages still reports empty.
     */
    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public static final class Builder {
        /**
         * LinkedHashMap keeps pages in the order they were first named; selecting an existing page
         * again does not move it.
         */
        private final Map<String, PageBuilder> pages = new LinkedHashMap<>();
        private final List<LdLibUiBehavior> behaviors = new ArrayList<>();
        /**
         * Elements added before any page or group call land in group General of page General.
         */
        private String currentPage = "General";
        private String currentGroup = "General";

        public Builder page(String page) {
            return page(page, Component.literal(page));
        }

        public Builder page(String id, Component label) {
            currentPage = requireText(id, "page");
            // Selecting a page resets the current group to one named after the page, so fields
            // added right after page("Audio") go to group Audio on page Audio.
            currentGroup = currentPage;
            // Overwrites the label on every call, so re-selecting a page through page(String)
            // resets its label to the literal id.
            pageBuilder(currentPage).label(label);
            return this;
        }

        public Builder pageKey(String id, String key, Object... args) {
            return page(id, SynaxisUiText.text(key, args));
        }

        public Builder group(String group) {
            return group(group, Component.literal(group));
        }

        public Builder group(String id, Component label) {
            currentGroup = requireText(id, "group");
            // Creates the group under the current page if absent and overwrites its label;
            // group(String) passes a literal of the id.
            pageBuilder(currentPage).group(currentGroup).label(label);
            return this;
        }

        public Builder groupKey(String id, String key, Object... args) {
            return group(id, SynaxisUiText.text(key, args));
        }

        public FieldBuilder readonly(StateKey<?> key) {
            return field(UiControlType.READONLY, key);
        }

        public FieldBuilder text(StateKey<?> key) {
            return field(UiControlType.TEXT, key);
        }

        public FieldBuilder toggle(StateKey<?> key) {
            return field(UiControlType.TOGGLE, key);
        }

        public FieldBuilder number(StateKey<?> key) {
            return field(UiControlType.NUMBER, key);
        }

        public <T extends Enum<T>> FieldBuilder option(StateKey<T> key, Class<T> enumClass) {
            return option(key, OptionSet.enumOf(enumClass));
        }

        public <T> FieldBuilder option(StateKey<T> key, OptionSet<T> options) {
            // field registers the element first; options then calls replace, which swaps in a
            // version that carries the option set.
            FieldBuilder builder = field(UiControlType.OPTION, key);
            builder.options(options);
            return builder;
        }

        public <T> FieldBuilder vector3(StateKey<T> key, Vector3Access<T> access) {
            FieldBuilder builder = field(UiControlType.VECTOR3, key);
            builder.vectorAccess(access);
            return builder;
        }

        public ActionBuilder action(String id) {
            // The id is checked before the builder exists, so a blank id registers nothing.
            ActionBuilder builder = new ActionBuilder(this, currentPage, currentGroup, requireText(id, "id"));
            // Registration happens immediately, so an action with no further settings still
            // appears, labelled with its id.
            pageBuilder(currentPage).group(currentGroup).add(builder.build());
            return builder;
        }

        public Builder behavior(LdLibUiBehavior behavior) {
            behaviors.add(Objects.requireNonNull(behavior, "behavior"));
            return this;
        }

        public UiSchema build() {
            // PageBuilder.build already drops groups with no elements; pages left with no groups
            // are dropped here.
            List<UiPage> builtPages = pages.values().stream()
                .map(PageBuilder::build)
                .filter(page -> !page.groups().isEmpty())
                .toList();
            if (builtPages.isEmpty() && behaviors.isEmpty()) return EMPTY;
            return new UiSchema(builtPages, behaviors);
        }

        private FieldBuilder field(UiControlType type, StateKey<?> key) {
            // Captures the current page and group now, so later page or group calls do not move
            // this element.
            FieldBuilder builder = new FieldBuilder(this, currentPage, currentGroup, type, key);
            pageBuilder(currentPage).group(currentGroup).add(builder.build());
            return builder;
        }

        private PageBuilder pageBuilder(String page) {
            // On first use the page is created with a literal label of its id.
            return pages.computeIfAbsent(page, PageBuilder::new);
        }
    }

    /**
     * Shared setter logic for element builders; T is the concrete subclass, so chained calls keep
     * their type.
     */
    public abstract static class ElementBuilder<T extends ElementBuilder<T>> {
        protected final Builder parent;
        protected final String page;
        protected final String group;
        protected String id;
        /**
         * Id under which the element currently sits in its group. It differs from id only while an
         * id change is in progress, and replace uses it to find the old entry.
         */
        protected String registeredId;
        protected Component label = Component.empty();
        protected Optional<Component> tooltip = Optional.empty();
        protected Optional<Component> labelTooltip = Optional.empty();
        protected Optional<Component> valueTooltip = Optional.empty();
        protected UiDisplayOptions display = UiDisplayOptions.DEFAULT;

        private ElementBuilder(Builder parent, String page, String group, String id) {
            this.parent = parent;
            this.page = page;
            this.group = group;
            this.id = id;
            this.registeredId = id;
        }

        /**
         * A field first registered as synaxis.speed and renamed with id("speed") has its
         * synaxis.speed entry replaced, in the same position, by one whose id is speed.
         */
        public T id(String id) {
            this.id = requireText(id, "id");
            replace();
            return self();
        }

        public T label(String label) {
            return label(Component.literal(label));
        }

        public T label(Component label) {
            this.label = Objects.requireNonNull(label, "label");
            replace();
            return self();
        }

        public T labelKey(String key, Object... args) {
            return label(SynaxisUiText.text(key, args));
        }

        public T tooltip(String tooltip) {
            return tooltip(Component.literal(tooltip));
        }

        public T tooltip(Component tooltip) {
            this.tooltip = Optional.of(Objects.requireNonNull(tooltip, "tooltip"));
            replace();
            return self();
        }

        public T tooltipKey(String key, Object... args) {
            return tooltip(SynaxisUiText.text(key, args));
        }

        public T labelTooltip(String tooltip) {
            return labelTooltip(Component.literal(tooltip));
        }

        public T labelTooltip(Component tooltip) {
            this.labelTooltip = Optional.of(Objects.requireNonNull(tooltip, "tooltip"));
            replace();
            return self();
        }

        public T labelTooltipKey(String key, Object... args) {
            return labelTooltip(SynaxisUiText.text(key, args));
        }

        public T valueTooltip(String tooltip) {
            return valueTooltip(Component.literal(tooltip));
        }

        public T valueTooltip(Component tooltip) {
            this.valueTooltip = Optional.of(Objects.requireNonNull(tooltip, "tooltip"));
            replace();
            return self();
        }

        public T valueTooltipKey(String key, Object... args) {
            return valueTooltip(SynaxisUiText.text(key, args));
        }

        /**
         * Returns to the schema builder; the element stays registered, and this builder can still
         * change it later because replace uses the captured page and group.
         */
        public Builder end() {
            return parent;
        }

        /**
         * Delegates to the parent so a chain can move on to the next page, group or element
         * without calling end first.
         */
        public Builder page(String page) {
            return parent.page(page);
        }

        public Builder page(String id, Component label) {
            return parent.page(id, label);
        }

        public Builder pageKey(String id, String key, Object... args) {
            return parent.pageKey(id, key, args);
        }

        public Builder group(String group) {
            return parent.group(group);
        }

        public Builder group(String id, Component label) {
            return parent.group(id, label);
        }

        public Builder groupKey(String id, String key, Object... args) {
            return parent.groupKey(id, key, args);
        }

        public FieldBuilder readonly(StateKey<?> key) {
            return parent.readonly(key);
        }

        public FieldBuilder text(StateKey<?> key) {
            return parent.text(key);
        }

        public FieldBuilder toggle(StateKey<?> key) {
            return parent.toggle(key);
        }

        public FieldBuilder number(StateKey<?> key) {
            return parent.number(key);
        }

        public <E extends Enum<E>> FieldBuilder option(StateKey<E> key, Class<E> enumClass) {
            return parent.option(key, enumClass);
        }

        public <V> FieldBuilder option(StateKey<V> key, OptionSet<V> options) {
            return parent.option(key, options);
        }

        public <V> FieldBuilder vector3(StateKey<V> key, Vector3Access<V> access) {
            return parent.vector3(key, access);
        }

        public ActionBuilder action(String id) {
            return parent.action(id);
        }

        protected abstract UiElementDef build();

        protected final void replace() {
            // Rebuilds from the current fields and swaps by the old id, appending if no entry
            // matches. registeredId is updated only afterwards because the lookup needs the
            // previous id.
            parent.pageBuilder(page).group(group).replace(registeredId, build());
            registeredId = id;
        }

        /**
         * The cast holds because FieldBuilder and ActionBuilder each pass their own class as T.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    public static final class FieldBuilder extends ElementBuilder<FieldBuilder> {
        private final UiControlType type;
        private final StateKey<?> key;
        private Optional<CommandKey<?>> command = Optional.empty();
        private Optional<OptionSet<?>> options = Optional.empty();
        private Optional<Vector3Access<?>> vectorAccess = Optional.empty();

        private FieldBuilder(Builder parent, String page, String group, UiControlType type, StateKey<?> key) {
            // The default id joins the namespace and path of the key's id with a dot, and the
            // default label is the path alone: namespace synaxis and path speed give id
            // synaxis.speed and label speed.
            super(parent, page, group, defaultId(key));
            this.type = Objects.requireNonNull(type, "type");
            this.key = Objects.requireNonNull(key, "key");
            this.label = Component.literal(key.id().getPath());
        }

        public FieldBuilder command(CommandKey<?> command) {
            this.command = Optional.of(Objects.requireNonNull(command, "command"));
            replace();
            return this;
        }

        /**
         * withRange throws IllegalArgumentException when min exceeds max, before either display or
         * the registered element changes.
         */
        public FieldBuilder range(double min, double max) {
            this.display = display.withRange(min, max);
            replace();
            return this;
        }

        public FieldBuilder unit(String unit) {
            this.display = display.withUnit(unit);
            replace();
            return this;
        }

        public FieldBuilder unit(Component unit) {
            this.display = display.withUnit(unit);
            replace();
            return this;
        }

        public FieldBuilder unitKey(String key, Object... args) {
            return unit(SynaxisUiText.text(key, args));
        }

        public FieldBuilder format(String format) {
            this.display = display.withFormat(format);
            replace();
            return this;
        }

        public FieldBuilder optionLabel(Object value, String label) {
            return optionLabel(value, Component.literal(label));
        }

        /**
         * Option values are matched by equals; labelling the same value twice keeps the last
         * label.
         */
        public FieldBuilder optionLabel(Object value, Component label) {
            this.display = display.withOptionLabel(value, label);
            replace();
            return this;
        }

        public FieldBuilder optionLabelKey(Object value, String key, Object... args) {
            return optionLabel(value, SynaxisUiText.text(key, args));
        }

        public FieldBuilder optionTooltip(Object value, String tooltip) {
            return optionTooltip(value, Component.literal(tooltip));
        }

        public FieldBuilder optionTooltip(Object value, Component tooltip) {
            this.display = display.withOptionTooltip(value, tooltip);
            replace();
            return this;
        }

        public FieldBuilder optionTooltipKey(Object value, String key, Object... args) {
            return optionTooltip(value, SynaxisUiText.text(key, args));
        }

        public FieldBuilder options(OptionSet<?> options) {
            this.options = Optional.of(Objects.requireNonNull(options, "options"));
            replace();
            return this;
        }

        public FieldBuilder vectorAccess(Vector3Access<?> access) {
            this.vectorAccess = Optional.of(Objects.requireNonNull(access, "access"));
            replace();
            return this;
        }

        @Override
        protected UiElementDef build() {
            return new UiFieldElement(page, group, id, label, tooltip, labelTooltip, valueTooltip, type, key, command, display, options, vectorAccess);
        }
    }

    public static final class ActionBuilder extends ElementBuilder<ActionBuilder> {
        /**
         * Action commands are typed to Unit, unlike field commands, which accept a command key of
         * any type.
         */
        private Optional<CommandKey<Unit>> command = Optional.empty();

        private ActionBuilder(Builder parent, String page, String group, String id) {
            super(parent, page, group, id);
            this.label = Component.literal(id);
        }

        public ActionBuilder command(CommandKey<Unit> command) {
            this.command = Optional.of(Objects.requireNonNull(command, "command"));
            replace();
            return this;
        }

        @Override
        protected UiElementDef build() {
            return new UiActionElement(page, group, id, label, tooltip, labelTooltip, valueTooltip, command, display);
        }
    }

    private static final class PageBuilder {
        private final String name;
        private Component label;
        private final Map<String, GroupBuilder> groups = new LinkedHashMap<>();

        private PageBuilder(String name) {
            this.name = name;
            this.label = Component.literal(name);
        }

        void label(Component label) {
            this.label = Objects.requireNonNull(label, "label");
        }

        /**
         * Group names are unique within a page, and first-use order is kept.
         */
        GroupBuilder group(String group) {
            return groups.computeIfAbsent(group, GroupBuilder::new);
        }

        UiPage build() {
            // Groups with no elements are left out of the built page.
            return new UiPage(name, label, groups.values().stream()
                .map(GroupBuilder::build)
                .filter(group -> !group.elements().isEmpty())
                .toList());
        }
    }

    private static final class GroupBuilder {
        private final String name;
        private Component label;
        private final List<UiElementDef> elements = new ArrayList<>();

        private GroupBuilder(String name) {
            this.name = name;
            this.label = Component.literal(name);
        }

        void label(Component label) {
            this.label = Objects.requireNonNull(label, "label");
        }

        void add(UiElementDef element) {
            elements.add(element);
        }

        /**
         * Replaces the first element with a matching id, keeping its position in the group, and
         * appends when none matches.
         */
        void replace(String id, UiElementDef element) {
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).id().equals(id)) {
                    elements.set(i, element);
                    return;
                }
            }
            elements.add(element);
        }

        UiGroup build() {
            return new UiGroup(name, label, elements);
        }
    }

    private static String defaultId(StateKey<?> key) {
        return key.id().getNamespace() + "." + key.id().getPath();
    }

    /**
     * Throws NullPointerException naming the argument for null, and IllegalArgumentException for
     * blank text such as "" or "  ".
     */
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException("UiSchema " + name + " must not be blank");
        return value;
    }
}
