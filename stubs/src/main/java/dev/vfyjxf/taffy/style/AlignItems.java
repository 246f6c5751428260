// Stand-in for taffy's dev.vfyjxf.taffy.style.AlignItems: a plain replacement written from this program's callers.
package dev.vfyjxf.taffy.style;

public enum AlignItems {
    START, END, FLEX_START, FLEX_END, CENTER, BASELINE, STRETCH
}
