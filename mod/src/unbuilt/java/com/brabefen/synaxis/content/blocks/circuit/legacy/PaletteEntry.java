/*
 * Builds the circuit editor's component palette once, when the class is first used. The two
 * interface entries come first, followed by one entry per registry type that is both in the editor
 * set and persistable by the config codecs, sorted by family and then by sort key. entriesFor
 * filters that list for one palette family, and labelFor resolves a display label for any
 * component type, falling back to a name derived from the type path. Each entry carries its
 * family, translation key, sort key and kind, and component entries also carry their type id and
 * the type's default config.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComposeVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.DFlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SplitVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.ComponentConfigCodecs;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

record PaletteEntry(
        PaletteFamily family,
        String labelKey,
        String sortKey,
        ComponentKind kind,
        ComponentTypeId type,
        ComponentConfig defaultConfig
) {
    /**
     * The interface entries have no type or default config; they also form the fallback list in
     * entriesFor and are the result of fallback().
     */
    static final PaletteEntry PUBLIC_INPUT =
            new PaletteEntry(PaletteFamily.INTERFACE, "circuit.palette.entry.public_input", "public_input", ComponentKind.PUBLIC_INPUT, null, null);
    static final PaletteEntry PUBLIC_OUTPUT =
            new PaletteEntry(PaletteFamily.INTERFACE, "circuit.palette.entry.public_output", "public_output", ComponentKind.PUBLIC_OUTPUT, null, null);

    /**
     * Only registry types whose id appears here become palette entries, so putting a type in the
     * palette starts with this set.
     */
    private static final Set<ComponentTypeId> EDITOR_COMPONENT_TYPES = Set.of(
            ConstantComponent.ID,
            WeightedSumComponent.ID,
            FunctionDispatchComponent.ID,
            RealComparatorComponent.ID,
            FlexibleBooleanComponent.ID,
            FlipFlopComponent.ID,
            ShifterComponent.ID,
            Mux2Component.ID,
            VectorAdapterComponent.ID
    );

    /**
     * Must stay declared after PUBLIC_INPUT, PUBLIC_OUTPUT and EDITOR_COMPONENT_TYPES: static
     * fields initialise in textual order and createEntries reads all three, so moving this line up
     * would make it see nulls.
     */
    private static final List<PaletteEntry> ALL = createEntries();

    static List<PaletteEntry> entriesFor(PaletteFamily family) {
        // A null family is treated as INTERFACE. A family with no entries, for example LOGIC when
        // the registry lacks its type, gets the two interface entries instead of an empty list;
        // INTERFACE itself always has them from createEntries.
        PaletteFamily safeFamily = family == null ? PaletteFamily.INTERFACE : family;
        List<PaletteEntry> entries = ALL.stream()
                .filter(entry -> entry.family == safeFamily)
                .toList();
        return entries.isEmpty() ? List.of(PUBLIC_INPUT, PUBLIC_OUTPUT) : entries;
    }

    static PaletteEntry fallback() {
        return PUBLIC_INPUT;
    }

    /**
     * Uses the translation key when it is non-blank. Otherwise the text comes from the type path,
     * or for untyped entries from the sort key, or is empty when both are null. Constant and
     * vector-adapter entries have an empty key and so take the derived name.
     */
    Component label() {
        if (labelKey != null && !labelKey.isBlank()) {
            return SynaxisUiText.text(labelKey);
        }
        return Component.literal(type == null ? sortKey == null ? "" : sortKey : labelFromType(type));
    }

    /**
     * A null type gets the generic component label. Otherwise the first entry with that type
     * supplies its label, and a type with no entry gets a label derived from its path.
     */
    static Component labelFor(ComponentTypeId type) {
        if (type == null) {
            return SynaxisUiText.text("circuit.component.generic");
        }
        return ALL.stream()
                .filter(entry -> Objects.equals(entry.type, type))
                .map(PaletteEntry::label)
                .findFirst()
                .orElseGet(() -> Component.literal(labelFromType(type)));
    }

    private static List<PaletteEntry> createEntries() {
        List<PaletteEntry> entries = new ArrayList<>();
        // The interface entries are added before the sorted stream so they stay at the head of the
        // list.
        entries.add(PUBLIC_INPUT);
        entries.add(PUBLIC_OUTPUT);
        // The registry is read once, when the class initialises, so types it gains later never
        // appear in ALL.
        ComponentRegistry registry = CimulinkWorldRuntimes.componentRegistry();
        // Families compare by declaration order and sort keys alphabetically, so MATH's
        // weighted_sum, function and real_comparator come out as function, real_comparator,
        // weighted_sum.
        registry.types().stream()
                .filter(type -> ComponentConfigCodecs.canPersist(type.id()))
                .filter(type -> EDITOR_COMPONENT_TYPES.contains(type.id()))
                .map(PaletteEntry::fromType)
                .sorted(Comparator.comparing(PaletteEntry::family).thenComparing(PaletteEntry::sortKey))
                .forEach(entries::add);
        // The copy is unmodifiable, so callers of entriesFor cannot change the shared list.
        return List.copyOf(entries);
    }

    private static PaletteEntry fromType(ComponentType type) {
        ComponentTypeId id = type.id();
        // Only the real-constant type gets the REAL_CONSTANT kind; every other type is a generic
        // COMPONENT.
        ComponentKind kind = id.equals(RealConstantComponent.ID) ? ComponentKind.REAL_CONSTANT : ComponentKind.COMPONENT;
        return new PaletteEntry(familyFor(id), labelKeyForKnownType(id), sortKeyForKnownType(id), kind, id, type.defaultConfig());
    }

    private static PaletteFamily familyFor(ComponentTypeId type) {
        if (type.equals(ConstantComponent.ID) || type.equals(RealConstantComponent.ID) || type.equals(BoolConstantComponent.ID)) {
            return PaletteFamily.CONSTANT;
        }
        if (type.equals(WeightedSumComponent.ID) || type.equals(FunctionDispatchComponent.ID) || type.equals(RealComparatorComponent.ID)) {
            return PaletteFamily.MATH;
        }
        if (type.equals(FlexibleBooleanComponent.ID)) {
            return PaletteFamily.LOGIC;
        }
        if (type.equals(DFlipFlopComponent.ID) || type.equals(FlipFlopComponent.ID) || type.equals(ShifterComponent.ID)) {
            return PaletteFamily.MEMORY;
        }
        if (type.equals(Mux2Component.ID)) {
            return PaletteFamily.ROUTING;
        }
        if (type.equals(VectorAdapterComponent.ID) || type.equals(ComposeVec3Component.ID) || type.equals(SplitVec3Component.ID)) {
            return PaletteFamily.VECTOR;
        }
        // Any type not matched above is placed in MATH.
        return PaletteFamily.MATH;
    }

    private static String labelKeyForKnownType(ComponentTypeId type) {
        // An empty key makes label() build the text from the type path instead of a translation.
        if (type.equals(ConstantComponent.ID)) return "";
        if (type.equals(RealConstantComponent.ID)) return "circuit.palette.entry.real_constant";
        if (type.equals(BoolConstantComponent.ID)) return "circuit.palette.entry.bool_constant";
        if (type.equals(WeightedSumComponent.ID)) return "circuit.palette.entry.weighted_sum";
        if (type.equals(FunctionDispatchComponent.ID)) return "circuit.palette.entry.function";
        if (type.equals(RealComparatorComponent.ID)) return "circuit.palette.entry.real_comparator";
        if (type.equals(FlexibleBooleanComponent.ID)) return "circuit.palette.entry.boolean_reduce";
        if (type.equals(DFlipFlopComponent.ID)) return "circuit.palette.entry.d_flip_flop";
        if (type.equals(FlipFlopComponent.ID)) return "circuit.palette.entry.flip_flop";
        if (type.equals(ShifterComponent.ID)) return "circuit.palette.entry.shifter";
        if (type.equals(Mux2Component.ID)) return "circuit.palette.entry.mux2";
        if (type.equals(ComposeVec3Component.ID)) return "circuit.palette.entry.compose_vec3";
        if (type.equals(SplitVec3Component.ID)) return "circuit.palette.entry.split_vec3";
        if (type.equals(VectorAdapterComponent.ID)) return "";
        return "";
    }

    private static String sortKeyForKnownType(ComponentTypeId type) {
        if (type.equals(ConstantComponent.ID)) return "constant";
        if (type.equals(RealConstantComponent.ID)) return "real_constant";
        if (type.equals(BoolConstantComponent.ID)) return "bool_constant";
        if (type.equals(WeightedSumComponent.ID)) return "weighted_sum";
        if (type.equals(FunctionDispatchComponent.ID)) return "function";
        if (type.equals(RealComparatorComponent.ID)) return "real_comparator";
        if (type.equals(FlexibleBooleanComponent.ID)) return "boolean_reduce";
        if (type.equals(DFlipFlopComponent.ID)) return "d_flip_flop";
        if (type.equals(FlipFlopComponent.ID)) return "flip_flop";
        if (type.equals(ShifterComponent.ID)) return "shifter";
        if (type.equals(Mux2Component.ID)) return "mux2";
        if (type.equals(ComposeVec3Component.ID)) return "compose_vec3";
        if (type.equals(SplitVec3Component.ID)) return "split_vec3";
        if (type.equals(VectorAdapterComponent.ID)) return "vector_adapter";
        // Types without a fixed key sort by their path.
        return type == null ? "" : type.path();
    }

    /**
     * Takes the part of the path after the last slash, treats hyphens as underscores and
     * capitalises each non-blank word, e.g. "logic/flip-flop" gives "Flip Flop". If no words
     * remain, as with a path ending in a slash, the type's toString is used.
     */
    private static String labelFromType(ComponentTypeId type) {
        if (type == null) {
            return "Component";
        }
        String path = type.path();
        int slash = path.lastIndexOf('/');
        String leaf = slash >= 0 ? path.substring(slash + 1) : path;
        String[] words = leaf.replace('-', '_').split("_");
        List<String> formatted = new ArrayList<>();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            formatted.add(word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
        }
        return formatted.isEmpty() ? type.toString() : String.join(" ", formatted);
    }
    
}
