// Stand-in for NeoForge/FML: net.neoforged.api.distmarker.Dist, a plain placeholder written from this program's callers.
package net.neoforged.api.distmarker;

public class Dist {
}
