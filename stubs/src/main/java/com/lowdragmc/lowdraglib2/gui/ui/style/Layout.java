// Stand-in for LDLib2's element layout settings (the object handed to UIElement.layout): a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flex layout settings of one element. Every setter stores its value under its own name; nothing
 * computes a layout from them.
 */
public class Layout {
    /** Marker value for an "auto" size. */
    public static final String AUTO = "auto";

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Layout put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** The stored value of a setting, or null when it was never set. */
    public Object get(String key) {
        return values.get(key);
    }

    public float getFloat(String key, float fallback) {
        return values.get(key) instanceof Number number ? number.floatValue() : fallback;
    }

    public Map<String, Object> values() {
        return Map.copyOf(values);
    }

    public Layout width(float value) { return put("width", value); }
    public Layout height(float value) { return put("height", value); }
    public Layout widthPercent(float value) { return put("widthPercent", value); }
    public Layout heightPercent(float value) { return put("heightPercent", value); }
    public Layout widthAuto() { return put("width", AUTO); }
    public Layout heightAuto() { return put("height", AUTO); }
    public Layout minWidth(float value) { return put("minWidth", value); }
    public Layout minHeight(float value) { return put("minHeight", value); }
    public Layout maxWidth(float value) { return put("maxWidth", value); }
    public Layout maxHeight(float value) { return put("maxHeight", value); }
    public Layout flexDirection(FlexDirection value) { return put("flexDirection", value); }
    public Layout alignItems(AlignItems value) { return put("alignItems", value); }
    public Layout alignSelf(AlignItems value) { return put("alignSelf", value); }
    public Layout alignContent(AlignContent value) { return put("alignContent", value); }
    public Layout justifyContent(AlignContent value) { return put("justifyContent", value); }
    public Layout positionType(TaffyPosition value) { return put("positionType", value); }
    public Layout flex(float value) { return put("flex", value); }
    public Layout flexGrow(float value) { return put("flexGrow", value); }
    public Layout flexShrink(float value) { return put("flexShrink", value); }
    public Layout flexBasis(float value) { return put("flexBasis", value); }
    public Layout gapAll(float value) { return put("gap", value); }
    public Layout left(float value) { return put("left", value); }
    public Layout top(float value) { return put("top", value); }
    public Layout right(float value) { return put("right", value); }
    public Layout bottom(float value) { return put("bottom", value); }
    public Layout paddingAll(float value) { return put("paddingLeft", value).put("paddingRight", value).put("paddingTop", value).put("paddingBottom", value); }
    public Layout paddingHorizontal(float value) { return put("paddingLeft", value).put("paddingRight", value); }
    public Layout paddingVertical(float value) { return put("paddingTop", value).put("paddingBottom", value); }
    public Layout paddingLeft(float value) { return put("paddingLeft", value); }
    public Layout paddingRight(float value) { return put("paddingRight", value); }
    public Layout paddingTop(float value) { return put("paddingTop", value); }
    public Layout paddingBottom(float value) { return put("paddingBottom", value); }
    public Layout marginAll(float value) { return put("marginLeft", value).put("marginRight", value).put("marginTop", value).put("marginBottom", value); }
    public Layout marginHorizontal(float value) { return put("marginLeft", value).put("marginRight", value); }
    public Layout marginVertical(float value) { return put("marginTop", value).put("marginBottom", value); }
    public Layout marginLeft(float value) { return put("marginLeft", value); }
    public Layout marginRight(float value) { return put("marginRight", value); }
    public Layout marginTop(float value) { return put("marginTop", value); }
    public Layout marginBottom(float value) { return put("marginBottom", value); }
}
