/*
 * Groups FunctionKind constants under display names. The category itself stores no list of kinds.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import java.util.Arrays;
import java.util.List;

public enum FunctionCategory {

    BASIC("Basic"),
    TRIGONOMETRIC("Trigonometric"),
    VECTOR("Vector");

    private final String displayName;

    FunctionCategory(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Scans every FunctionKind constant in declaration order on each call and keeps those whose
     * category is this one.
     */
    public List<FunctionKind> kinds() {
        return Arrays.stream(FunctionKind.values())
                .filter(kind -> kind.category() == this)
                .toList();
    }

    public FunctionKind defaultKind() {
        // getFirst throws NoSuchElementException if no kind belongs to this category.
        return kinds().getFirst();
    }
}
