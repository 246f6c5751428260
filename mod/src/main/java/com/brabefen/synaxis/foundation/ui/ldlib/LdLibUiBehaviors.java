/*
 * Builds reusable LdLibUiBehavior lambdas that, when run against an LdLibUiContext, find UI
 * elements by id and either change them once (gap layout) or subscribe to block-entity state keys,
 * so that visibility, label text, tooltips and selector candidates follow state changes. Every
 * state subscription goes through observeState, which registers the consumer through
 * LdLibStateBindings with the context's subscriptions and block entity. Elements are looked up
 * when a behavior runs, not when it is built. setGap and showWhen skip ids that are not found,
 * while the label, tooltip and selector behaviors throw IllegalArgumentException.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

public final class LdLibUiBehaviors {
    private LdLibUiBehaviors() {
    }

    /**
     * The gap is applied once, when the behavior runs, with no state subscription. List.of rejects
     * null ids when the behavior is built, and ids that match no element are skipped.
     */
    public static LdLibUiBehavior setGap(float gap, String... elementIds) {
        List<String> ids = List.of(elementIds);
        return context -> ids.forEach(id -> context.element(id)
                .ifPresent(element -> element.layout(layout -> layout.gapAll(gap))));
    }

    /**
     * A null state value counts as hidden. With threshold 3, a value of 2 hides the elements and a
     * value of 3 shows them.
     */
    public static LdLibUiBehavior showWhenAtLeast(StateKey<Integer> key, int threshold, String... elementIds) {
        return showWhen(key, value -> value != null && value >= threshold, elementIds);
    }

    public static <T> LdLibUiBehavior showWhen(StateKey<T> key, Predicate<T> predicate, String... elementIds) {
        List<String> ids = List.of(elementIds);
        return context -> observeState(context, key, value -> {
            boolean visible = predicate.test(value);
            // Each state update applies the same visibility to every listed id, and ids that match
            // no element are skipped without error.
            ids.forEach(id -> context.element(id).ifPresent(element -> setDisplayed(element, visible)));
        });
    }

    public static <T> LdLibUiBehavior setLabelTextWhen(
            StateKey<T> key,
            String targetLabelId,
            Function<T, Component> textResolver
    ) {
        Objects.requireNonNull(targetLabelId, "targetLabelId");
        Objects.requireNonNull(textResolver, "textResolver");
        return context -> {
            // The label is resolved once, when the behavior runs, so a missing label fails during
            // setup rather than on a later state update.
            Label label = label(context, targetLabelId);
            observeState(context, key, value -> label.setText(textResolver.apply(value)));
        };
    }

    public static <T> LdLibUiBehavior setLabelTooltipWhen(
            StateKey<T> key,
            String targetLabelId,
            Function<T, Component> tooltipResolver
    ) {
        Objects.requireNonNull(targetLabelId, "targetLabelId");
        Objects.requireNonNull(tooltipResolver, "tooltipResolver");
        return context -> {
            Label label = label(context, targetLabelId);
            observeState(context, key, value -> label.style(style -> style.tooltips(tooltipResolver.apply(value))));
        };
    }

    public static <T> LdLibUiBehavior setValueTooltipWhen(
            StateKey<T> key,
            String targetElementId,
            Function<T, Component> tooltipResolver
    ) {
        Objects.requireNonNull(targetElementId, "targetElementId");
        Objects.requireNonNull(tooltipResolver, "tooltipResolver");
        return context -> {
            // Unlike setLabelTooltipWhen, any element type is accepted here, not only a Label.
            UIElement element = context.element(targetElementId)
                    .orElseThrow(() -> new IllegalArgumentException("Missing UI element " + targetElementId));
            observeState(context, key, value -> element.style(style -> style.tooltips(tooltipResolver.apply(value))));
        };
    }

    /**
     * Narrows the candidates of one selector according to a source value, and keeps its selection
     * among those candidates.
     */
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
                // A null source is replaced by sourceKey.fallback() before the candidate list is
                // resolved.
                S effectiveSource = source != null ? source : sourceKey.fallback();
                // List.copyOf takes a snapshot of the resolved list and throws if that list
                // contains null entries.
                List<T> candidates = List.copyOf(candidateResolver.apply(effectiveSource));
                selector.setCandidates(candidates);
                T localSelected = selector.getValue();
                T syncedSelected = blockEntity.getState(selectedKey);
                boolean localValid = localSelected != null && candidates.contains(localSelected);
                boolean syncedValid = syncedSelected != null && candidates.contains(syncedSelected);
                // The selection is chosen in order: the selector's own value if it is still a
                // candidate, then the synced state value, then the first candidate. For example,
                // with candidates [A, B], a local value C and a synced value B, the result is B.
                T resolvedSelection = localValid
                        ? localSelected
                        : syncedValid ? syncedSelected : fallback(candidates);
                selector.setSelected(resolvedSelection, false);
            };

            // An initial refresh from the current source state fills the candidates before any
            // state change arrives.
            refresh.accept(context.blockEntity().getState(sourceKey));
            observeState(context, sourceKey, refresh);
            // A change of the selected key refreshes from the source selector's current value
            // rather than from the synced source state.
            observeState(context, selectedKey, ignored -> refresh.accept(sourceSelector.getValue()));
        };
    }

    private static <T> void observeState(LdLibUiContext context, StateKey<T> key, Consumer<T> consumer) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(consumer, "consumer");
        LdLibStateBindings.observe(context.subscriptions(), context.blockEntity(), key, consumer);
    }

    /**
     * Both flags are set together, so hiding clears visibility and display alike and showing sets
     * both.
     */
    private static void setDisplayed(UIElement element, boolean visible) {
        element.setVisible(visible);
        element.setDisplay(visible);
    }

    /**
     * The lookup uses the raw Selector class, so the element type T is cast without being checked.
     */
    @SuppressWarnings("unchecked")
    private static <T> Selector<T> selector(LdLibUiContext context, String selectorWidgetId) {
        return context.element(selectorWidgetId, Selector.class)
                .map(element -> (Selector<T>) element)
                .orElseThrow(() -> new IllegalArgumentException("Missing selector widget " + selectorWidgetId));
    }

    private static Label label(LdLibUiContext context, String labelId) {
        return context.element(labelId, Label.class)
                .orElseThrow(() -> new IllegalArgumentException("Missing label " + labelId));
    }

    /**
     * An empty candidate list gives null, which then becomes the selector's selection.
     */
    private static <T> T fallback(List<T> values) {
        return values.isEmpty() ? null : values.getFirst();
    }
}
