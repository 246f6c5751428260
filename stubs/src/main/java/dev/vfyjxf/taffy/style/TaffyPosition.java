// Stand-in for taffy's dev.vfyjxf.taffy.style.TaffyPosition: a plain replacement written from this program's callers.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition {
    RELATIVE, ABSOLUTE
}
