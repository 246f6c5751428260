// Stand-in for taffy: dev.vfyjxf.taffy.style.AlignItems, a plain placeholder written from this program's callers.
package dev.vfyjxf.taffy.style;

public class AlignItems {
}
