/*
 * Factories for LdLibUiBehavior instances that act on elements by id once attached to a context.
 * setGap changes layout spacing a single time. showWhen and showWhenAtLeast toggle elements as a
 * state key changes. filterSelector keeps a dependent selector's choices in step with a source
 * value. State listeners go through LdLibStateBindings.observe, so they live in the context's
 * subscription bag. Ids missing from the context are skipped, except for selector widgets, which
 * must exist.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class LdLibUiBehaviors {

    private LdLibUiBehaviors() {
    }

    public static LdLibUiBehavior setGap(float gap, String... elementIds) {
        List<String> ids = List.of(elementIds);
        // The ids are captured when the behavior is made, and gapAll sets the same gap on each
        // matching element.
        return context -> ids.forEach(id -> context.element(id).ifPresent(element -> element.layout(layout -> layout.gapAll(gap))));
    }

    public static LdLibUiBehavior showWhenAtLeast(StateKey<Integer> key, int threshold, String... elementIds) {
        // A null value counts as below the threshold. With threshold 3, a value of 2 hides the
        // elements and 3 shows them.
        return showWhen(key, value -> value != null && value >= threshold, elementIds);
    }

    public static <T> LdLibUiBehavior showWhen(StateKey<T> key, Predicate<T> predicate, String... elementIds) {
        List<String> ids = List.of(elementIds);
        return context -> observeState(context, key, value -> {
            boolean visible = predicate.test(value);
            // All listed elements get the same visibility from one predicate test per update.
            ids.forEach(id -> context.element(id).ifPresent(element -> setDisplayed(element, visible)));
        });
    }

    public static <S, T> LdLibUiBehavior filterSelector(
        StateKey<S> sourceKey,
        String sourceSelectorWidgetId,
        StateKey<T> selectedKey,
        String selectorWidgetId,
        Function<S, List<T>> candidateResolver
    ) {
        Objects.requireNonNull(candidateResolver, "candidateResolver");
        return context -> {
            Selector<S> sourceSelector = selector(context, sourceSelectorWidgetId);
            Selector<T> selector = selector(context, selectorWidgetId);
            Consumer<S> refresh = source -> {
                NetworkBlockEntityAccess blockEntity = context.blockEntity();
                // A null source value, such as one from an empty source selector, is replaced by
                // the key's fallback.
                S effectiveSource = source != null ? source : sourceKey.fallback();
                // List.copyOf detaches the candidates from the resolver's list and throws if that
                // list contains null elements.
                List<T> candidates = List.copyOf(candidateResolver.apply(effectiveSource));
                selector.setCandidates(candidates);
                T localSelected = selector.getValue();
                T syncedSelected = blockEntity.getState(selectedKey);
                boolean localValid = localSelected != null && candidates.contains(localSelected);
                boolean syncedValid = syncedSelected != null && candidates.contains(syncedSelected);
                // Prefer the local selection, then the synced one, then the first candidate.
                T resolvedSelection = localValid ? localSelected : syncedValid ? syncedSelected : fallback(candidates);
                // With candidates [A, B], a local C and a synced B, B is selected. An empty
                // candidate list selects null.
                selector.setSelected(resolvedSelection, false);
            };
            // Runs once right away so the selector is filled before any update arrives.
            refresh.accept(context.blockEntity().getState(sourceKey));
            observeState(context, sourceKey, refresh);
            // A change of the selected key rebuilds from the value the source selector shows, not
            // from the synced source state.
            observeState(context, selectedKey, ignored -> refresh.accept(sourceSelector.getValue()));
        };
    }

    private static <T> void observeState(LdLibUiContext context, StateKey<T> key, Consumer<T> consumer) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(consumer, "consumer");
        LdLibStateBindings.observe(context.subscriptions(), context.blockEntity(), key, consumer);
    }

    private static void setDisplayed(UIElement element, boolean visible) {
        element.setVisible(visible);
        element.setDisplay(visible);
    }

    @SuppressWarnings("unchecked")
    private static <T> Selector<T> selector(LdLibUiContext context, String selectorWidgetId) {
        // Throws IllegalArgumentException when the id is missing or names a non-Selector, so a
        // wrong id fails when the behavior is attached.
        return context.element(selectorWidgetId, Selector.class)
            .map(element -> (Selector<T>) element)
            .orElseThrow(() -> new IllegalArgumentException("Missing selector widget " + selectorWidgetId));
    }

    private static <T> T fallback(List<T> values) {
        // Returns null when there are no candidates, and that null is then passed as the
        // selection.
        return values.isEmpty() ? null : values.getFirst();
    }
}
