/*
 * Builds an immutable UI description made of pages, each holding groups of element definitions,
 * plus a list of LdLibUiBehavior objects. A fluent Builder tracks a current page and group. Each
 * field or action call stores a snapshot of the new element in that group at once and returns an
 * element builder. Every later setter on that element builder rebuilds the snapshot and swaps it
 * into the group by its last registered id. Element builders forward page, group and element calls
 * to the parent, so one chain can describe the whole UI. build() drops empty groups and pages, and
 * returns the shared EMPTY schema when nothing is left.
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
     * Shared result of Builder.build() when no non-empty page and no behavior exist.
     */
    public static final UiSchema EMPTY = new UiSchema(List.of(), List.of());

    private final List<UiPage> pages;
    private final List<LdLibUiBehavior> behaviors;

    /**
     * Both lists are stored as unmodifiable copies; List.copyOf throws on null entries.
     */
    private UiSchema(List<UiPage> pages, List<LdLibUiBehavior> behaviors) {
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
     * Flattens all elements in page order, then group order, then insertion order, recomputed on
     * each call.
     */
    public List<UiElementDef> elements() {
        return pages.stream()
                .flatMap(page -> page.groups().stream())
                .flatMap(group -> group.elements().stream())
                .toList();
    }

    /**
     * Looks only at pages, so a schema that holds behaviors but no pages still reports itself as
     * empty.
     */
    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public static final class Builder {
        /**
         * Keyed by page id in first-use order, which becomes the page order of the built schema.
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

        /**
         * Calling this again with an existing id relabels that page and adds none. The current
         * group resets to the page id, so page("Motion") followed by number(k) puts k in group
         * Motion of page Motion.
         */
        public Builder page(String id, Component label) {
            this.currentPage = requireText(id, "page");
            this.currentGroup = currentPage;
            pageBuilder(currentPage).label(label);
            return this;
        }

        public Builder pageKey(String id, String key, Object... args) {
            return page(id, SynaxisUiText.text(key, args));
        }

        public Builder group(String group) {
            return group(group, Component.literal(group));
        }

        /**
         * Creates or relabels the group only inside the current page; the same group id under
         * another page is a separate group.
         */
        public Builder group(String id, Component label) {
            this.currentGroup = requireText(id, "group");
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

        /**
         * The options are the enum's constants in declaration order, labelled by their literal
         * names.
         */
        public <T extends Enum<T>> FieldBuilder option(StateKey<T> key, Class<T> enumClass) {
            return option(key, OptionSet.enumOf(enumClass));
        }

        /**
         * The options call re-stores the snapshot already added by field(), so the stored element
         * carries the option set.
         */
        public <T> FieldBuilder option(StateKey<T> key, OptionSet<T> options) {
            FieldBuilder builder = field(UiControlType.OPTION, key);
            builder.options(options);
            return builder;
        }

        public <T> FieldBuilder vector3(StateKey<T> key, Vector3Access<T> access) {
            FieldBuilder builder = field(UiControlType.VECTOR3, key);
            builder.vectorAccess(access);
            return builder;
        }

        /**
         * Rejects a null or blank id, then registers the action at once with a literal label equal
         * to its id.
         */
        public ActionBuilder action(String id) {
            ActionBuilder builder = new ActionBuilder(this, currentPage, currentGroup, requireText(id, "id"));
            pageBuilder(currentPage).group(currentGroup).add(builder.build());
            return builder;
        }

        public Builder behavior(LdLibUiBehavior behavior) {
            behaviors.add(Objects.requireNonNull(behavior, "behavior"));
            return this;
        }

        /**
         * Builds from the current builder state. UiGroup copies its element list, so later builder
         * changes do not reach a schema that was already built. Empty groups are dropped first,
         * then any page left with no groups.
         */
        public UiSchema build() {
            List<UiPage> builtPages = pages.values().stream()
                    .map(PageBuilder::build)
                    .filter(page -> !page.groups().isEmpty())
                    .toList();
            // For example, a lone page() call with nothing else yields EMPTY, because that page
            // has no groups.
            if (builtPages.isEmpty() && behaviors.isEmpty()) {
                return EMPTY;
            }
            return new UiSchema(builtPages, behaviors);
        }

        /**
         * Registers the snapshot before returning, so a field with no further setters still
         * appears with its default id, label and display.
         */
        private FieldBuilder field(UiControlType type, StateKey<?> key) {
            FieldBuilder builder = new FieldBuilder(this, currentPage, currentGroup, type, key);
            pageBuilder(currentPage).group(currentGroup).add(builder.build());
            return builder;
        }

        /**
         * Creates the page on first reference, labelled with the literal page id.
         */
        private PageBuilder pageBuilder(String page) {
            return pages.computeIfAbsent(page, PageBuilder::new);
        }
    }

    /**
     * Element builder for state-bound fields, whose default id and label come from the state key.
     */
    public static final class FieldBuilder extends ElementBuilder<FieldBuilder> {
        private final UiControlType type;
        private final StateKey<?> key;
        private Optional<CommandKey<?>> command = Optional.empty();
        private Optional<OptionSet<?>> options = Optional.empty();
        private Optional<Vector3Access<?>> vectorAccess = Optional.empty();

        private FieldBuilder(Builder parent, String page, String group, UiControlType type, StateKey<?> key) {
            super(parent, page, group, defaultId(key));
            this.type = Objects.requireNonNull(type, "type");
            this.key = Objects.requireNonNull(key, "key");
            // The default label is the literal path of the key id; a key with path speed is
            // labelled speed.
            this.label = Component.literal(key.id().getPath());
        }

        /**
         * Each setter stores its value and then calls replace() to swap the rebuilt element into
         * the group, so the setters can run in any order.
         */
        public FieldBuilder command(CommandKey<?> command) {
            this.command = Optional.of(Objects.requireNonNull(command, "command"));
            replace();
            return this;
        }

        /**
         * When min is greater than max, withRange throws before anything is assigned, so display
         * and the stored element stay unchanged.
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

        /**
         * Labels are keyed by the value object itself; setting the same value again overwrites its
         * label.
         */
        public FieldBuilder optionLabel(Object value, String label) {
            return optionLabel(value, Component.literal(label));
        }

        public FieldBuilder optionLabel(Object value, Component label) {
            this.display = display.withOptionLabel(value, label);
            replace();
            return this;
        }

        public FieldBuilder optionLabelKey(Object value, String key, Object... args) {
            return optionLabel(value, SynaxisUiText.text(key, args));
        }

        /**
         * Public, so a field of any control type can be given an option set, not only OPTION.
         */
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

        protected UiElementDef build() {
            return new UiFieldElement(page, group, id, label, tooltip, type, key, command, display, options, vectorAccess);
        }
    }

    /**
     * Element builder for actions; its command, if set, must be keyed on Unit.
     */
    public static final class ActionBuilder extends ElementBuilder<ActionBuilder> {
        private Optional<CommandKey<Unit>> command = Optional.empty();

        private ActionBuilder(Builder parent, String page, String group, String id) {
            super(parent, page, group, id);
            // The default label is the literal id passed to action().
            this.label = Component.literal(id);
        }

        public ActionBuilder command(CommandKey<Unit> command) {
            this.command = Optional.of(Objects.requireNonNull(command, "command"));
            replace();
            return this;
        }

        protected UiElementDef build() {
            return new UiActionElement(page, group, id, label, tooltip, command, display);
        }
    }

    /**
     * Shared state and fluent setters for field and action builders. T is the concrete builder
     * type, so setters return it and chains keep its own methods.
     */
    public abstract static class ElementBuilder<T extends ElementBuilder<T>> {
        protected final Builder parent;
        protected final String page;
        protected final String group;
        /**
         * id is the current id. registeredId is the id under which the last snapshot was stored,
         * which replace() needs to find that snapshot after a rename.
         */
        protected String id;
        protected String registeredId;
        protected Component label = Component.empty();
        protected Optional<Component> tooltip = Optional.empty();
        protected UiDisplayOptions display = UiDisplayOptions.DEFAULT;

        /**
         * page and group are fixed here, so later edits made through this builder reach its
         * original group even after the parent has moved on.
         */
        private ElementBuilder(Builder parent, String page, String group, String id) {
            this.parent = parent;
            this.page = page;
            this.group = group;
            this.id = id;
            this.registeredId = id;
        }

        /**
         * Renames the element. replace() finds the old snapshot by registeredId, stores the
         * element under the new id, and then registeredId takes the new id. Default id ns.speed
         * followed by id("speed") turns the entry ns.speed into one with id speed.
         */
        @SuppressWarnings("unchecked")
        public T id(String id) {
            this.id = requireText(id, "id");
            replace();
            return (T) this;
        }

        public T label(String label) {
            return label(Component.literal(label));
        }

        @SuppressWarnings("unchecked")
        public T label(Component label) {
            this.label = Objects.requireNonNull(label, "label");
            replace();
            return (T) this;
        }

        public T labelKey(String key, Object... args) {
            return label(SynaxisUiText.text(key, args));
        }

        public T tooltip(String tooltip) {
            return tooltip(Component.literal(tooltip));
        }

        @SuppressWarnings("unchecked")
        public T tooltip(Component tooltip) {
            this.tooltip = Optional.of(Objects.requireNonNull(tooltip, "tooltip"));
            replace();
            return (T) this;
        }

        public T tooltipKey(String key, Object... args) {
            return tooltip(SynaxisUiText.text(key, args));
        }

        /**
         * Only returns the parent, because the element is already registered.
         */
        public Builder end() {
            return parent;
        }

        /**
         * This and the forwarders below let a chain move straight to the next page, group or
         * element without end().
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

        /**
         * Order matters here. If registeredId were updated before the lookup, a renamed element
         * would not be found and a second copy would be appended.
         */
        protected final void replace() {
            parent.pageBuilder(page).group(group).replace(registeredId, build());
            registeredId = id;
        }
    }

    /**
     * Mutable page under construction; its label defaults to the literal page id and its groups
     * keep first-use order.
     */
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

        GroupBuilder group(String group) {
            return groups.computeIfAbsent(group, GroupBuilder::new);
        }

        UiPage build() {
            return new UiPage(
                    name,
                    label,
                    groups.values().stream()
                            .map(GroupBuilder::build)
                            .filter(group -> !group.elements().isEmpty())
                            .toList()
            );
        }
    }

    /**
     * Mutable group under construction, with a literal default label and its elements in insertion
     * order.
     */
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
         * Replaces the first element whose id equals the given id. When none matches, the element
         * is appended, so this also works as add.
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

    /**
     * A key whose id has namespace a and path b yields a.b.
     */
    private static String defaultId(StateKey<?> key) {
        return key.id().getNamespace() + "." + key.id().getPath();
    }

    /**
     * A null value throws NullPointerException carrying the parameter name, and empty or
     * whitespace-only text throws IllegalArgumentException.
     */
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException("UiSchema " + name + " must not be blank");
        }
        return value;
    }
}
