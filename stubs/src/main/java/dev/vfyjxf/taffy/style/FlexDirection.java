// Stand-in for taffy's dev.vfyjxf.taffy.style.FlexDirection: a plain replacement written from this program's callers.
package dev.vfyjxf.taffy.style;

public enum FlexDirection {
    ROW, COLUMN, ROW_REVERSE, COLUMN_REVERSE
}
