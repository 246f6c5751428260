/*
 * Layout sizes for the default LDLib block-entity screen, in the UI's float layout units, plus one
 * int item limit. Several values are derived from others: TOP_BAR_WIDTH and BACKGROUND_WIDTH
 * follow ROOT_WIDTH, and the text field, option and readonly widths follow FIELD_CONTROL_WIDTH.
 * Changing a base value therefore changes all of its followers.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

public final class LdLibLayoutDefaults {
    public static final float ROOT_WIDTH = 242;
    public static final float ROOT_HEIGHT = 220;
    public static final float TAB_BAR_HEIGHT = 30;
    public static final float TOP_BAR_LEFT = 0;
    public static final float TOP_BAR_WIDTH = ROOT_WIDTH;

    public static final float BACKGROUND_WIDTH = ROOT_WIDTH;
    public static final float BACKGROUND_HEIGHT = 210;

    public static final float TAB_BUTTON_SIZE = 18;
    public static final float TAB_BUTTON_TOP = 4;
    public static final float TAB_BUTTON_LEFT = 38;
    public static final float TAB_BUTTON_GAP = 4;

    public static final float CONTENT_LEFT = 22;
    public static final float CONTENT_TOP = 4;
    /**
     * A row of LABEL_WIDTH plus FIELD_CONTROL_WIDTH is 96 + 96 = 192, which leaves 4 of this 196
     * width spare.
     */
    public static final float CONTENT_WIDTH = 196;
    public static final float CONTENT_HEIGHT = 178;

    public static final float GROUP_GAP = 4;
    public static final float ROW_GAP = 4;
    public static final float ROW_HEIGHT = 13;
    public static final float LABEL_WIDTH = 96;
    public static final float FIELD_CONTROL_WIDTH = 96;
    public static final float VECTOR_LABEL_WIDTH = 96;
    public static final float CONTROL_HEIGHT = 10;
    public static final float SMALL_BUTTON_WIDTH = 9;
    public static final float SMALL_BUTTON_HEIGHT = 13;
    public static final float TEXT_FIELD_WIDTH = FIELD_CONTROL_WIDTH;
    public static final float OPTION_WIDTH = FIELD_CONTROL_WIDTH;

    public static final float ACTION_BUTTON_WIDTH = SMALL_BUTTON_WIDTH;
    public static final float READONLY_WIDTH = FIELD_CONTROL_WIDTH;

    /**
     * Three axis label and field pairs add up to 3 × (5 + 19) = 72.
     */
    public static final float AXIS_LABEL_WIDTH = 5;
    public static final float AXIS_FIELD_WIDTH = 19;

    public static final float UNIT_LABEL_WIDTH = 20;
    /**
     * Together with UNIT_LABEL_WIDTH this gives 73 + 20 = 93, which is within FIELD_CONTROL_WIDTH
     * of 96.
     */
    public static final float TEXT_FIELD_WITH_UNIT_WIDTH = 73;

    public static final float FONT_SIZE = 8;

    /**
     * This is the only int here, since it counts items rather than measuring a size.
     */
    public static final int SELECTOR_MAX_ITEM_COUNT = 6;
    public static final float SELECTOR_SCROLLER_HEIGHT = 42;

    private LdLibLayoutDefaults() {
    }
}
