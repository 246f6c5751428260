// Stand-in for taffy: dev.vfyjxf.taffy.style.FlexDirection, a plain placeholder written from this program's callers.
package dev.vfyjxf.taffy.style;

public class FlexDirection {
}
