// Stand-in for the mod dev.shadowsoffire.placebo: dev.shadowsoffire.placebo.color.GradientColor, a plain placeholder written from this program's callers.
package dev.shadowsoffire.placebo.color;

public class GradientColor {
}
