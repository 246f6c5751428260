/*
 * Collects the style class name strings for the parts of a block-entity UI layout. Each name
 * carries the "synaxis-" prefix, so UI code refers to one shared constant instead of repeating
 * string literals. The private constructor prevents instances, so only the static constants are
 * used.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

public final class LdLibStyleClasses {
    public static final String ROOT = "synaxis-root";
    public static final String TAB_HEADER = "synaxis-tab-header";
    public static final String TAB_BUTTON = "synaxis-tab-button";
    public static final String BACKGROUND = "synaxis-background";
    public static final String CONTENT = "synaxis-content";
    public static final String PAGE = "synaxis-page";
    public static final String PAGE_TITLE = "synaxis-page-title";
    public static final String GROUP = "synaxis-group";
    public static final String GROUP_TITLE = "synaxis-group-title";
    public static final String FIELD_ROW = "synaxis-field-row";
    public static final String FIELD_LABEL = "synaxis-field-label";
    public static final String FIELD_CONTROL = "synaxis-field-control";
    public static final String VECTOR_AXIS_LABEL = "synaxis-vector-axis-label";
    public static final String ACTION_BUTTON = "synaxis-action-button";

    private LdLibStyleClasses() {}
}
