// Stand-in for taffy's dev.vfyjxf.taffy.style.AlignContent: a plain replacement written from this program's callers.
package dev.vfyjxf.taffy.style;

public enum AlignContent {
    START, END, FLEX_START, FLEX_END, CENTER, STRETCH, SPACE_BETWEEN, SPACE_EVENLY, SPACE_AROUND
}
